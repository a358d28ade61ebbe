/*
 * Stand-in for the business platform's query filter: a condition "property cp value" on a
 * column, turned into SQL with its values bound as parameters. With "in" and "not in" the value
 * is a collection.
 */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Gives the condition with ? placeholders and appends its values to params. */
    public String toSql(List<Object> params) {
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            params.addAll(values);
            return property + " " + cp + " (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        }
        params.add(value);
        return property + " " + cp + " ?";
    }
}
