/*
 * One pool document row as BuildEvoucherService reads it: the id it is grouped under (voucher id,
 * or bill id for bank statements), the row's bill and voucher ids, its XBRL and file urls, its
 * serial number, source XBRL and invoice number.
 */
package kd.fi.evp.mservice.archive.entity;

public class OriginBillInfo {
    private Object id;
    private Object billid;
    private Object voucherid;
    private String xbrlurl;
    private String fileurl;
    private String seqno;
    private String sourceXbrl;
    private String invoicenumber;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getBillid() {
        return billid;
    }

    public void setBillid(Object billid) {
        this.billid = billid;
    }

    public void setVoucherid(Object voucherid) {
        this.voucherid = voucherid;
    }

    public String getXbrlurl() {
        return xbrlurl;
    }

    public void setXbrlurl(String xbrlurl) {
        this.xbrlurl = xbrlurl;
    }

    public String getFileurl() {
        return fileurl;
    }

    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

    public String getSeqno() {
        return seqno;
    }

    public void setSeqno(String seqno) {
        this.seqno = seqno;
    }

    public void setSourceXbrl(String sourceXbrl) {
        this.sourceXbrl = sourceXbrl;
    }

    public String getInvoicenumber() {
        return invoicenumber;
    }

    public void setInvoicenumber(String invoicenumber) {
        this.invoicenumber = invoicenumber;
    }
}
