/*
 * Maps each numeric business document type code to a display name, a path segment, a URL key name,
 * an id key name and a template file name. getBusinessXmlEnumByType turns a stored type code back
 * into its constant so callers can read these attributes. The fields are set once by the
 * constructor, but the setters can still change them afterwards.
 */
package kd.eafc.collect.util;

/**
 * @description 业务对应的XML单据类型枚举
 */
public enum BusinessXmlEnum {

	/**
	 * Type codes are unique but neither consecutive nor in declaration order: 2, 4, 5 and 6 are
	 * absent, 15 is declared before 14, and invoices use 99. Lookup does not depend on this order
	 * because no code repeats.
	 */
	BUSINESS_VOUCHER("凭证", 1, "voucher", "rootVoucherUrl", "voucherId", "voucher.ftl"),
	BUSINESS_SRCVOUCHER("单据", 3, "srcVoucher", "rootBillUrl", "billId", "srcVoucher.ftl"),
	BUSINESS_ASSETSCARD("固定资产", 7, "assetscard", "rootAssetscardUrl", "assetscardId", "assetscard.ftl"),
	BUSINESS_LEDGER("总账", 8, "ledger", "rootLedgerUrl", "ledgerId", "ledger.ftl"),
	BUSINESS_DETAIL("明细账", 9, "detail", "rootDetailUrl", "detailId", "detail.ftl"),
	BUSINESS_MONTH("月报", 10, "month", "rootMonthUrl", "monthId", "monthReport.ftl"),
	BUSINESS_QUARTER("季报", 11, "quarter", "rootQuarterUrl", "quarterId", "quarterReport.ftl"),
	BUSINESS_YEAR("年报", 12, "annual", "rootAnnualUrl", "annualId", "yearReport.ftl"),
	BUSINESS_BANKRETURN("银行回单", 13, "bankReturn", "rootBankReturnUrl", "bankReturnId", "bankReturn.ftl"),
	/**
	 * Reuses the same template file as BUSINESS_SRCVOUCHER; likewise BUSINESS_BANKDEPOSIT and
	 * BUSINESS_CASH both render with cash.ftl.
	 */
	BUSINESS_CUSTOMBILL("自定义单据", 15, "customBill", "customBillUrl", "customBillId", "srcVoucher.ftl"),
	BUSINESS_HALFYEAR("半年报", 14, "halfYear", "halfYearUrl", "halfYearId", "halfYearReport.ftl"),
	BUSINESS_TAXREPORT("纳税申报表", 16, "taxReport", "taxReportUrl", "taxReportId", "taxReport.ftl"),
	BUSINESS_BANKDEPOSIT("银行存款日记账", 17, "bankDeposit", "bankDepositUrl", "bankDepositId", "cash.ftl"),
	BUSINESS_CASH("现金日记账", 18, "cash", "cashUrl","cashId", "cash.ftl"),
	BUSINESS_BANKBALANCE("银行存款余额调节表", 19, "bankBalance", "bankBalanceUrl","bankBalanceId", "bankBalance.ftl"),
	BUSINESS_BANKSTATEMENT("银行对账单", 20, "bankStatement", "bankStatementUrl","bankStatementId", "bankStatement.ftl"),
	BUSINESS_INVOICE("发票",99,"invoice", "invoiceUrl","invoiceId", "invoice.ftl");

	// 业务名称
	private String businessName;
	// 单据类型
	private Integer businesstype;
	// 业务编码路径
	private String businesPath;
	// 地址键名
	private String businesUrl;
	// 编码外键
	private String businesId;
	private String template;

	public String getBusinessName() {
		return businessName;
	}

	/**
	 * Enum constants are single shared instances, so a setter call changes that value for every
	 * user of the constant for the rest of the run. setTemplate is public, while the other setters
	 * are reachable only from this package.
	 */
	void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	public Integer getBusinesstype() {
		return businesstype;
	}

	void setBusinesstype(Integer businesstype) {
		this.businesstype = businesstype;
	}

	public String getBusinesPath() {
		return businesPath;
	}

	void setBusinesPath(String businesPath) {
		this.businesPath = businesPath;
	}

	public String getBusinesUrl() {
		return businesUrl;
	}

	void setBusinesUrl(String businesUrl) {
		this.businesUrl = businesUrl;
	}

	/**
	 * Package-private, unlike the other getters, so the id key name is readable only within
	 * kd.eafc.collect.util.
	 */
	String getBusinesId() {
		return businesId;
	}

	void setBusinesId(String businesId) {
		this.businesId = businesId;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	BusinessXmlEnum(String businessName, Integer businesstype, String businesPath, String businesUrl, String businesId, String template) {
		this.businessName = businessName;
		this.businesstype = businesstype;
		this.businesPath = businesPath;
		this.businesUrl = businesUrl;
		this.businesId = businesId;
		this.template = template;
	}

	/**
	 * 根据业务类型获得枚举类
	 *
	 * @param businesstype 业务类型
	 * @return 对应的枚举，未找到时返回null
	 */
	public static BusinessXmlEnum getBusinessXmlEnumByType(Integer businesstype) {
		// Linear scan in declaration order using Integer.equals, so values are compared rather
		// than references. For example, 14 returns BUSINESS_HALFYEAR and 2 returns null. A null
		// argument matches no constant and also returns null.
		final BusinessXmlEnum[] changeHandleEnums = BusinessXmlEnum.values();
		for (BusinessXmlEnum changeHandleEnum : changeHandleEnums) {
			if (changeHandleEnum.getBusinesstype().equals(businesstype)) {
				return changeHandleEnum;
			}
		}
		return null;
	}
}
