/*
 * Stand-in for the business platform's DataSet: the rows of one query, already read.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row> {
    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public void close() {
        rows.clear();
    }
}
