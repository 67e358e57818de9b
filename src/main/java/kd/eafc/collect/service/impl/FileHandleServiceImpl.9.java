package kd.eafc.collect.service.impl;

import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * Resolves the ids of relation rows that so far hold only unique codes. After that it adds voucher
 * links for upper bills and recomputes per-log difference counts. All work is keyed by the batch
 * number in paramMap.
 */
public class FileHandleServiceImpl implements FileHandleService {
	private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

	/**
	 * Steps run in a fixed order. First the voucher-bill, voucher-receipt and bill-receipt links
	 * and the bill relations of this batch are filled. Next come upper-bill voucher links, then
	 * voucher and bill invoice links. After that, links in other batches are filled, and finally
	 * difference counts are recomputed. Any exception is logged and not rethrown, and steps after
	 * the failing one do not run.
	 */
	@Override
	public void updateRelation(Map<String, Object> paramMap) {
		try {
			// 更新凭证单据连接关系
			LOGGER.info("开始更新凭证单据关系,批次号：{}", paramMap.get("batchNumber"));
			// Candidate rows are this batch's voucher-bill links where either id is still 0; rows
			// already complete on both sides are skipped.
			QFilter qFilter = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and(new QFilter("eafc_voucherid", "=", 0L).or("eafc_billid", "=", 0L));
			List<Object> voucherBillIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bill", qFilter.toArray(),
					"id", -1);
			// Ids are processed 1000 per page. Each page loads its own rows and saves them before
			// the next page, so a failure leaves earlier pages saved.
			DataPagerExecHelper<Object> voucherBillDataHelper = new DataPagerExecHelper<Object>(voucherBillIds, 1000,
					new HashMap<>());
			voucherBillDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					// 1、凭证Id为空，根据凭证编码赋值；2、否则根据单据编码赋值单据Id
					DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
							"id,eafc_voucherid,eafc_billid,eafc_voucher_no,eafc_bill_no", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> voucherBillList = Lists.newArrayList();
					for (DynamicObject voucherBill : voucherBills) {
						// Only one side is filled per pass. A row missing both ids gets its
						// voucher id here, and its bill id stays 0 until a later pass sees the
						// voucher id already set.
						if (voucherBill.getInt("eafc_voucherid") == 0) {
							// Records with eafc_data_stauts "9" are excluded from every lookup by
							// unique id. The status is compared as the string "9".
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherBill.get("eafc_voucher_no"))
									.and("eafc_data_stauts", "!=", "9");
							DynamicObject voucher = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id",
									qFilter.toArray());
							if (voucher != null) {
								voucherBill.set("eafc_voucherid", voucher.get("id"));
								voucherBillList.add(voucherBill);
							}
						} else {
							// 同一单据编码可能对应多张单据
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherBill.get("eafc_bill_no"))
									.and("eafc_data_stauts", "!=", "9");

							DynamicObject[] bills =BusinessDataServiceHelper.load("eafc_bill", "id,eafc_arcorg", qFilter.toArray());

							// With no match the row is left unchanged and not saved, so it stays a
							// candidate for the next run.
							if (bills.length == 1){
								voucherBill.set("eafc_billid", bills[0].get("id"));
								voucherBillList.add(voucherBill);
							}else if(bills.length > 1){

								// When several bills share the code, the one whose eafc_arcorg id
								// equals arcOrgId wins, otherwise the first loaded. arcOrgId must
								// then be present and numeric, or the parse throws and the outer
								// catch ends all remaining steps.
								Optional<DynamicObject> first =Arrays.stream(bills).filter(bill->bill.getDynamicObject("eafc_arcorg").getLong("id")==Long.valueOf(paramMap.get("arcOrgId") + "")).findFirst();
								if(first.isPresent()){
									//说明有存在档案机构相同的,更新单据id
									voucherBill.set("eafc_billid",first.get().get("id"));

								}else{
									//否则默认取第一个
									voucherBill.set("eafc_billid",bills[0].get("id"));
								}
								voucherBillList.add(voucherBill);
							}

						}
					}
					// Save is skipped when no row on this page found a match.
					if (voucherBillList.size() > 0) {
						SaveServiceHelper.save(voucherBillList.toArray(new DynamicObject[0]));
					}
				}
			});
			// The logged number is the count of candidate rows, not of rows actually updated.
			LOGGER.info("结束更新凭证单据关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherBillIds.size());
			// 更新凭证银行回单关系
			LOGGER.info("开始更新凭证回单关系,批次号：{}", paramMap.get("batchNumber"));
			QFilter qFilter2 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and(new QFilter("eafc_voucherid", "=", 0L).or("eafc_bankreceiptid", "=", 0L));
			List<Object> voucherBankIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bank_receipt",
					qFilter2.toArray(), "id", -1);

			DataPagerExecHelper<Object> voucherBankDataHelper = new DataPagerExecHelper<Object>(voucherBankIds, 1000,
					new HashMap<>());
			voucherBankDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					// 1、凭证Id为空，根据凭证编码赋值；2、否则根据回单编码赋值回单Id
					DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
							"id,eafc_voucherid,eafc_bankreceiptid,eafc_voucher_no,eafc_bankreceiptno", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> voucherBankList = Lists.newArrayList();
					for (DynamicObject voucherBank : voucherBanks) {
						// Same rule as for voucher-bill links: the voucher id is filled first, and
						// the receipt id only once the voucher id is set.
						if (voucherBank.getInt("eafc_voucherid") == 0) {
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherBank.get("eafc_voucher_no"))
									.and("eafc_data_stauts", "!=", "9");
							DynamicObject voucher = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id",
									qFilter.toArray());
							if (voucher != null) {
								voucherBank.set("eafc_voucherid", voucher.get("id"));
								voucherBankList.add(voucherBank);
							}
						} else {
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherBank.get("eafc_bankreceiptno"))
									.and("eafc_data_stauts", "!=", "9");
							DynamicObject bank = BusinessDataServiceHelper.loadSingle("eafc_bank_receipt", "id",
									qFilter.toArray());
							if (bank != null) {
								voucherBank.set("eafc_bankreceiptid", bank.get("id"));
								voucherBankList.add(voucherBank);
							}
						}
					}
					if (voucherBankList.size() > 0) {
						SaveServiceHelper.save(voucherBankList.toArray(new DynamicObject[0]));
					}
				}
			});
			LOGGER.info("结束更新凭证回单关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherBankIds.size());
			// 更新单据回单关系
			LOGGER.info("开始更新单据回单关系,批次号：{}", paramMap.get("batchNumber"));
			QFilter qFilter9 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and(new QFilter("eafc_billid", "=", 0L).or("eafc_bankreceiptid", "=", 0L));
			List<Object> billBankIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_bank_receipt", qFilter9.toArray(),
					"id", -1);

			DataPagerExecHelper<Object> billBankDataHelper = new DataPagerExecHelper<Object>(billBankIds, 1000,
					new HashMap<>());
			billBankDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					// 1、单据Id为空，根据单据编码赋值；2、否则根据回单编码赋值回单Id
					DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
							"id,eafc_billid,eafc_bankreceiptid,eafc_bill_no,eafc_bankreceiptno", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> billBankList = Lists.newArrayList();
					for (DynamicObject billBank : billBanks) {
						// The bill id is filled first, and the receipt id only once the bill id is
						// set.
						if (billBank.getInt("eafc_billid") == 0) {
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", billBank.get("eafc_bill_no"))
									.and("eafc_data_stauts", "!=", "9");
							DynamicObject bill = BusinessDataServiceHelper.loadSingle("eafc_bill", "id",
									qFilter.toArray());
							if (bill != null) {
								billBank.set("eafc_billid", bill.get("id"));
								billBankList.add(billBank);
							}
						} else {
							QFilter qFilter = new QFilter("eafc_uniqueid", "=", billBank.get("eafc_bankreceiptno"))
									.and("eafc_data_stauts", "!=", "9");
							DynamicObject bank = BusinessDataServiceHelper.loadSingle("eafc_bank_receipt", "id",
									qFilter.toArray());
							if (bank != null) {
								billBank.set("eafc_bankreceiptid", bank.get("id"));
								billBankList.add(billBank);
							}
						}
					}
					if (billBankList.size() > 0) {
						SaveServiceHelper.save(billBankList.toArray(new DynamicObject[0]));
					}
				}
			});
			LOGGER.info("结束更新单据回单关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), billBankIds.size());

			// 更新单据上下游关系
			LOGGER.info("开始更新单据上下游关系,批次号：{}", paramMap.get("batchNumber"));
			// Only relations whose upper bill id is still 0 are candidates. The lower bill id is
			// not filled in this step.
			QFilter qFilter3 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and("eafc_upper_billid", "=", 0L);
			List<Object> upperBillIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_relation", qFilter3.toArray(),
					"id", -1);

			DataPagerExecHelper<Object> upperBillDataHelper = new DataPagerExecHelper<Object>(upperBillIds, 1000,
					new HashMap<>());
			upperBillDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					// 更新上游单据id
					DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
							"id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> billRelationList = Lists.newArrayList();
					for (DynamicObject billRelation : billRelations) {
						// Upper bills are looked up in eafc_base_bill, not eafc_bill as in the
						// other steps.
						QFilter qFilter = new QFilter("eafc_uniqueid", "=", billRelation.get("eafc_upper_uniqueid"))
								.and("eafc_data_stauts", "!=", "9");
						DynamicObject bill = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "id",
								qFilter.toArray());
						if (bill != null) {
							billRelation.set("eafc_upper_billid", bill.get("id"));
							billRelationList.add(billRelation);
						}
					}

					if (billRelationList.size() > 0) {
						SaveServiceHelper.save(billRelationList.toArray(new DynamicObject[0]));
					}
				}
			});

			LOGGER.info("结束更新单据上下游关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), upperBillIds.size());

			// 新增上游单据关联凭证关系
			LOGGER.info("开始更新上游单据关联凭证关系,批次号：{}", paramMap.get("batchNumber"));
			// 根据当前批次中新增的单据关系，查询出单据的上游单据
			QFilter qFilter5 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and("eafc_voucherid", "!=", 0L).and("eafc_billid", "!=", 0L);
			// This must run after the steps above, because it selects only links whose voucher and
			// bill ids are both already filled in this batch.
			List<Object> upperBillVoucherIds =QueryServiceHelper.queryPrimaryKeys("eafc_voucher_bill", qFilter5.toArray(), "id", -1);
			DataPagerExecHelper<Object> upperBillVoucherDataHelper = new DataPagerExecHelper<Object>(upperBillVoucherIds, 1000,
					new HashMap<>());
			upperBillVoucherDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					// 为每个上游单据新增一条凭证单据关系
					DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
							"id,eafc_voucherid,eafc_billid,eafc_voucher_no,eafc_bill_no", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> voucherBillList = Lists.newArrayList();
					for (DynamicObject voucherBill : voucherBills) {

						List<DynamicObject> upperBills = Lists.newArrayList();
						getUpperBills(voucherBill.getLong("eafc_billid"), upperBills);

						voucherBillList.addAll(upperBills.stream().map(upperBill -> {
							DynamicObject voucherBill1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
							voucherBill1.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
							voucherBill1.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
							// Each entry from getUpperBills must carry eafc_upper_billid and
							// eafc_upper_uniqueid. The relation step above fills eafc_upper_billid
							// for this batch.
							voucherBill1.set("eafc_billid", upperBill.get("eafc_upper_billid"));
							voucherBill1.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));

							// New rows are stamped with the current batch number, so the
							// difference counts below include them.
							voucherBill1.set("eafc_batchnum", paramMap.get("batchNumber"));

							return voucherBill1;
						}).collect(Collectors.toList()));
					}
					if (voucherBillList.size() > 0) {
						SaveServiceHelper.save(voucherBillList.toArray(new DynamicObject[0]));
					}
				}
			});

			LOGGER.info("结束更新上游单据关联凭证关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"),upperBillVoucherIds.size());

			// 更新凭证发票关系
			LOGGER.info("开始更新凭证发票关系,批次号：{}", paramMap.get("batchNumber"));
			// Only the voucher id is resolved here, from eafc_voucherno.
			QFilter qFilter6 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and("eafc_voucherid", "=", 0L);
			List<Object> voucherInvoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher_invoice",
					qFilter6.toArray(), "id", -1);
			DataPagerExecHelper<Object> voucherInvoiceDataHelper = new DataPagerExecHelper<Object>(voucherInvoiceIds, 1000,
					new HashMap<>());
			voucherInvoiceDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					DynamicObject[] voucherInvoices = BusinessDataServiceHelper.load("eafc_voucher_invoice",
							"id,eafc_voucherid,eafc_voucherno", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> voucherInvoiceList = Lists.newArrayList();
					for (DynamicObject voucherInvoice : voucherInvoices) {
						QFilter qFilter = new QFilter("eafc_uniqueid", "=", voucherInvoice.get("eafc_voucherno"))
								.and("eafc_data_stauts", "!=", "9");
						DynamicObject voucher = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id",
								qFilter.toArray());
						if (voucher != null) {
							voucherInvoice.set("eafc_voucherid", voucher.get("id"));
							voucherInvoiceList.add(voucherInvoice);
						}
					}
					if (voucherInvoiceList.size() > 0) {
						SaveServiceHelper.save(voucherInvoiceList.toArray(new DynamicObject[0]));
					}
				}
			});
			LOGGER.info("结束更新凭证发票关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), voucherInvoiceIds.size());

			// 更新单据发票关系
			LOGGER.info("开始更新单据发票关系,批次号：{}", paramMap.get("batchNumber"));
			// The bill id is resolved from eafc_textfield, which holds the bill's unique code.
			QFilter qFilter7 = new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))
					.and("eafc_billid", "=", 0L);
			List<Object> billInvoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_bill_invoice", qFilter7.toArray(),
					"id", -1);
			DataPagerExecHelper<Object> billInvoiceDataHelper = new DataPagerExecHelper<Object>(billInvoiceIds, 1000,
					new HashMap<>());
			billInvoiceDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
					DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice",
							"id,eafc_billid,eafc_textfield", new QFilter[] {
									new QFilter("id", "in", idList)});
					List<DynamicObject> billInvoiceList = Lists.newArrayList();
					for (DynamicObject billInvoice : billInvoices) {
						QFilter qFilter = new QFilter("eafc_uniqueid", "=", billInvoice.get("eafc_textfield"))
								.and("eafc_data_stauts", "!=", "9");
						DynamicObject bill = BusinessDataServiceHelper.loadSingle("eafc_bill", "id", qFilter.toArray());
						if (bill != null) {
							billInvoice.set("eafc_billid", bill.get("id"));
							billInvoiceList.add(billInvoice);
						}
					}
					if (billInvoiceList.size() > 0) {
						SaveServiceHelper.save(billInvoiceList.toArray(new DynamicObject[0]));
					}
				}
			});
			LOGGER.info("结束更新单据发票关系,批次号:{},更新个数:{}", paramMap.get("batchNumber"), billInvoiceIds.size());

			// 更新非本批次的关系
			LOGGER.info("开始更新非本批次关系,批次号：{}", paramMap.get("batchNumber"));
			// Base bills of this batch whose business number is PZ, DY or HD are used to fill
			// links from any batch that still hold 0 and point at their unique id.
			List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
					new QFilter[] {new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber")),
							new QFilter("eafc_business.number", "in", Arrays.asList("PZ", "DY", "HD"))},
					"id", -1);
			DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<Object>(fileIds, 1000,
					new HashMap<>());

			dataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idLists, Map<String, Object> params, int start, int end) {
					DynamicObjectCollection baseBills = QueryServiceHelper.query("eafc_base_bill",
							"id,eafc_uniqueid,eafc_business.eafc_businesstype", new QFilter[] {
									new QFilter("id", "in", idLists)});
					for (DynamicObject baseBill : baseBills) {
						// Type 1 fills the voucher side of voucher-bill and voucher-receipt links,
						// and type 3 fills both ends of bill relations and the bill side of its
						// links. Every other type fills the bank receipt side.
						if (baseBill.getInt("eafc_business.eafc_businesstype") == 1) {
							// 更新凭证单据关系
							DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
									EafcUtil.getAllFieldSql("eafc_voucher_bill"), new QFilter[] { new QFilter(
									"eafc_voucher_no", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_voucherid", "=", 0L) });
							// Matches are filtered by code only, not by batch, so links saved in
							// earlier batches are completed too.
							if (voucherBills.length > 0) {
								List<DynamicObject> relationList = Lists.newArrayList();
								for (DynamicObject voucherBill : voucherBills) {
									// The voucher id is set before the upper-bill rows are built,
									// because the new rows copy eafc_voucherid from this row and
									// would otherwise copy 0.
									voucherBill.set("eafc_voucherid", baseBill.get("id"));
									relationList.add(voucherBill);
									// 关联上游单据
									List<DynamicObject> upperBills = Lists.newArrayList();
									getUpperBills(voucherBill.getLong("eafc_billid"), upperBills);
									if (upperBills.size() > 0) {
										LOGGER.info("新增上游单据关联凭证关系,批次号：{},单据唯一ID:{},新增个数:{}",
												paramMap.get("batchNumber"), voucherBill.get("eafc_bill_no"),
												upperBills.size());
										relationList.addAll(upperBills.stream().map(upperBill -> {
											DynamicObject voucherBill1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
											voucherBill1.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
											voucherBill1.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
											voucherBill1.set("eafc_billid", upperBill.get("eafc_upper_billid"));
											voucherBill1.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));

											voucherBill1.set("eafc_batchnum", paramMap.get("batchNumber"));

											return voucherBill1;
										}).collect(Collectors.toList()));
									}

								}
								// Original rows and new upper-bill rows are saved in one call.
								SaveServiceHelper.save(relationList.toArray(new DynamicObject[0]));
							}
							// 更新凭证回单关系
							DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
									EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), new QFilter[] { new QFilter(
									"eafc_voucher_no", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_voucherid", "=", 0L) });
							if (voucherBanks.length > 0) {
								for (DynamicObject voucherBank : voucherBanks) {
									voucherBank.set("eafc_voucherid", baseBill.get("id"));
								}
								SaveServiceHelper.save(voucherBanks);
							}

						} else if (baseBill.getInt("eafc_business.eafc_businesstype") == 3) {
							// 更新单据上下游关系
							QFilter upFilter = new QFilter("eafc_upper_uniqueid", "=", baseBill.get("eafc_uniqueid"))
									.and("eafc_upper_billid", "=", 0L);
							DynamicObject[] upBillRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
									"id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
									upFilter.toArray());
							if (upBillRelations.length > 0) {
								for (DynamicObject billRelation : upBillRelations) {
									billRelation.set("eafc_upper_billid", baseBill.get("id"));
								}
								SaveServiceHelper.save(upBillRelations);
							}
							QFilter downFilter = new QFilter("eafc_uniqueid", "=", baseBill.get("eafc_uniqueid"))
									.and("eafc_billid", "=", 0L);
							DynamicObject[] downBillRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
									"id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid",
									downFilter.toArray());
							if (downBillRelations.length > 0) {
								for (DynamicObject billRelation : downBillRelations) {
									billRelation.set("eafc_billid", baseBill.get("id"));
								}
								SaveServiceHelper.save(downBillRelations);
							}
							// 更新凭证单据
							DynamicObject[] voucherBills = BusinessDataServiceHelper.load("eafc_voucher_bill",
									EafcUtil.getAllFieldSql("eafc_voucher_bill"), new QFilter[] { new QFilter(
									"eafc_bill_no", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_billid", "=", 0L) });
							if (voucherBills.length > 0) {

								List<DynamicObject> relationList = Lists.newArrayList();
								for (DynamicObject voucherBill : voucherBills) {
									// The bill id is set first so the saved link is complete. The
									// upper-bill lookup uses the base bill's own id, which is the
									// same value.
									voucherBill.set("eafc_billid", baseBill.get("id"));
									relationList.add(voucherBill);

									// 关联上游单据
									List<DynamicObject> upperBills = Lists.newArrayList();
									getUpperBills(baseBill.getLong("id"), upperBills);

									if (upperBills.size() > 0) {
										LOGGER.info("新增上游单据关联凭证关系,批次号：{},单据唯一ID:{},新增个数:{}",
												paramMap.get("batchNumber"), baseBill.get("eafc_uniqueid"),
												upperBills.size());
										relationList.addAll(upperBills.stream().map(upperBill -> {
											DynamicObject voucherBill1 = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
											voucherBill1.set("eafc_voucherid", voucherBill.get("eafc_voucherid"));
											voucherBill1.set("eafc_voucher_no", voucherBill.get("eafc_voucher_no"));
											voucherBill1.set("eafc_billid", upperBill.get("eafc_upper_billid"));
											voucherBill1.set("eafc_bill_no", upperBill.get("eafc_upper_uniqueid"));

											voucherBill1.set("eafc_batchnum", paramMap.get("batchNumber"));

											return voucherBill1;
										}).collect(Collectors.toList()));
									}

								}
								SaveServiceHelper.save(relationList.toArray(new DynamicObject[0]));
							}
							// 更新单据回单
							DynamicObject[] bankBills = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
									EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), new QFilter[] { new QFilter(
									"eafc_bill_no", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_billid", "=", 0L) });
							if (bankBills.length > 0) {
								for (DynamicObject bankBill : bankBills) {
									bankBill.set("eafc_billid", baseBill.get("id"));
								}
								SaveServiceHelper.save(bankBills);
							}
						} else {
							// 更新凭证回单关系
							DynamicObject[] voucherBanks = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
									EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt"), new QFilter[] { new QFilter(
									"eafc_bankreceiptno", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_bankreceiptid", "=", 0L) });
							if (voucherBanks.length > 0) {
								for (DynamicObject voucherBank : voucherBanks) {
									voucherBank.set("eafc_bankreceiptid", baseBill.get("id"));
								}
								SaveServiceHelper.save(voucherBanks);
							}
							// 更新单据回单关系
							DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
									EafcUtil.getAllFieldSql("eafc_bill_bank_receipt"), new QFilter[] { new QFilter(
									"eafc_bankreceiptno", "=", baseBill.get("eafc_uniqueid")),
									new QFilter("eafc_bankreceiptid", "=", 0L) });
							if (billBanks.length > 0) {
								for (DynamicObject billBank : billBanks) {
									billBank.set("eafc_bankreceiptid", baseBill.get("id"));
								}
								SaveServiceHelper.save(billBanks);
							}
						}
					}
				}
			});

			LOGGER.info("结束更新非本批次关系,批次号:{}", paramMap.get("batchNumber"));

			// 更新关联文件差异数
			LOGGER.info("开始更新关联文件差异数,批次号：{}", paramMap.get("batchNumber"));
			// Logs with a zero reference count are skipped, so their difference is never
			// recomputed.
			QFilter qFilter8 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
					.and("eafc_refbill_count", "!=", 0);
			List<Object> detailLogIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log",
					qFilter8.toArray(), "id", -1);
			DataPagerExecHelper<Object> detailLogDataHelper = new DataPagerExecHelper<Object>(detailLogIds, 1000,
					new HashMap<>());
			detailLogDataHelper.execProvidePager(new IDataPagerExec<Object>() {
				@Override
				public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {

					DynamicObject[] detailLogs = BusinessDataServiceHelper.load("eafc_archive_detail_log",
							EafcUtil.getAllFieldSql("eafc_archive_detail_log"), new QFilter[] {
									new QFilter("id", "in", idList)});

					for (DynamicObject detailLog : detailLogs) {
						// Logs whose business type is not 1, 3 or 13 are left unchanged but are
						// still saved below.
						DynamicObject businessType = detailLog.getDynamicObject("eafc_business");
						// Which id eafc_billid holds depends on the business type: for type 1 it
						// is matched against voucher ids, for 3 against bill ids, for 13 against
						// bank receipt ids.
						if (businessType.getInt("eafc_businesstype") == 1) {
							// 差异数:关联文件数-(凭证单据关联关系个数+凭证回单关联关系个数)
							int voucherBillCount = ORM.create()
									.queryDataSet(this.getClass().getName(), "eafc_voucher_bill", "id", new QFilter[] {
											new QFilter("eafc_voucherid", "=", detailLog.get("eafc_billid")),
											new QFilter("eafc_billid", "!=", 0L),
											new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
									.count("id", false);
							// Only links of this batch with the other side filled count as
							// resolved.
							int voucherBankCount = ORM.create().queryDataSet(this.getClass().getName(),
									"eafc_voucher_bank_receipt", "id", new QFilter[] {
											new QFilter("eafc_voucherid", "=", detailLog.get("eafc_billid")),
											new QFilter("eafc_bankreceiptid", "!=", 0L),
											new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
									.count("id", false);

							// Floored at 0 so extra links never give a negative difference. For
							// example, a count of 5 with 2 voucher-bill and 1 voucher-receipt
							// links gives 2; a count of 5 with 4 and 2 links gives 0, not -1.
							detailLog.set("eafc_refbill_differ",
									Math.max(
											detailLog.getInt("eafc_refbill_count") - (voucherBillCount
													+ voucherBankCount),
											0));

							if (detailLog.getInt("eafc_refbill_differ") != 0) {
								// 描述
								StringBuilder desc = new StringBuilder(
										StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
								// Links of this batch still holding 0 on the other side are listed
								// as failed by their code.
								DynamicObjectCollection voucherBillColl = QueryServiceHelper.query(
										"eafc_voucher_bill", "eafc_bill_no", new QFilter[] {
												new QFilter("eafc_voucherid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_billid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject voucherBill : voucherBillColl) {
									desc.append("关联单据" + voucherBill.getString("eafc_bill_no") + "失败;");
								}

								DynamicObjectCollection voucherBankColl = QueryServiceHelper.query(
										"eafc_voucher_bank_receipt", "eafc_bankreceiptno", new QFilter[] {
												new QFilter("eafc_voucherid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_bankreceiptid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject voucherBank : voucherBankColl) {
									desc.append("关联回单" + voucherBank.getString("eafc_bankreceiptno") + "失败;");
								}

								// fpy_desc keeps at most 100 characters plus "...". A
								// 130-character text becomes its first 100 characters followed by
								// "...", 103 characters in all. fpy_desc_tag keeps the untruncated
								// text.
								detailLog.set("fpy_desc",
										desc.toString().length() <= 100 ? desc.toString()
												: desc.toString().substring(0, 100) + "...");
								detailLog.set("fpy_desc_tag", desc.toString());
							}

						} else if (businessType.getInt("eafc_businesstype") == 3) {
							// 差异数:关联文件数-(凭证单据关联关系个数+单据回单关联关系个数)
							int voucherBillCount = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bill", "id",
                                    new QFilter[] { new QFilter("eafc_billid", "=", detailLog.get("eafc_billid")),
                                            new QFilter("eafc_voucherid", "!=", 0L),
                                            new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
                                    .count("id", false);
							int billBankCount = ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill_bank_receipt", "id",
                                    new QFilter[] { new QFilter("eafc_billid", "=", detailLog.get("eafc_billid")),
                                            new QFilter("eafc_bankreceiptid", "!=", 0L),
                                            new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
                                    .count("id", false);
							detailLog.set("eafc_refbill_differ",
									Math.max(detailLog.getInt("eafc_refbill_count")
											- (voucherBillCount + billBankCount), 0));
							if (detailLog.getInt("eafc_refbill_differ") != 0) {
								// 描述
								StringBuilder desc = new StringBuilder(
										StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
								DynamicObjectCollection voucherBillColl = QueryServiceHelper.query(
										"eafc_voucher_bill", "eafc_voucher_no", new QFilter[] {
												new QFilter("eafc_billid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_voucherid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject voucherBill : voucherBillColl) {
									desc.append("关联凭证" + voucherBill.getString("eafc_voucher_no") + "失败;");
								}

								DynamicObjectCollection billBankColl = QueryServiceHelper.query(
										"eafc_bill_bank_receipt", "eafc_bankreceiptno", new QFilter[] {
												new QFilter("eafc_billid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_bankreceiptid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject billBank : billBankColl) {
									desc.append("关联回单" + billBank.getString("eafc_bankreceiptno") + "失败;");
								}
								detailLog.set("fpy_desc",
										desc.toString().length() <= 100 ? desc.toString()
												: desc.toString().substring(0, 100) + "...");
								detailLog.set("fpy_desc_tag", desc.toString());
							}
						}else if(businessType.getInt("eafc_businesstype") ==13){
							// 差异数:关联文件数-(凭证回单关联关系个数+单据回单关联关系个数)
							int voucherBankCount = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bank_receipt", "id",
                                    new QFilter[] { new QFilter("eafc_bankreceiptid", "=", detailLog.get("eafc_billid")),
                                            new QFilter("eafc_voucherid", "!=", 0L),
                                            new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
                                    .count("id", false);
							int billBankCount = ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill_bank_receipt", "id",
                                    new QFilter[] { new QFilter("eafc_bankreceiptid", "=", detailLog.get("eafc_billid")),
                                            new QFilter("eafc_billid", "!=", 0L),
                                            new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))})
                                    .count("id", false);
							detailLog.set("eafc_refbill_differ",
									Math.max(detailLog.getInt("eafc_refbill_count")
											- (voucherBankCount + billBankCount), 0));
							if (detailLog.getInt("eafc_refbill_differ") != 0) {
								// 描述
								StringBuilder desc = new StringBuilder(
										StringUtil.defaultString(detailLog.getString("fpy_desc_tag")));
								DynamicObjectCollection voucherBankColl = QueryServiceHelper.query(
										"eafc_voucher_bank_receipt", "eafc_voucher_no", new QFilter[] {
												new QFilter("eafc_bankreceiptid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_voucherid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject voucherBank : voucherBankColl) {
									desc.append("关联凭证" + voucherBank.getString("eafc_voucher_no") + "失败;");
								}

								DynamicObjectCollection billBankColl = QueryServiceHelper.query(
										"eafc_bill_bank_receipt", "eafc_bill_no", new QFilter[] {
												new QFilter("eafc_bankreceiptid", "=", detailLog.get("eafc_billid")),
												new QFilter("eafc_billid", "=", 0L),
												new QFilter("eafc_batchnum", "=", paramMap.get("batchNumber"))});
								for (DynamicObject billBank : billBankColl) {
									desc.append("关联单据" + billBank.getString("eafc_bill_no") + "失败;");
								}
								detailLog.set("fpy_desc",
										desc.toString().length() <= 100 ? desc.toString()
												: desc.toString().substring(0, 100) + "...");
								detailLog.set("fpy_desc_tag", desc.toString());
							}

						}

					}
					// Every loaded log on the page is saved, including those whose values did not
					// change.
					if (detailLogs.length > 0) {
						SaveServiceHelper.save(detailLogs);
					}
				}
			});
			LOGGER.info("结束更新关联文件差异数,批次号:{},更新个数:{}", paramMap.get("batchNumber"), detailLogIds.size());
		} catch (Exception e) {
			// The error is only logged, so callers are not told that the update stopped partway.
			LOGGER.error("更新关系失败,批次号:" + paramMap.get("batchNumber"), e);
		}
	}

}
