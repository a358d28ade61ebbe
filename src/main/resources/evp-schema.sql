-- Schema of the electronic-voucher pool tables that BuildEvoucherService reads and writes.
-- Safe to run again on a database that has it already.
CREATE TABLE IF NOT EXISTS evp_elevouchertype (id BIGINT PRIMARY KEY, number VARCHAR(50) NOT NULL);
MERGE INTO evp_elevouchertype KEY (id) VALUES (1, 'evp_voucher'), (2, 'evp_bkrs'), (3, 'evp_bkerreceiver'), (4, 'evp_invoice');

CREATE TABLE IF NOT EXISTS evp_voucher (id BIGINT PRIMARY KEY, billid BIGINT, org BIGINT, booktype BIGINT, period BIGINT,
    isintopool CHAR(1) DEFAULT '0', isdelete CHAR(1) DEFAULT '0', isarchive CHAR(1) DEFAULT '0');

-- bank statements
CREATE TABLE IF NOT EXISTS evp_bkrs (id BIGINT PRIMARY KEY, billid BIGINT, voucherid BIGINT, xbrlurl VARCHAR(500),
    fileurl_tag VARCHAR(500), seqno VARCHAR(50),
    isintopool CHAR(1) DEFAULT '0', isdelete CHAR(1) DEFAULT '0', isarchive CHAR(1) DEFAULT '0');

-- bank receipts
CREATE TABLE IF NOT EXISTS evp_bkerreceiver (id BIGINT PRIMARY KEY, billid BIGINT, voucherid BIGINT, xbrlurl VARCHAR(500),
    fileurl_tag VARCHAR(500), seqno VARCHAR(50), sourcexbrl VARCHAR(500),
    isintopool CHAR(1) DEFAULT '0', isdelete CHAR(1) DEFAULT '0', isarchive CHAR(1) DEFAULT '0');

-- invoices
CREATE TABLE IF NOT EXISTS evp_invoice (id BIGINT PRIMARY KEY, billid BIGINT, voucherid BIGINT, xbrlurl VARCHAR(500),
    fileurl_tag VARCHAR(500), seqno VARCHAR(50), sourcexbrl VARCHAR(500), invoicenumber VARCHAR(50),
    isintopool CHAR(1) DEFAULT '0', isdelete CHAR(1) DEFAULT '0', isarchive CHAR(1) DEFAULT '0');

-- attachments stored under a url, per document type (FileUtils.getattachName)
CREATE TABLE IF NOT EXISTS evp_attachment (id BIGINT PRIMARY KEY, entitytype VARCHAR(50), url VARCHAR(500), name VARCHAR(255));

-- system settings (SysConfigUtil.getString)
CREATE TABLE IF NOT EXISTS evp_sysconfig (configkey VARCHAR(100) PRIMARY KEY, configvalue VARCHAR(500));
