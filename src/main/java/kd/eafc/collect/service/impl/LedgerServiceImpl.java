/*
 * Takes one parsed general-ledger record from an archive XML and, depending on the header's
 * rearchflag, marks an existing ledger as deleted, creates a new ledger, or replaces an existing
 * one. The inputs are xmlDataMap (the document values, which are also enriched here and passed on
 * to later steps) and paramMap (the resolved organisation, book type, business type and field
 * mapping). A save goes through field mapping, then rebuilding the entry rows, then attachments,
 * then the platform save, then print template and upstream bookkeeping. Each outcome message is
 * collected in one StringBuilder and written by saveDetailLog in the finally block, even on early
 * returns and exceptions. The two update methods write only the listed fields onto a ledger row by
 * its id.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

public class LedgerServiceImpl extends AbstractBusinessService {
	private final static Log LOGGER = LogFactory.getLog(LedgerServiceImpl.class);
	/**
	 * 总账主单名称
	 */
	private final static String ENTITY_NAME = "eafc_ledger";
	/**
	 *总账分录单名称
	 */
	private final static String ENTRY_ENTITY_NAME = "eafc_eafc_entryentity";
	/**
	 *总账附件
	 */
	private final static String ENTRY_FILE_NAME = "eafc_entryfile";

	@Override
	public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, final XmlHeaderDTO xmlHeaderDTO) {
		// Compared case-insensitively: "delete" runs only the first block, "addnew" only the save
		// path, and "update" runs both in turn. Any other value returns at the second check with
		// nothing changed except the detail log.
		String rearchflag = xmlHeaderDTO.getRearchflag();
		StringBuilder logString = new StringBuilder();
		try {
			if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
				// Only rows in data status 1, 2 or 3 can be deleted or replaced. A row in any
				// other status lands in the "does not exist or already archived" branch.
				QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid")).and("eafc_arcorg",
						"=", paramMap.get("arcOrgId")).and("eafc_book_type", "=", paramMap.get("bookType"))
						.and(getPeriodFilter(xmlDataMap.get("period").toString()))
						.and("eafc_data_stauts", "in",
								Arrays.asList("1", "2", "3"));
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
						EafcUtil.getAllFieldSql(ENTITY_NAME), qFilter.toArray());
				if (null != dynamicObject) {
					// Copies the old file code and sign into xmlDataMap so the detail log and any
					// later steps can see the record being removed.
					xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
					xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));

					DynamicObject business =dynamicObject.getDynamicObject("eafc_business");
					xmlDataMap.put("business", business.get("id"));
					// 标记数据状态为已删除
					Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
					// Status 9 together with cleared attachment and entry collections means the
					// save below removes those child rows as well.
					dynamicObject.set("eafc_data_stauts", "9");
					DynamicObjectCollection ents = dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME);
					ents.clear();
					DynamicObjectCollection entements = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME);
					entements.clear();
					// 更新总账
					OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[] { dynamicObject },
							OperateOption.create());
					// If the save fails, the linked volume is left untouched and the error text
					// goes to the detail log.
					if (!result.isSuccess()) {
						logString.append(String.format("删除总账失败:%s;", getErrorInfo(result)));
					} else {
						//更新总账的时候更新关联的卷内
						if (volumeId != 0) {
							// The linked volume is reloaded and saved through its own save
							// operation, so any volume-level save logic runs after the ledger
							// change.
							DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId,
									"eafc_volume");
							result = SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[] { volume },
									OperateOption.create());
						}
					}
				} else {
					logString.append("数据不存在或已归档;");
				}
			}
			if (!"addnew".equalsIgnoreCase(rearchflag) && !"update".equalsIgnoreCase(rearchflag)) {
				return;
			}
			// 校验重复归档
			boolean repeat = checkRepeat(xmlDataMap, paramMap);
			DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
			xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
			xmlDataMap.put("business", businessType.get("id"));
			// This lookup has no status filter, so in the update path it can find the row just
			// marked 9 above. That row is then reloaded and overwritten instead of a new one being
			// created.
			QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid")).and("eafc_arcorg",
					"=", paramMap.get("arcOrgId")).and("eafc_book_type", "=", paramMap.get("bookType"))
					.and(getPeriodFilter(xmlDataMap.get("period").toString()));
			// Only the id is queried here. The full object, with its entry collections, is loaded
			// on the next line only when a match exists.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
			if (dynamicObject != null) {
				// 根据单据编号，机构,帐套更新记录
				dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
				// A duplicate or an already archived (status VAR_5) ledger ends the call with the
				// stored file code and sign returned through xmlDataMap. Nothing is saved.
				if (repeat) {
					xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
					xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
					logString.append("数据重复归档;");
					return;
				} else if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
					xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
					xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
					logString.append("数据已归档;");
					return;
				}
			} else {
				// 不存在创建新的记录
				dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
			}
			// Both timestamps are reset to now, even when an existing row is being overwritten.
			dynamicObject.set("createtime", new Date());
			dynamicObject.set("modifytime", new Date());
			String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
			// The key combines tenant id, archive date formatted as yyyyMMdd, and the business
			// type's category code, so each tenant/day/category has its own counter.
			String idxKey = String.format("serialNo:%s:%s:%s",
					RequestContext.get().getTenantId(), archiveTimeStr,
					businessType.get("eafc_fcategory_code"));
			// 生成档号序列号
			UUID.getSerialNo(idxKey, 4, 1);
			// The business type's storage period is the default. A matching category rule found
			// below replaces it and also supplies the encryption type.
			xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
			xmlDataMap.put("fileWay", 2);
			xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
			xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
			// 设置币别
			this.setCurrency(xmlDataMap);
			
			// 设置归档规则：加密方式存储期限
			DynamicObject categoryDyObj = getCategoryDyObj(
					Long.parseLong(paramMap.get("orgId").toString()),
					Long.parseLong(paramMap.get("bookType").toString()),
					Long.parseLong(businessType.get("id").toString()));
			if (null != categoryDyObj) {
				xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
				xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
			}
			// The category lookup above has already used the raw ids from paramMap. Here the
			// xmlDataMap ids are replaced with loaded org and book-type objects, so field mapping
			// stores references, not plain ids.
			xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
			xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
			// 设置字段映射值
			this.setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));
			// 设置总账分录值
			if(StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))){
				LOGGER.info("新增总账分录开始.... billid ={}", xmlDataMap.get("billid"));
				List<JSONObject> ledgeEntryList =getJelineList(xmlDataMap);
				DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME);
				// Existing entry rows are dropped and rebuilt from jeline-list, so an update fully
				// replaces the entries.
				objectCollection.clear();
				DynamicObjectType objectType = objectCollection.getDynamicObjectType();
				for (JSONObject ledgeEntry : ledgeEntryList) {
					DynamicObject entryDynamicObject = new DynamicObject(objectType);
					entryDynamicObject.set("eafc_subjcode", ledgeEntry.get("subjno"));
					entryDynamicObject.set("eafc_subjname", ledgeEntry.get("subj"));
					entryDynamicObject.set("eafc_abstract", ledgeEntry.get("desc"));
					entryDynamicObject.set("eafc_tradetype", ledgeEntry.get("tradetype"));
					// A missing or empty dr, cr or amount is passed to strToDouble as an empty
					// string, not as null.
					entryDynamicObject.set("eafc_debit", strToDouble(StringUtil.isNotEmpty(ledgeEntry.get("dr")) ? ledgeEntry.getString("dr") :""));
					entryDynamicObject.set("eafc_credit", strToDouble(StringUtil.isNotEmpty(ledgeEntry.get("cr")) ? ledgeEntry.getString("cr") :""));
					entryDynamicObject.set("eafc_amount", strToDouble(StringUtil.isNotEmpty(ledgeEntry.get("amount")) ? ledgeEntry.getString("amount") :""));
					objectCollection.add(entryDynamicObject);
				}
				LOGGER.info("新增总账分录完毕....");
			}

			// 插入附件
			if (!isPrintTpl(xmlHeaderDTO)) {
				// 如果上传xml没有提供文件下载地址/路径/文件名，就显示没有附件
				if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
					insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
				} else {
					logString.append("来源系统未提供文件下载地址/路径/文件名，主文件缺失;");
				}
			}

			OperateOption operateOption = OperateOption.create();
			// The operation variable marks this save as an archiving call for the save operation's
			// handlers.
			operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
			OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[] { dynamicObject },
					operateOption);
			if (result.isSuccess()) {
				// The primary key from the save result is written back to the object and to
				// baseBillId, because later steps read it from there.
				xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
				LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
				dynamicObject.set("id", result.getSuccessPkIds().get(0));
				if(StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))){
					xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
					xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
				}else{
					// If the file code is blank on the in-memory object after saving, it is read
					// from the database by the saved id and copied into both xmlDataMap and the
					// object.
					LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}",result.getSuccessPkIds().get(0));
					DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign", new QFilter[]{
                            new QFilter("id", "=", result.getSuccessPkIds().get(0))
					});
					xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
					xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
					dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
					dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
				}
			} else {
				logString.append(String.format("保存总账失败:%s;", getErrorInfo(result)));
				// On a failed save, the print template and upstream steps are skipped. The finally
				// block still writes the log.
				return;
			}

			// 插入生成的打印模板路径
			if (isPrintTpl(xmlHeaderDTO)) {
				// Runs only after a successful save, once baseBillId is already in xmlDataMap.
				insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
			}

			//处理中间表的源数据
			BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0),ENTITY_NAME);
		} catch (Exception e) {
			LOGGER.error("保存总账失败", e);
			// Exceptions are not rethrown. Their message becomes part of the detail log, and the
			// caller sees a normal return.
			logString.append(String.format("保存总账失败:%s;", e.getMessage()));
		} finally {
			// Runs on every exit, including the early returns for duplicates, already archived
			// rows and failed saves.
			saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
		}

	}

	@Override
	public void updateArchiveNum(DynamicObject dynamicObject) {
		// Builds a new object holding only the id and two fields, and passes it to
		// SaveServiceHelper.update to write those fields onto the ledger row with that id.
		DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		voucher.set("id", dynamicObject.get("id"));
		voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
		voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
		SaveServiceHelper.update(voucher);
	}

	@Override
	public void updateCheckStatus(DynamicObject dynamicObject) {
		DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		voucher.set("id", dynamicObject.get("id"));
		voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
		// Status mapping: inspect status "0" sets data status VAR_11. Otherwise, a current status
		// of VAR_11 or VAR_9 becomes VAR_2. Any other status is not set here.
		if ("0".equals(dynamicObject.getString("eafc_inspect_status"))) {
			voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_11.getValue());
		} else if (EafcBaseBillConstant.DataStauts.VAR_11.getValue().equals(dynamicObject.getString("eafc_data_stauts"))
				|| EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
			voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
		}
		voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
		voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
		SaveServiceHelper.update(voucher);
	}

	@Override
	public int getInoiveRloationCout(DynamicObject dynamicObject) {
		// Returns zero for every argument.
		return 0;
	}

}
