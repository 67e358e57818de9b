/*
 * Turns a collected file tree into archive voucher records. arcPackageSaveData reads the entity
 * node's cover and file catalogs, the volume, organisations, book type, business type and
 * accounting period. For each voucher it builds a small tree with a "cover" branch and an "attach"
 * branch and passes it in a parameter map to saveMainData. saveMainData finds an existing voucher
 * for the same number, type, archive org, book type and month, or creates a new one. It then
 * overwrites its fields and hands the file tree to the inherited insertAppend. The remaining
 * overrides do nothing or return zero.
 */
package kd.eafc.collect.service.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.model.archive.ArcVoucher;
import kd.eafc.collect.service.AbstractArcBusinessService;
import kd.eafc.collect.util.ConvertFieldUtil;
import kd.eafc.collect.util.DataUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 归档服务
 */
public class ArcVoucherServiceImpl extends AbstractArcBusinessService {
	private final static Log logger = LogFactory.getLog(ArcVoucherServiceImpl.class);
	/**
	 * Entity key taken from the ArcVoucher model; saveMainData uses it both to look up existing
	 * vouchers and to create new ones.
	 */
	private static final String ENTITY_NAME = ConvertFieldUtil.getDataEntity(ArcVoucher.class);

	/**
	 * Builds one voucher per generated number (types 1 and 3) or one per file-catalog child (type
	 * 2), and returns the objects from saveMainData in that order. Any other collectType returns
	 * an empty list. Every entry shares the same queryTree, period, volume and business type, so
	 * these are resolved once before the branches.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public List<DynamicObject> arcPackageSaveData(DynamicObject billObj, DynamicObject archiveEnt, TreeNode entNode
			, Integer collectType) {
		CustomArcMetaGenImpl metaGen = new CustomArcMetaGenImpl();
		// 接口返回参数
		List<DynamicObject> voucherSaveObjs = new ArrayList<>();
		// 获取参与打包数据
		Set<Long> treeAllFileIds = DataUtil.getNodeAllFileIds(entNode);
		// 目录树数据
		DynamicObjectCollection queryTree = QueryServiceHelper.query("eafc_collect_tree", EafcUtil.getAllFieldSql
				("eafc_collect_tree"), new QFilter("id", "in", treeAllFileIds).toArray());
		// 封面数据
		TreeNode coverNode = entNode.getChildren().stream().filter(node -> "cover_catalog".equals(node.getType())).findFirst().get();
		// Optional.get() throws if the entity node has no "cover_catalog" child, and get(0) throws
		// if that catalog is empty. Only the first cover file is used.
		TreeNode coverFileNode = coverNode.getChildren().get(0);

		TreeNode fileNode = entNode.getChildren().stream().filter(node -> "file_catalog".equals(node.getType())).findFirst().get();
		// In type 1 these children all hang under one attach branch; in type 2 each child becomes
		// its own voucher.
		List<TreeNode> fileChildrens = fileNode.getChildren();

		// 卷ID
		Long volumeId = Long.parseLong(archiveEnt.getString("eafc_case_number"));
		// 卷号
		DynamicObject volumeDyObj = QueryServiceHelper.queryOne("eafc_volume", "eafc_eafc_volume", new QFilter("id", "=", volumeId).toArray());
		// 公司
		DynamicObject org = billObj.getDynamicObject("eafc_org");
		// 单据归档机构
		DynamicObject arcOrg = billObj.getDynamicObject("eafc_arcorg");
		// 账簿
		DynamicObject bookType = billObj.getDynamicObject("eafc_book_type");
		// 基础资料
		DynamicObject businessType = billObj.getDynamicObject("eafc_business_type");
		// 取会计主体数据年份
		Date accountYear = archiveEnt.getDate("eafc_account_year");
		String year = DateUtils.formatDate(accountYear, "yyyy");
		// 基础资料按ID查询
		businessType = QueryUtil.getDynamicObjectOrId(businessType.getDataEntityType().getName(), businessType.getPkValue());
		// 取会计主体的月份数据
		String month = StringUtils.isNotBlank(archiveEnt.getString("eafc_account_month")) ?
				archiveEnt.getString("eafc_account_month") : "";
		// 期间
		Calendar periodCal = Calendar.getInstance();
		// The period is the first day of the account month, at midnight, in the year of
		// eafc_account_year. Calendar months are zero-based, so a month of "3" sets MONTH to 2. A
		// blank month becomes "" and parseInt then throws NumberFormatException, so the period
		// always needs a month.
		periodCal.setTime(accountYear);
		periodCal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
		periodCal.set(Calendar.DAY_OF_MONTH, 1);
		periodCal.set(Calendar.HOUR_OF_DAY, 0);
		periodCal.set(Calendar.MINUTE, 0);
		periodCal.set(Calendar.SECOND, 0);
		periodCal.set(Calendar.MILLISECOND, 0);
		// Comparing the Integer with an int literal unboxes it, so a null collectType throws
		// NullPointerException here.
		if (collectType == 1) {
			// 将数数据组成一个凭证document（所有凭证在一个document）
			TreeNode infileNode = new TreeNode("0", ID.genLongId() + "", "");
			TreeNode mainFileNode = new TreeNode(infileNode.getId(), ID.genLongId() + "", "");
			mainFileNode.setType("cover");
			TreeNode attachFileNode = new TreeNode(infileNode.getId(), ID.genLongId() + "", "");
			attachFileNode.setType("attach");
			attachFileNode.setChildren(fileChildrens);
			infileNode.addChild(mainFileNode);
			infileNode.addChild(attachFileNode);
			mainFileNode.addChild(coverFileNode);
			// 凭证号范围
			String noEnd = archiveEnt.getString("eafc_voucher_no_end");
			String noStart = archiveEnt.getString("eafc_voucher_no_start");
			// One voucher is produced for each number in the range from noStart to noEnd, as
			// returned by generatorNumber.
			List<String> generatorList = EafcUtil.generatorNumber(noStart, noEnd);
			for (int index = 0; index < generatorList.size(); index++) {
				String voucherNum = generatorList.get(index);
				Map<String, Object> paramMap = new HashMap<>();
				// 业务单据类型
				String billtype = archiveEnt.getString("eafc_voucher_word");
				// For example, month "03", voucher word "V" and number "12" give "<year>-03_V_12".
				String billcode = year + "-" + month + "_" + billtype + "_" + voucherNum;
				paramMap.put("orgId", org.getPkValue());
				// 这个需要归档机构
				paramMap.put("arcorg", arcOrg.getPkValue());
				paramMap.put("bookTypeId", bookType.getPkValue());
				paramMap.put("businessType", businessType);
				paramMap.put("billtype", billtype);
				paramMap.put("period", periodCal.getTime());
				// A fresh UUID for each voucher; saveMainData writes it to eafc_uniqueid only when
				// it creates a new record.
				paramMap.put("billid", UUID.randomUUID().toString());
				paramMap.put("billcode", billcode);
				paramMap.put("volumeRelationId", volumeId);
				paramMap.put("volumeNo", volumeDyObj.getString("eafc_eafc_volume"));
				paramMap.put("voucher_no", voucherNum);
				// 目录树数据
				paramMap.put("queryTree", queryTree);
				paramMap.put("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
				paramMap.put("file-list", infileNode);
				DynamicObject dynamicObject = this.saveMainData(billObj, paramMap, metaGen);
				voucherSaveObjs.add(dynamicObject);
			}
		} else if (collectType == 2) {
			// 凭证号范围
			String noEnd = archiveEnt.getString("eafc_voucher_no_end");
			String noStart = archiveEnt.getString("eafc_voucher_no_start");
			List<String> generatorList = EafcUtil.generatorNumber(noStart, noEnd);
			// index moves in step with i, so the i-th file child is paired with the i-th generated
			// number. Fewer numbers than children throws IndexOutOfBoundsException, and extra
			// numbers are ignored.
			Integer index = 0;
			for (int i = 0; i < fileChildrens.size(); i++) {
				String voucherNum = generatorList.get(index);
				TreeNode voucherNode = fileChildrens.get(i);
				TreeNode infileNode = new TreeNode("0", ID.genLongId() + "", "");
				TreeNode mainFileNode = new TreeNode(infileNode.getId(), ID.genLongId() + "", "");
				mainFileNode.setType("cover");

				// A copy of the voucher node keeps its id, text, data and type and sits under the
				// cover branch, while the node's own children go under attach.
				TreeNode mainFileChildNode = new TreeNode(mainFileNode.getId(), voucherNode.getId() + "", voucherNode.getText());
				mainFileChildNode.setData(voucherNode.getData());
				mainFileChildNode.setType(voucherNode.getType());
				mainFileNode.addChild(mainFileChildNode);

				TreeNode attachFileNode = new TreeNode(infileNode.getId(), ID.genLongId() + "", "");
				attachFileNode.setType("attach");
				attachFileNode.setChildren(voucherNode.getChildren());
				infileNode.addChild(mainFileNode);
				infileNode.addChild(attachFileNode);
				Map<String, Object> paramMap = new HashMap<>();
				// 业务单据类型
				String billtype = archiveEnt.getString("eafc_voucher_word");
				String billcode = year + "-" + month + "_" + billtype + "_" + voucherNum;
				// Only this branch sets voucherTreeId. saveMainData uses it to find the node's row
				// in queryTree and copy the staff fields.
				paramMap.put("voucherTreeId", voucherNode.getId());
				paramMap.put("orgId", org.getPkValue());
				// 这个需要归档机构
				paramMap.put("arcorg", arcOrg.getPkValue());
				paramMap.put("bookTypeId", bookType.getPkValue());
				paramMap.put("businessType", businessType);
				paramMap.put("billtype", billtype);
				paramMap.put("period", periodCal.getTime());
				paramMap.put("billid", UUID.randomUUID().toString());
				paramMap.put("billcode", billcode);
				paramMap.put("volumeRelationId", volumeId);
				paramMap.put("volumeNo", volumeDyObj.getString("eafc_eafc_volume"));
				paramMap.put("voucher_no", voucherNum);
				// 目录树数据
				paramMap.put("queryTree", queryTree);
				paramMap.put("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
				paramMap.put("file-list", infileNode);
				DynamicObject dynamicObject = this.saveMainData(billObj, paramMap, metaGen);
				voucherSaveObjs.add(dynamicObject);
				index++;
			}
		} else if (collectType == 3) {
			// 将数数据组成一个凭证document（所有凭证在一个document）
			TreeNode infileNode = new TreeNode("0", ID.genLongId() + "", "");
			TreeNode mainFileNode = new TreeNode(infileNode.getId(), ID.genLongId() + "", "");
			mainFileNode.setType("cover");
			TreeNode attachFileNode = new TreeNode(infileNode.getId(), ID.genLongId() + "", "");
			attachFileNode.setType("attach");
			infileNode.addChild(mainFileNode);
			infileNode.addChild(attachFileNode);
			mainFileNode.addChild(coverFileNode);
			// 凭证号范围
			String noEnd = archiveEnt.getString("eafc_voucher_no_end");
			String noStart = archiveEnt.getString("eafc_voucher_no_start");
			List<String> generatorList = EafcUtil.generatorNumber(noStart, noEnd);
			for (int index = 0; index < generatorList.size(); index++) {
				String voucherNum = generatorList.get(index);
				Map<String, Object> paramMap = new HashMap<>();
				// 业务单据类型
				String billtype = archiveEnt.getString("eafc_voucher_word");
				String billcode = year + "-" + month + "_" + billtype + "_" + voucherNum;
				paramMap.put("orgId", org.getPkValue());
				// 这个需要归档机构
				paramMap.put("arcorg", arcOrg.getPkValue());
				paramMap.put("bookTypeId", bookType.getPkValue());
				paramMap.put("businessType", businessType);
				paramMap.put("billtype", billtype);
				paramMap.put("period", periodCal.getTime());
				paramMap.put("billid", UUID.randomUUID().toString());
				paramMap.put("billcode", billcode);
				paramMap.put("volumeRelationId", volumeId);
				paramMap.put("volumeNo", volumeDyObj.getString("eafc_eafc_volume"));
				paramMap.put("voucher_no", voucherNum);
				// 目录树数据
				paramMap.put("queryTree", queryTree);
				paramMap.put("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
				paramMap.put("file-list", infileNode);
				DynamicObject dynamicObject = this.saveMainData(billObj, paramMap, metaGen);
				voucherSaveObjs.add(dynamicObject);
			}
		}
		return voucherSaveObjs;
	}

	/**
	 * Returns the voucher for the given number, whether loaded or newly created, with its fields
	 * refreshed from paramMap. Records are matched on voucher number, voucher type, archive org,
	 * book type, and a period in the same month as the given period.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public DynamicObject saveMainData(DynamicObject arcApp, Map<String, Object> paramMap, ICustomArcMetaGen metaGen) {
		StringBuilder logString = new StringBuilder();
		Date period = (Date) paramMap.get("period");
		DynamicObjectCollection queryTree = (DynamicObjectCollection) paramMap.get("queryTree");
		// 月份开始和结束
		Date[] dateMonthStartAndEnd = VolumeUtil.getDateMonthStartAndEnd(period);
		DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
		// The string concatenation turns both values into text, so type "V" and number "12" give
		// "V12". A null value would appear as "null".
		String fileCode = paramMap.get("billtype") + "" + paramMap.get("voucher_no");
		QFilter qFilter = new QFilter("eafc_vouchernum", "=", paramMap.get("voucher_no"))
				.and("eafc_voucher_type", "=", paramMap.get("billtype"))
				.and("eafc_arcorg", "=", paramMap.get("arcorg"))
				.and("eafc_book_type", "=", paramMap.get("bookTypeId"))
				.and("eafc_period", ">=", dateMonthStartAndEnd[0])
				.and("eafc_period", "<=", dateMonthStartAndEnd[1]);
		// Only the id is fetched for the match; the full object is then loaded by that id so all
		// its fields can be edited.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
		if (dynamicObject != null) {
			dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
		} else {
			// Status, unique id, create time and storage form are set only on creation; an
			// existing record keeps its own values.
			dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
			dynamicObject.set("eafc_data_stauts", paramMap.get("eafc_data_stauts"));
			dynamicObject.set("eafc_uniqueid", paramMap.get("billid"));
			dynamicObject.set("createtime", new Date());
			dynamicObject.set("eafc_entity_status", arcApp.getString("eafc_store_form"));
		}
		// Everything from here is overwritten on both new and existing records.
		dynamicObject.set("modifytime", new Date());
		dynamicObject.set("eafc_period", period);
		dynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(period));
		dynamicObject.set("org", QueryUtil.getDynamicObjectOrId("bos_org", paramMap.get("orgId")));
		dynamicObject.set("eafc_arcorg", QueryUtil.getDynamicObjectOrId("eafc_arc_org",
				paramMap.get("arcorg")));
		dynamicObject.set("billstatus", EafcBaseBillConstant.Billstatus.VAR_A.getValue());
		dynamicObject.set("eafc_book_type", QueryUtil.getDynamicObjectOrId("eafc_book_type",
				paramMap.get("bookTypeId")));
		dynamicObject.set("eafc_voucher_type", paramMap.get("billtype"));
		dynamicObject.set("eafc_vouchernum", paramMap.get("voucher_no"));
		dynamicObject.set("eafc_source_system", "手工");
		dynamicObject.set("eafc_basedatafield", businessType.get("eafc_category"));
		dynamicObject.set("eafc_business", businessType);
		dynamicObject.set("eafc_file_way", "2");
		dynamicObject.set("eafc_file_code", fileCode);
		dynamicObject.set("eafc_volume", paramMap.get("volumeNo"));
		dynamicObject.set("eafc_volume_relationid", paramMap.get("volumeRelationId"));
		// 如果归档到了卷上，则需要设置为组件状态
		if (dynamicObject.getLong("eafc_volume_relationid") != 0) {
			dynamicObject.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
		}
		dynamicObject.set("eafc_file_status", "3");
		// Falls back to "1" when the bill's store form is empty.
		if (StringUtils.isEmpty(dynamicObject.getString("eafc_entity_status"))) {
			dynamicObject.set("eafc_entity_status", "1");
		}
		if (paramMap.get("voucherTreeId") != null) {
			// Only type 2 supplies voucherTreeId. The tree row whose id string equals it supplies
			// the staff names; if no row matches, those fields keep their previous values.
			Optional<DynamicObject> queryOpt = queryTree.stream().filter(item -> item.getString("id").equals(paramMap.get("voucherTreeId"))).findFirst();
			if (queryOpt.isPresent()) {
				DynamicObject treeInfo = queryOpt.get();
				dynamicObject.set("eafc_accounter", treeInfo.getString("eafc_bill_poster"));
				dynamicObject.set("eafc_posting", treeInfo.getString("eafc_bill_bookkeeper"));
				dynamicObject.set("eafc_auditing", treeInfo.getString("eafc_bill_auditor"));
				dynamicObject.set("eafc_review", treeInfo.getString("eafc_bill_reviewer"));
				dynamicObject.set("eafc_creater", treeInfo.getString("eafc_bill_creater"));
			}
		}
		if (paramMap.get("file-list") != null) {
			// Passes the built file tree in paramMap to the inherited insertAppend, together with
			// this record and the log builder.
			this.insertAppend(paramMap, dynamicObject, logString);
		}
		return dynamicObject;
	}

	/**
	 * Left empty: no archive number is updated for vouchers.
	 */
	@Override
	public void updateArchiveNum(DynamicObject billDy) {
	}

	/**
	 * Left empty: check status is not changed for vouchers.
	 */
	@Override
	public void updateCheckStatus(DynamicObject dynamicObject) {
	}

	/**
	 * Always reports zero, whatever record is passed.
	 */
	@Override
	public int getInoiveRloationCout(DynamicObject dynamicObject) {
		return 0;
	}
}
