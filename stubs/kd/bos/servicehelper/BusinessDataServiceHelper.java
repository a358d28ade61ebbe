/*
 * Stand-in for the business platform's data loader: the rows of an entity's table that pass the
 * filters, each with its id and the named fields, ready to be set and saved.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, "id," + selectProperties, filters).toArray(new DynamicObject[0]);
    }
}
