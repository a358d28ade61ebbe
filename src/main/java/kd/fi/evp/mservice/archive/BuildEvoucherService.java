/*
 * Builds per-voucher or per-bill JSON lists of electronic documents and their XBRL attachments for
 * archiving, and writes the archive flag back onto those documents. The public methods with org,
 * book type and period first resolve the given voucher ids against evp_voucher pool rows, then
 * work on every registered document type except evp_bkrs and evp_voucher. The public methods
 * taking bare bill ids work only on evp_bkrs. All four return at once, doing nothing, when the
 * archiveclass setting is not blank. The status callbacks save inside their own new transaction
 * and turn any failure into a KDBizException after rolling back.
 */
package kd.fi.evp.mservice.archive;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.evp.common.util.FileUtils;
import kd.fi.evp.common.util.SysConfigUtil;
import kd.fi.evp.mservice.archive.entity.OriginBillInfo;

public class BuildEvoucherService {
    private static final Log logger = LogFactory.getLog(BuildEvoucherService.class);
    private static final String SERIALNO = "serialNo";
    private static final String INVOICENO = "invoiceno";
    private static final String INVOICECODE = "invoicecode";
    private static final String DOWNLOADURL = "downloadurl";
    private static final String RECEIVEXBRLS = "receivexbrls";
    private static final String RECEIVEXBRLURL = "receivexbrlurl";
    private static final String RECEIVEXBRLNAME = "receivexbrlname";

    /**
     * Returns a map from voucher id to invoice JSON objects, or an empty map when any stage finds
     * nothing. The type list comes before the pool lookup, so an empty type table skips the
     * voucher query.
     */
    public Map<Object, List<JSONObject>> getXbrlJsonList(Long orgid, Long bookTypeId, Long periodId, List<Object> voucherIds) {
        // Any non-blank archiveclass value disables this service. The same check opens every
        // public method, and here it yields an empty map.
        String archiveclass = SysConfigUtil.getString("archiveclass");
        if (StringUtils.isNotBlank(archiveclass)) {
            logger.info("archiveclass is not blank");
            return Collections.emptyMap();
        }
        if (voucherIds == null || voucherIds.size() == 0) {
            logger.error("voucherIds is empty");
            return Collections.emptyMap();
        }
        // The candidate document types are read from evp_elevouchertype, excluding the bank
        // statement type and the voucher pool entity itself.
        QFilter numberFilter = new QFilter("number", "not in", Arrays.asList("evp_bkrs", "evp_voucher"));
        DynamicObjectCollection elevoucherTypes = QueryServiceHelper.query("evp_elevouchertype", "id,number", new QFilter[]{numberFilter});
        Set<String> entityNames = elevoucherTypes.stream().map(queryCfg -> queryCfg.getString("number")).collect(Collectors.toSet());
        if (entityNames.isEmpty()) {
            logger.error("entityNames is empty");
            return Collections.emptyMap();
        }
        // Keeps only ids whose evp_voucher row is in the pool, not deleted and belongs to the
        // given org, book type and period. The set also removes duplicate billids.
        Set<Object> sourcevIds = new HashSet<>(16);
        QFilter inPoolFilter = new QFilter("isintopool", "=", "1");
        QFilter periodFilter = new QFilter("period", "=", periodId);
        QFilter notDeletedFilter = new QFilter("isdelete", "=", "0");
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter billIdFilter = new QFilter("billid", "in", voucherIds);
        DataSet set = QueryServiceHelper.queryDataSet(getClass().getName(),"evp_voucher", "billid", new QFilter[] { inPoolFilter, periodFilter, notDeletedFilter, orgFilter, bookTypeFilter, billIdFilter }, null, -1);
        // Closes the DataSet in every case. When iteration fails, a failure in close is attached
        // as suppressed to the first exception rather than replacing it, the same as
        // try-with-resources.
        Throwable e = null;
        try {
            if (set != null) {
                for (Row row : set)
                    sourcevIds.add(row.get("billid"));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (set != null)
                if (e != null) {
                    try {
                        set.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    set.close();
                }
        }
        // If none of the requested vouchers passes the pool filters, the result is empty and no
        // document table is queried.
        if (sourcevIds.isEmpty()) {
            logger.error("sourcevIds is empty");
            return Collections.emptyMap();
        }
        // The copy into a list is the form the shared builder expects. The ids are then matched
        // against each document's voucherid column.
        return getXbrlJsonList(entityNames, new ArrayList<>(sourcevIds));
    }

    /**
     * Bill-id variant for bank statements. The ids go straight to the builder without the
     * evp_voucher check and are matched on billid.
     */
    public Map<Object, List<JSONObject>> getXbrlJsonList(List<Object> billIds) {
        String archiveclass = SysConfigUtil.getString("archiveclass");
        if (StringUtils.isNotBlank(archiveclass)) {
            logger.info("archiveclass is not blank");
            return Collections.emptyMap();
        }
        if (billIds == null || billIds.size() == 0) {
            logger.error("billIds is empty");
            return Collections.emptyMap();
        }
        // This returns nothing when evp_bkrs is not registered in evp_elevouchertype, and the
        // method then gives an empty map.
        QFilter numberFilter = new QFilter("number", "in", Collections.singletonList("evp_bkrs"));
        DynamicObjectCollection elevoucherTypes = QueryServiceHelper.query("evp_elevouchertype", "id,number", new QFilter[]{numberFilter});
        Set<String> entityNames = elevoucherTypes.stream().map(queryCfg -> queryCfg.getString("number")).collect(Collectors.toSet());
        if (entityNames.isEmpty()) {
            logger.error("entityNames is empty");
            return Collections.emptyMap();
        }
        return getXbrlJsonList(entityNames, new ArrayList<>(billIds));
    }

    // evp_bkrs rows are matched and keyed by billid, all other types by voucherid
    private Map<Object, List<JSONObject>> getXbrlJsonList(Set<String> entityNames, List<Object> ids) {
        // Results from every entity type land in this one map. A voucher id found in two document
        // types therefore collects invoice objects from both.
        Map<Object, List<JSONObject>> invoiceMap = new HashMap<>(16);
        for (String entityName : entityNames) {
            // evp_bkrs has no sourcexbrl or invoicenumber column, and evp_bkerreceiver has no
            // invoicenumber. The select list and the row reading below must skip the same fields,
            // or reading a column that was not selected fails.
            String selectFields = "id,billid,xbrlurl,fileurl_tag,seqno,voucherid";
            if (!"evp_bkrs".equals(entityName)) {
                selectFields = selectFields + ",sourcexbrl";
                if (!"evp_bkerreceiver".equals(entityName))
                    selectFields = selectFields + ",invoicenumber";
            }
            List<QFilter> qFilters = new ArrayList<>(3);
            qFilters.add(new QFilter("isintopool", "=", "1"));
            qFilters.add(new QFilter("isdelete", "=", "0"));
            // Every non-bank type is filtered by voucherid. This matches the ids passed in from
            // the org/period method.
            if (!"evp_bkrs".equals(entityName)) {
                qFilters.add(new QFilter("voucherid", "in", ids));
            } else {
                qFilters.add(new QFilter("billid", "in", ids));
            }
            List<OriginBillInfo> invoiceVoucherList = new ArrayList<>(16);
            // A limit of -1 reads all matching rows. The same close-with-suppression pattern as
            // above follows.
            DataSet set = QueryServiceHelper.queryDataSet(getClass().getName(),entityName, selectFields, qFilters.toArray(new QFilter[0]), null, -1);
            Throwable e = null;
            try {
                if (set != null)
                    for (Row row : set) {
                        OriginBillInfo obf = new OriginBillInfo();
                        // The grouping key follows the entity. For example, an evp_bkrs row with
                        // billid 7 is keyed 7, while an invoice row with voucherid 5 and billid 9
                        // is keyed 5.
                        if (!"evp_bkrs".equals(entityName)) {
                            obf.setId(row.get("voucherid"));
                        } else {
                            obf.setId(row.get("billid"));
                        }
                        obf.setBillid(row.get("billid"));
                        obf.setXbrlurl(row.getString("xbrlurl"));
                        obf.setFileurl(row.getString("fileurl_tag"));
                        obf.setVoucherid(row.get("voucherid"));
                        obf.setSeqno(row.getString("seqno"));
                        if (!"evp_bkrs".equals(entityName)) {
                            obf.setSourceXbrl(row.getString("sourcexbrl"));
                            if (!"evp_bkerreceiver".equals(entityName))
                                obf.setInvoicenumber(row.getString("invoicenumber"));
                        }
                        invoiceVoucherList.add(obf);
                    }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (set != null)
                    if (e != null) {
                        try {
                            set.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        set.close();
                    }
            }
            // Attachment names for all XBRL urls of this entity are fetched in one call. They are
            // then looked up per row, keyed by url.
            List<String> xbrlurls = invoiceVoucherList.stream().map(OriginBillInfo::getXbrlurl).collect(Collectors.toList());
            Map<String, String> xbrlnamemap = FileUtils.getattachName(entityName, xbrlurls);
            // Collectors.groupingBy throws a NullPointerException if a key is null. A row whose id
            // or seqno is null stops the whole call.
            Map<Object, List<OriginBillInfo>> invoiceVoucherListMap = invoiceVoucherList.stream().collect(Collectors.groupingBy(OriginBillInfo::getId));
            for (Map.Entry<Object, List<OriginBillInfo>> entry: invoiceVoucherListMap.entrySet()) {
                Object id = entry.getKey();
                List<OriginBillInfo> originBillInfoList = entry.getValue();
                // Each distinct seqno under an id becomes one invoice object. For instance,
                // voucher 5 with rows of seqno "1", "1" and "2" yields two objects under key 5.
                Map<String, List<OriginBillInfo>> originBillInfosMap = originBillInfoList.stream().collect(Collectors.groupingBy(OriginBillInfo::getSeqno));
                for (List<OriginBillInfo> originBillInfos : originBillInfosMap.values()) {
                    // Serial number, invoice number and download url come from the first row of
                    // the seqno group. Any other rows in the group contribute only XBRL entries.
                    OriginBillInfo firstBillInfo = originBillInfos.get(0);
                    JSONObject invoice = new JSONObject();
                    invoice.put(SERIALNO, firstBillInfo.getSeqno());
                    invoice.put(INVOICENO, firstBillInfo.getInvoicenumber());
                    invoice.put(DOWNLOADURL, firstBillInfo.getFileurl());
                    JSONArray receivexbrls = new JSONArray(originBillInfoList.size());
                    for (OriginBillInfo originBillInfo : originBillInfos) {
                        // Rows without an XBRL url, or whose url has no attachment name in
                        // xbrlnamemap, are logged and left out. The invoice object is still added,
                        // possibly with an empty receivexbrls array.
                        if (StringUtils.isEmpty(originBillInfo.getXbrlurl())) {
                            logger.error("xbrl_is_empty. billtype: {}, billid:{}", entityName, originBillInfo.getBillid());
                            continue;
                        }
                        String xbrlName = xbrlnamemap.get(originBillInfo.getXbrlurl());
                        if (StringUtils.isBlank(xbrlName)) {
                            logger.error("xbrl not exist. billtype: {} billid:{}", entityName, originBillInfo.getBillid());
                            continue;
                        }
                        JSONObject receivexbrl = new JSONObject();
                        receivexbrl.put(RECEIVEXBRLURL, originBillInfo.getXbrlurl());
                        receivexbrl.put(RECEIVEXBRLNAME, xbrlName);
                        receivexbrls.add(receivexbrl);
                    }
                    invoice.put(RECEIVEXBRLS, receivexbrls);
                    // computeIfAbsent creates the id's list on first use, so later entity types
                    // append to an existing list instead of replacing it.
                    invoiceMap.computeIfAbsent(id, k -> new ArrayList<>()).add(invoice);
                }
            }
        }
        return invoiceMap;
    }

    /**
     * Sets isarchive to "1" when isarchive is true and to "0" when false. It writes both the pool
     * documents linked to the qualifying vouchers and the evp_voucher rows themselves.
     */
    public void callBackStatus(Long orgid, Long bookTypeId, Long periodId, List<Object> voucherIds, boolean isarchive) {
        String archiveclass = SysConfigUtil.getString("archiveclass");
        if (StringUtils.isNotBlank(archiveclass)) {
            logger.info("archiveclass is not blank");
            return;
        }
        if (voucherIds == null || voucherIds.size() == 0) {
            logger.error("voucherIds is empty");
            return;
        }
        // The same pool lookup as getXbrlJsonList. Only vouchers passing the org, book type,
        // period, pool and deletion filters get their status written.
        Set<Object> sourcevIds = new HashSet<>(16);
        QFilter inPoolFilter = new QFilter("isintopool", "=", "1");
        QFilter periodFilter = new QFilter("period", "=", periodId);
        QFilter notDeletedFilter = new QFilter("isdelete", "=", "0");
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter billIdFilter = new QFilter("billid", "in", voucherIds);
        DataSet set = QueryServiceHelper.queryDataSet(getClass().getName(),"evp_voucher", "billid", new QFilter[] { inPoolFilter, periodFilter, notDeletedFilter, orgFilter, bookTypeFilter, billIdFilter }, null, -1);
        Throwable e = null;
        try {
            if (set != null)
                for (Row row : set)
                    sourcevIds.add(row.get("billid"));
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (set != null)
                if (e != null) {
                    try {
                        set.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    set.close();
                }
        }
        if (sourcevIds.isEmpty()) {
            logger.error("sourcevIds is empty");
            return;
        }
        // requiresNew makes these saves commit or roll back on their own, apart from any
        // transaction the caller holds.
        TXHandle tx = TX.requiresNew(getClass().getName());
        Throwable e1 = null;
        try {
            try {
                // The document types are reread inside the transaction with the same exclusions as
                // getXbrlJsonList, so both methods cover the same tables.
                QFilter numberFilter = new QFilter("number", "not in", Arrays.asList("evp_bkrs", "evp_voucher"));
                DynamicObjectCollection elevoucherTypes = QueryServiceHelper.query("evp_elevouchertype", "id,number", new QFilter[] { numberFilter });
                Set<String> entityNames = elevoucherTypes.stream().map(queryCfg -> queryCfg.getString("number")).collect(Collectors.toSet());
                for (String entityName : entityNames) {
                    // Documents are matched on voucherid and must still be in the pool and not
                    // deleted. Only the isarchive property is loaded, and only it is changed
                    // before saving.
                    QFilter invoiceFilter = new QFilter("voucherid", "in", sourcevIds);
                    DynamicObject[] invoiceDyns = BusinessDataServiceHelper.load(entityName, "isarchive", new QFilter[] { inPoolFilter, invoiceFilter, notDeletedFilter });
                    for (DynamicObject invoiceDyn : invoiceDyns)
                        invoiceDyn.set("isarchive", isarchive ? "1" : "0");
                    SaveServiceHelper.save(invoiceDyns);
                }
                // The voucher rows are saved after all document types. They are selected by billid
                // alone, since sourcevIds already passed the pool filters.
                DynamicObject[] sourcevDyns = BusinessDataServiceHelper.load("evp_voucher", "isarchive", new QFilter[] { new QFilter("billid", "in", sourcevIds) });
                for (DynamicObject sourcevDyn : sourcevDyns)
                    sourcevDyn.set("isarchive", isarchive ? "1" : "0");
                SaveServiceHelper.save(sourcevDyns);
            } catch (Exception e2) {
                logger.error("callBackStatus error", e2);
                // Any save failure marks the transaction for rollback before the localized
                // BuildEvoucherService_0 message is thrown. Earlier saves in this call are then
                // rolled back too.
                tx.markRollback();
                throw new KDBizException(ResManager.loadKDString("凭证归档状态反写失败。", "BuildEvoucherService_0", "fi-evp-mservice", new Object[0]));
            }
        } catch (Throwable e2) {
            e1 = e2;
            throw e2;
        } finally {
            // The transaction is closed on every path. A failure while closing after an error is
            // kept as suppressed on the thrown exception.
            if (tx != null)
                if (e1 != null) {
                    try {
                        tx.close();
                    } catch (Throwable e2) {
                        e1.addSuppressed(e2);
                    }
                } else {
                    tx.close();
                }
        }
    }

    /**
     * Bank statement variant. It sets isarchive on evp_bkrs rows whose billid is in billIds and
     * that are in the pool and not deleted, with no org, book type or period check.
     */
    public void callBackStatus(List<Object> billIds, boolean isarchive) {
        String archiveclass = SysConfigUtil.getString("archiveclass");
        if (StringUtils.isNotBlank(archiveclass)) {
            logger.info("archiveclass is not blank");
            return;
        }
        if (billIds == null || billIds.size() == 0) {
            logger.error("voucherIds is empty");
            return;
        }
        QFilter inPoolFilter = new QFilter("isintopool", "=", "1");
        QFilter notDeletedFilter = new QFilter("isdelete", "=", "0");
        QFilter billIdFilter = new QFilter("billid", "in", billIds);
        // A separate new transaction, as in the voucher variant. A failure rolls back every
        // statement saved in this call.
        TXHandle tx = TX.requiresNew(getClass().getName());
        Throwable e = null;
        try {
            try {
                // When evp_bkrs is not registered as a type, the loop runs zero times and the
                // transaction closes with nothing saved.
                QFilter numberFilter = new QFilter("number", "in", Collections.singletonList("evp_bkrs"));
                DynamicObjectCollection elevoucherTypes = QueryServiceHelper.query("evp_elevouchertype", "id,number", new QFilter[] { numberFilter });
                Set<String> entityNames = elevoucherTypes.stream().map(queryCfg -> queryCfg.getString("number")).collect(Collectors.toSet());
                for (String entityName : entityNames) {
                    DynamicObject[] invoiceDyns = BusinessDataServiceHelper.load(entityName, "isarchive", new QFilter[] { inPoolFilter, billIdFilter, notDeletedFilter });
                    for (DynamicObject invoiceDyn : invoiceDyns)
                        invoiceDyn.set("isarchive", isarchive ? "1" : "0");
                    SaveServiceHelper.save(invoiceDyns);
                }
            } catch (Exception e1) {
                logger.error("callBackStatus error", e1);
                tx.markRollback();
                // The failure message uses resource key BuildEvoucherService_1, which keeps it
                // apart from the voucher-side failure.
                throw new KDBizException(ResManager.loadKDString("对账单归档状态反写失败。", "BuildEvoucherService_1", "fi-evp-mservice", new Object[0]));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (tx != null)
                if (e != null) {
                    try {
                        tx.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    tx.close();
                }
        }
    }
}
