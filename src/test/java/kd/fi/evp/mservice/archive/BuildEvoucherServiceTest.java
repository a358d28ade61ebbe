/*
 * Runs BuildEvoucherService's four calls against a new in-memory H2 database for each test, built
 * from evp-schema.sql, and checks both the invoice JSON they return and the isarchive flags they
 * write. Each test seeds rows with plain JDBC through sql(), calls the service, then reads flags
 * back with archived() or compares returned invoices as key-sorted JSON strings. The service
 * reaches the database through the evp.db.url system property, so newDatabase must set it before
 * any service call.
 */
package kd.fi.evp.mservice.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BuildEvoucherServiceTest {
    /**
     * Static so each test gets a new database name; DB_CLOSE_DELAY=-1 keeps an in-memory database
     * alive after its last connection closes, so a reused name would carry rows from one test into
     * the next.
     */
    private static int databases;
    private final BuildEvoucherService service = new BuildEvoucherService();
    private String url;

    @BeforeEach
    void newDatabase() throws SQLException {
        // The pre-increment gives test1 to the first test, test2 to the second, and so on.
        url = "jdbc:h2:mem:test" + ++databases + ";DB_CLOSE_DELAY=-1";
        System.setProperty("evp.db.url", url);
        // The tables must exist before the seeding inserts, which go straight through JDBC and not
        // through the TX stub.
        sql("RUNSCRIPT FROM 'classpath:/evp-schema.sql'");
    }

    /**
     * Each call opens its own auto-committing connection, so seeded rows are committed and visible
     * to the service's own connections.
     */
    private void sql(String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            for (String sql : statements)
                statement.execute(sql);
        }
    }

    /** The isarchive flags of each table's rows in id order, tables apart by "|", e.g. "1|1,0". */
    private String archived(String... tables) throws SQLException {
        StringJoiner flags = new StringJoiner("|");
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            for (String table : tables)
                try (ResultSet rows = statement.executeQuery("SELECT LISTAGG(isarchive, ',') WITHIN GROUP (ORDER BY id) FROM " + table)) {
                    // An aggregate without GROUP BY always returns exactly one row, so next() is
                    // not checked.
                    rows.next();
                    flags.add(rows.getString(1));
                }
        }
        return flags.toString();
    }

    /**
     * Callers pass Long ids such as 100L, which the tests then compare against the keys of the
     * returned map.
     */
    private static List<Object> ids(Object... ids) {
        return Arrays.asList(ids);
    }

    private static Set<String> json(List<JSONObject> invoices) {
        // MapSortField orders the keys, so equal invoices give equal strings; the set ignores list
        // order, but it also merges identical invoices.
        return invoices.stream().map(invoice -> JSON.toJSONString(invoice, SerializerFeature.MapSortField)).collect(Collectors.toSet());
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * Voucher 100 in org 1, book type 2 and period 3 has two invoices, one receipt and two bank
     * statements (bills 700 and 701); x/8 alone has no stored attachment.
     */
    private void voucher100WithDocuments() throws SQLException {
        sql("INSERT INTO evp_voucher (id, billid, org, booktype, period, isintopool) VALUES (1, 100, 1, 2, 3, '1')",
            "INSERT INTO evp_invoice (id, billid, voucherid, xbrlurl, fileurl_tag, seqno, invoicenumber, isintopool) VALUES "
                + "(11, 500, 100, 'x/1', 'f/1', '1', 'INV1', '1'), (12, 501, 100, 'x/2', 'f/2', '2', 'INV2', '1')",
            "INSERT INTO evp_bkerreceiver (id, billid, voucherid, xbrlurl, fileurl_tag, seqno, isintopool) VALUES (21, 600, 100, 'x/3', 'f/3', '1', '1')",
            "INSERT INTO evp_bkrs (id, billid, voucherid, xbrlurl, seqno, isintopool) VALUES (31, 700, 100, 'x/7', '1', '1'), (32, 701, 100, 'x/8', '1', '1')",
            "INSERT INTO evp_attachment VALUES (1, 'evp_invoice', 'x/1', 'one.xbrl'), (2, 'evp_invoice', 'x/2', 'two.xbrl'),"
                + " (3, 'evp_bkerreceiver', 'x/3', 'three.xbrl'), (7, 'evp_bkrs', 'x/7', 'seven.xbrl')");
    }

    @Test
    void vouchersGiveTheirDocumentsWithEachSeqnosOwnXbrls() throws SQLException {
        voucher100WithDocuments();
        // The key is the voucher's billid, 100, not its row id 1. The bank statements of voucher
        // 100 are absent from the result.
        Map<Object, List<JSONObject>> result = service.getXbrlJsonList(1L, 2L, 3L, ids(100L));
        assertEquals(Collections.singleton(100L), result.keySet());
        // Serial number "1" appears twice, once from an invoice and once from the receipt, so rows
        // from different tables are not merged. The receipt has no invoiceno key.
        assertEquals(set(
                "{\"downloadurl\":\"f/1\",\"invoiceno\":\"INV1\",\"receivexbrls\":[{\"receivexbrlname\":\"one.xbrl\",\"receivexbrlurl\":\"x/1\"}],\"serialNo\":\"1\"}",
                "{\"downloadurl\":\"f/2\",\"invoiceno\":\"INV2\",\"receivexbrls\":[{\"receivexbrlname\":\"two.xbrl\",\"receivexbrlurl\":\"x/2\"}],\"serialNo\":\"2\"}",
                "{\"downloadurl\":\"f/3\",\"receivexbrls\":[{\"receivexbrlname\":\"three.xbrl\",\"receivexbrlurl\":\"x/3\"}],\"serialNo\":\"1\"}"),
            json(result.get(100L)));
    }

    @Test
    void billsGiveTheirBankStatements() throws SQLException {
        voucher100WithDocuments();
        Map<Object, List<JSONObject>> result = service.getXbrlJsonList(ids(700L));
        assertEquals(Collections.singleton(700L), result.keySet());
        // There is no downloadurl key because no file url was inserted; fastjson leaves out null
        // fields by default.
        assertEquals(set("{\"receivexbrls\":[{\"receivexbrlname\":\"seven.xbrl\",\"receivexbrlurl\":\"x/7\"}],\"serialNo\":\"1\"}"), json(result.get(700L)));
    }

    @Test
    void archivingVouchersFlagsTheirDocumentsAndThemselves() throws SQLException {
        voucher100WithDocuments();
        service.callBackStatus(1L, 2L, 3L, ids(100L), true);
        // The voucher, both invoices and the receipt are flagged, while both bank statements stay
        // 0: archiving a voucher leaves evp_bkrs alone.
        assertEquals("1|1,1|1|0,0", archived("evp_voucher", "evp_invoice", "evp_bkerreceiver", "evp_bkrs"));
        service.callBackStatus(1L, 2L, 3L, ids(100L), false);
        // False writes 0 back; it does not just skip the rows.
        assertEquals("0|0,0|0|0,0", archived("evp_voucher", "evp_invoice", "evp_bkerreceiver", "evp_bkrs"));
    }

    @Test
    void archivingBillsFlagsTheirBankStatements() throws SQLException {
        voucher100WithDocuments();
        service.callBackStatus(ids(700L), true);
        // Only bank statement 31 (bill 700) is flagged. Statement 701, the invoices and the
        // voucher keep 0.
        assertEquals("1,0|0,0|0", archived("evp_bkrs", "evp_invoice", "evp_voucher"));
        service.callBackStatus(ids(700L), false);
        assertEquals("0,0", archived("evp_bkrs"));
    }

    @Test
    void aNonBlankArchiveclassOrNoIdsDoNothing() throws SQLException {
        voucher100WithDocuments();
        // Both a null list and an empty list are tried for every call.
        for (List<Object> none : Arrays.asList(null, Collections.emptyList())) {
            assertTrue(service.getXbrlJsonList(1L, 2L, 3L, none).isEmpty());
            assertTrue(service.getXbrlJsonList(none).isEmpty());
            service.callBackStatus(1L, 2L, 3L, none, true);
            service.callBackStatus(none, true);
        }
        // With no archiveclass row the setting reads as "", and the calls run. A non-blank value
        // such as 'other' turns all four calls off.
        sql("INSERT INTO evp_sysconfig VALUES ('archiveclass', 'other')");
        assertTrue(service.getXbrlJsonList(1L, 2L, 3L, ids(100L)).isEmpty());
        assertTrue(service.getXbrlJsonList(ids(700L)).isEmpty());
        service.callBackStatus(1L, 2L, 3L, ids(100L), true);
        service.callBackStatus(ids(700L), true);
        assertEquals("0|0,0|0|0,0", archived("evp_voucher", "evp_invoice", "evp_bkerreceiver", "evp_bkrs"));
    }

    @Test
    void onlyPooledUndeletedVouchersAndDocumentsOfTheOrgBookTypeAndPeriodCount() throws SQLException {
        // Each voucher after the first breaks one condition: 2 is deleted, 3 is not pooled, and 4,
        // 5 and 6 have another org, book type or period.
        sql("INSERT INTO evp_voucher (id, billid, org, booktype, period, isintopool, isdelete) VALUES (1, 100, 1, 2, 3, '1', '0'),"
                + " (2, 101, 1, 2, 3, '1', '1'), (3, 102, 1, 2, 3, '0', '0'), (4, 103, 9, 2, 3, '1', '0'), (5, 104, 1, 9, 3, '1', '0'), (6, 105, 1, 2, 9, '1', '0')",
            "INSERT INTO evp_invoice (id, voucherid, seqno, isintopool, isdelete) VALUES (11, 100, '1', '1', '0'), (12, 101, '1', '1', '0'),"
                + " (13, 102, '1', '1', '0'), (14, 103, '1', '1', '0'), (15, 104, '1', '1', '0'), (16, 105, '1', '1', '0'), (17, 100, '2', '1', '1'), (18, 100, '3', '0', '0')",
            "INSERT INTO evp_bkrs (id, billid, seqno, isintopool, isdelete) VALUES (31, 700, '1', '1', '0'), (32, 701, '1', '1', '1'), (33, 702, '1', '0', '0')");
        List<Object> all = ids(100L, 101L, 102L, 103L, 104L, 105L);
        Map<Object, List<JSONObject>> result = service.getXbrlJsonList(1L, 2L, 3L, all);
        assertEquals(Collections.singleton(100L), result.keySet());
        // Invoice 11 has neither an xbrlurl nor an invoice number, so it gives an empty
        // receivexbrls and no invoiceno key.
        assertEquals(set("{\"receivexbrls\":[],\"serialNo\":\"1\"}"), json(result.get(100L)));
        // Bank statements are filtered by isdelete and isintopool but by no org, so only 700
        // remains.
        assertEquals(Collections.singleton(700L), service.getXbrlJsonList(ids(700L, 701L, 702L)).keySet());
        service.callBackStatus(1L, 2L, 3L, all, true);
        service.callBackStatus(ids(700L, 701L, 702L), true);
        // Archiving keeps the same filters: only voucher 1, invoice 11 and statement 31 are
        // flagged.
        assertEquals("1,0,0,0,0,0|1,0,0,0,0,0,0,0|1,0,0", archived("evp_voucher", "evp_invoice", "evp_bkrs"));
    }

    @Test
    void oneInvoicePerSeqnoKeepingOnlyXbrlsWithAStoredAttachment() throws SQLException {
        sql("INSERT INTO evp_voucher (id, billid, org, booktype, period, isintopool) VALUES (1, 100, 1, 2, 3, '1')",
            "INSERT INTO evp_invoice (id, voucherid, xbrlurl, seqno, invoicenumber, isintopool) VALUES (11, 100, 'x/1', '1', 'INV1', '1'),"
                + " (12, 100, 'x/2', '1', 'INV1', '1'), (13, 100, NULL, '2', 'INV2', '1'), (14, 100, 'x/9', '3', 'INV3', '1')",
            "INSERT INTO evp_bkerreceiver (id, voucherid, xbrlurl, seqno, isintopool) VALUES (21, 100, 'x/r', '1', '1')",
            "INSERT INTO evp_attachment VALUES (1, 'evp_invoice', 'x/1', 'one.xbrl'), (2, 'evp_invoice', 'x/2', 'two.xbrl'),"
                + " (3, 'evp_bkerreceiver', 'x/9', 'nine.xbrl'), (4, 'evp_bkerreceiver', 'x/r', 'r.xbrl')");
        // Invoices 11 and 12 share serial 1 and become one entry carrying both xbrls. Invoice 13
        // has a null url. x/9's attachment is stored under evp_bkerreceiver, not evp_invoice, so
        // invoice 14 keeps none; the lookup goes by entity type.
        assertEquals(set(
                "{\"invoiceno\":\"INV1\",\"receivexbrls\":[{\"receivexbrlname\":\"one.xbrl\",\"receivexbrlurl\":\"x/1\"},"
                    + "{\"receivexbrlname\":\"two.xbrl\",\"receivexbrlurl\":\"x/2\"}],\"serialNo\":\"1\"}",
                "{\"invoiceno\":\"INV2\",\"receivexbrls\":[],\"serialNo\":\"2\"}",
                "{\"invoiceno\":\"INV3\",\"receivexbrls\":[],\"serialNo\":\"3\"}",
                "{\"receivexbrls\":[{\"receivexbrlname\":\"r.xbrl\",\"receivexbrlurl\":\"x/r\"}],\"serialNo\":\"1\"}"),
            json(service.getXbrlJsonList(1L, 2L, 3L, ids(100L)).get(100L)));
    }

    @Test
    void aFailedSaveThrowsAndKeepsNothingOfItsCall() throws SQLException {
        voucher100WithDocuments();
        // The voucher update now always fails. On evp_bkrs only row 32 fails, so in the second
        // call statement 700 passes the check on its own.
        sql("ALTER TABLE evp_voucher ADD CHECK (isarchive <> '1')", "ALTER TABLE evp_bkrs ADD CHECK (isarchive <> '1' OR id <> 32)");
        // The messages come back as written because the ResManager stub returns its text
        // unchanged.
        assertEquals("凭证归档状态反写失败。", assertThrows(KDBizException.class, () -> service.callBackStatus(1L, 2L, 3L, ids(100L), true)).getMessage());
        assertEquals("对账单归档状态反写失败。", assertThrows(KDBizException.class, () -> service.callBackStatus(ids(700L, 701L), true)).getMessage());
        // No flag from either failed call survives, not even those of rows that pass the checks,
        // such as statement 31.
        assertEquals("0|0,0|0|0,0", archived("evp_voucher", "evp_invoice", "evp_bkerreceiver", "evp_bkrs"));
    }
}
