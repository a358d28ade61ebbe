/*
 * Attachment lookups of the voucher pool, read from the evp_attachment table.
 */
package kd.fi.evp.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FileUtils {
    /**
     * Maps each url to the name of the attachment stored under it for the document type
     * entityName, in one query. Null urls, and urls with no stored attachment, get no entry.
     */
    public static Map<String, String> getattachName(String entityName, List<String> urls) {
        List<String> givenUrls = urls.stream().filter(Objects::nonNull).collect(Collectors.toList());
        Map<String, String> names = new HashMap<>(16);
        QFilter typeFilter = new QFilter("entitytype", "=", entityName);
        QFilter urlFilter = new QFilter("url", "in", givenUrls);
        for (DynamicObject attachment : QueryServiceHelper.query("evp_attachment", "url,name", new QFilter[] { typeFilter, urlFilter }))
            names.put(attachment.getString("url"), attachment.getString("name"));
        return names;
    }
}
