/*
 * System settings of the voucher pool, read from the evp_sysconfig table.
 */
package kd.fi.evp.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysConfigUtil {
    /**
     * Returns the value of the setting, or an empty string when the key is not set.
     */
    public static String getString(String key) {
        DynamicObjectCollection configs = QueryServiceHelper.query("evp_sysconfig", "configvalue", new QFilter[] { new QFilter("configkey", "=", key) });
        return configs.isEmpty() ? "" : configs.get(0).getString("configvalue");
    }
}
