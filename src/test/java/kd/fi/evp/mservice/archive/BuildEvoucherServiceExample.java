/*
 * The start: does the platform's part and no more. It creates BuildEvoucherService, makes one of
 * its four calls from the command line on the database that evp.db.url names, and prints the
 * result.
 */
package kd.fi.evp.mservice.archive;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;

public class BuildEvoucherServiceExample {
    public static void main(String[] args) {
        BuildEvoucherService service = new BuildEvoucherService();
        // With no arguments the command is "", which matches no branch, so the usage text is
        // printed.
        String command = args.length == 0 ? "" : args[0];
        try {
            // Each command needs an exact argument count; for example "vouchers 1 2 3 100,101" is
            // five. Any other count falls through to the usage text.
            if ("vouchers".equals(command) && args.length == 5) {
                print(service.getXbrlJsonList(Long.valueOf(args[1]), Long.valueOf(args[2]), Long.valueOf(args[3]), ids(args[4])));
            } else if ("bills".equals(command) && args.length == 2) {
                print(service.getXbrlJsonList(ids(args[1])));
            } else if ("archive-vouchers".equals(command) && args.length == 6) {
                // Boolean.parseBoolean gives true only for "true" in any case, so a mistyped flag
                // such as "yes" runs the call with false.
                service.callBackStatus(Long.valueOf(args[1]), Long.valueOf(args[2]), Long.valueOf(args[3]), ids(args[4]), Boolean.parseBoolean(args[5]));
                System.out.println("done");
            } else if ("archive-bills".equals(command) && args.length == 3) {
                service.callBackStatus(ids(args[1]), Boolean.parseBoolean(args[2]));
                System.out.println("done");
            } else {
                System.out.println("usage: vouchers ORG BOOKTYPE PERIOD ID[,ID...] | bills ID[,ID...]"
                        + " | archive-vouchers ORG BOOKTYPE PERIOD ID[,ID...] true|false | archive-bills ID[,ID...] true|false");
            }
        } catch (KDBizException e) {
            // Only KDBizException is caught; a NumberFormatException from a non-numeric argument
            // ends main with a stack trace.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Splits on commas and trims each piece. "1,,2" throws on its empty middle piece, while "1,2,"
     * works because split drops trailing empty strings.
     */
    private static List<Object> ids(String list) {
        List<Object> ids = new ArrayList<>();
        for (String id : list.split(","))
            ids.add(Long.valueOf(id.trim()));
        return ids;
    }

    private static void print(Object result) {
        // The result maps are keyed by Long ids; WriteNonStringKeyAsString prints those keys as
        // quoted strings such as "100".
        System.out.println(JSON.toJSONString(result, SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.PrettyFormat));
    }
}
