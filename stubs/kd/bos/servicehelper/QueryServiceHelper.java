/*
 * Stand-in for the business platform's query helper: an entity is a table and a field a column
 * of the database behind kd.bos.db.tx.TX. Field names are found in any case.
 */
package kd.bos.servicehelper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (Map<String, Object> values : select(entityName, selectFields, filters, null, -1))
            objects.add(new DynamicObject(entityName, values));
        return objects;
    }

    /** top -1 gives all rows. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        // Every row is read into memory before the DataSet is returned. The platform's DataSet
        // instead reads rows as they are iterated and holds its resources until close().
        return new DataSet(select(entityName, selectFields, filters, orderBys, top));
    }

    static List<Map<String, Object>> select(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(selectFields).append(" FROM ").append(entityName);
        for (int i = 0; i < filters.length; i++)
            sql.append(i == 0 ? " WHERE " : " AND ").append(filters[i].toSql(params));
        if (orderBys != null)
            sql.append(" ORDER BY ").append(orderBys);
        if (top >= 0) {
            sql.append(" FETCH FIRST ? ROWS ONLY");
            params.add(top);
        }
        return TX.execute(sql.toString(), params, statement -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int column = 1; column <= meta.getColumnCount(); column++)
                        row.put(meta.getColumnLabel(column), resultSet.getObject(column));
                    rows.add(row);
                }
            }
            return rows;
        });
    }
}
