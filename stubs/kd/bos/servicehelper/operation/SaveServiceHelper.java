/*
 * Stand-in for the business platform's save operation: writes the fields set on each loaded
 * object back to its row, by id.
 */
package kd.bos.servicehelper.operation;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;

public class SaveServiceHelper {
    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.getChangedFields().isEmpty())
                continue;
            List<Object> params = new ArrayList<>();
            StringJoiner assignments = new StringJoiner(", ");
            for (String field : dataEntity.getChangedFields()) {
                assignments.add(field + " = ?");
                params.add(dataEntity.get(field));
            }
            params.add(dataEntity.get("id"));
            TX.execute("UPDATE " + dataEntity.getEntityName() + " SET " + assignments + " WHERE id = ?", params, PreparedStatement::executeUpdate);
        }
    }
}
