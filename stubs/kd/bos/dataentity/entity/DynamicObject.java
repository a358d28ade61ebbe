/*
 * Stand-in for the business platform's DynamicObject: one row of an entity's table, by field name
 * in any case, remembering the fields that were set since it was read.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values;
    private final Set<String> changedFields = new LinkedHashSet<>();

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = values;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    public void set(String field, Object value) {
        values.put(field, value);
        changedFields.add(field);
    }

    public Set<String> getChangedFields() {
        return changedFields;
    }
}
