/*
 * Handles the archive-volume operations: it adds a validator, widens the loaded field list, then
 * sends each operation key to its own routine inside the transaction. Save fills in the volume's
 * references, display period and name and updates its files, numbers and book info; delete frees
 * boxes, splits files off and drops cached volume numbers; remove_box detaches the volume and its
 * files from a box. After the transaction work, endOperationTransaction stores volume numbers on
 * save, or updates book info and deletes serial numbers on delete. After the operation,
 * afterExecuteOperationTransaction writes operation-log records. Two option variables,
 * NO_UPDATE_BOOK_NUM and EAFC_IS_INIT_SAVE, switch parts of the save path off or on.
 */
package kd.eafc.collect.opplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.collect.FpyVolumeOperateConstant;
import kd.eafc.common.dto.category.VolumeGenDto;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.helper.SerialHelper;
import kd.eafc.common.service.DoReverseArchiveService;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.BoxUtil;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 案卷操作插件
 */
public class VoucherVolumeOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(VoucherVolumeOpPlugin.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Attaches VoucherVolumeValidator to every operation this plugin is bound to, so entities
		// that fail it never reach the transaction hooks below.
		e.addValidator(new VoucherVolumeValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		MainEntityType billEntityType = this.billEntityType;
		// The hooks below read fields such as eafc_box, eafc_year, eafc_eafc_volume and
		// eafc_volume_name straight off the data entities, so the field list for this entity type
		// is widened through EafcUtil.addFields.
		EafcUtil.addFields(e, billEntityType);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String optKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// Operation keys other than the five matched here do nothing in this hook.
		if ("save".equals(optKey)) {
			doSave(dataEntities);
		} else if ("delete".equals(optKey)) {
			doDelete(dataEntities);
		} else if ("reverse_archive".equals(optKey)) {
			DoReverseArchiveService service = new DoReverseArchiveService(EafcRecordSaveConstant.Dimension.VAR_1);
			service.doReverse(dataEntities);
		} else if ("four_inspect".equals(optKey)) {
        	AbstractFourInspect.startHandleInspect(dataEntities);
        } else if("remove_box".equals(optKey)) {
        	removeBox(dataEntities);
        }
	}

	/**
	 * For each volume, the box is updated first, then the volume's box fields are cleared. Next,
	 * every file linked through eafc_volume_relationid is reloaded, detached from the box and
	 * handed to VolumeUtil.syncBaseBillData. The volumes themselves are written in one batch
	 * update after the loop.
	 */
	private void removeBox(DynamicObject[] dataEntities) {
		for(DynamicObject volumeObj : dataEntities) {
			Long boxId = volumeObj.getLong("eafc_box");
			// Must run before eafc_box is reset below, because the box id is read from the volume.
			BoxUtil.updateBoxBeforeVolumeDel(boxId, volumeObj.getLong("id"));
			volumeObj.set("eafc_box", 0L);
			// The volume's box number becomes a single space, while the files' eafc_box_no below
			// becomes an empty string.
			volumeObj.set("eafc_boxnumber", " ");
			volumeObj.set("eafc_boxcount", 0L);
			volumeObj.set("fpy_box_user",null);
			volumeObj.set("fpy_box_date",null);
			volumeObj.set("fpy_box_serial",0);
			
			//刷新下文件数据
            QFilter filter = new QFilter("eafc_volume_relationid","in",volumeObj.getPkValue());
            List<Long> fileIds = CollectionUtil.convertToLongList(QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", filter.toArray(), null, -1));
            QFilter qFilter = new QFilter("id","in",fileIds);
            DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                    EafcUtil.getAllFieldSql("eafc_base_bill", new String[0]), qFilter.toArray());
            // Every linked file gets the same box status "1" and file status "3", whatever its
            // earlier values.
            Arrays.stream(baseBills).forEach(billObj->{
                billObj.set("eafc_box",0L);
                billObj.set("eafc_box_no","");
                billObj.set("eafc_box_status","1");
                billObj.set("eafc_file_status","3");
            });
            VolumeUtil.syncBaseBillData(baseBills);
		}
		// One update call covers all volumes of the batch, after all their files have been synced.
		SaveServiceHelper.update(dataEntities);
	}

	/**
	 * Volumes that sit in a box (eafc_box not 0) get their box updated first. Then their linked
	 * files are passed to VolumeUtil.splitFileAndBookNotSupport with data status VAR_2. Cached
	 * volume numbers are released only after every volume has been processed.
	 */
	private void doDelete(DynamicObject[] dataEntities) {
		for (DynamicObject volumeDyObj : dataEntities) {
		    Long boxId = volumeDyObj.getLong("eafc_box");
		    if(boxId != 0L) {   //案卷已装盒
		        BoxUtil.updateBoxBeforeVolumeDel(boxId, volumeDyObj.getLong("id"));
		    }
	        QFilter filter = new QFilter("eafc_volume_relationid", "in", volumeDyObj.getPkValue());
	        List<Long> fileIds = CollectionUtil.convertToLongList(QueryServiceHelper
	                .queryPrimaryKeys("eafc_base_bill", filter.toArray(), null, -1));
	        if (!fileIds.isEmpty()) {
	            try {
	                VolumeUtil.splitFileAndBookNotSupport(fileIds,
	                        EafcBaseBillConstant.DataStauts.VAR_2.getValue(),false);
	            } catch (EafcVolumeException e) {
	            	// Rethrown as KDBizException with the same message, so the loop stops at the
	            	// first failing volume and removeVolumesNumInfo is not reached.
	            	throw new KDBizException(e.getMessage());
	            }
	        }
        }
		removeVolumesNumInfo(dataEntities);
	}

	/**
	 * Per volume: record the organiser on first save, resolve references, derive the display
	 * period, generate a name if it is blank, and push category data to the volume's files.
	 * Batch-wide number and book updates follow the loop.
	 */
	private void doSave(DynamicObject[] dataEntities) {
		DynamicObjectType dt = EafcVolumeConstant.DT;
		OperateOption option = this.getOption();
		CategoryManagerHelper managerHelper = new CategoryManagerHelper(0L,0L);
		// One default scheme and one service instance are shared by every volume in the batch.
		CategoryScheme categoryScheme = managerHelper.defaultScheme();
		IVolumeService volumeService = new VolumeServiceImpl();
		ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
		for (DynamicObject volumeObj : dataEntities) {
			String entityName = volumeObj.getDynamicObjectType().getName();
			Long volumeId = (Long) volumeObj.getPkValue();
			// The existence check is made against the volume's own entity by its primary key, so
			// user and time are set only when the record is not yet stored; later saves keep the
			// first values.
			boolean billExists = QueryServiceHelper.exists(entityName,volumeId);
			if (!billExists) {//第一次点击保存的时候为了记录整理人或者审批人
				volumeObj.set("eafc_volume_user", RequestContext.get().getUserName());
				volumeObj.set("eafc_volume_time", new java.util.Date());
			}
			String volumeStatus = volumeObj.getString("eafc_volume_stauts");
			DynamicObject org =QueryUtil.getDynamicObjectOrId("eafc_arc_org",volumeObj.get("eafc_arcorg"));
            QFilter q = new QFilter("eafc_arcorg","=",org.getPkValue());
            Date yearDate = volumeObj.getDate("eafc_year");
            String weekYear = DateUtils.format(yearDate, "yyyy");
            // Every save resets billstatus to "A", whatever it was before.
            volumeObj.set("billstatus", "A");
  			DynamicObject bookTypeObj = QueryUtil.getDynamicObjectOrId("eafc_book_type",
  					volumeObj.get("eafc_eafc_book_type"));
  			DynamicObject businessObj = QueryUtil.getDynamicObjectOrId("eafc_business_type",
  	  				volumeObj.get("eafc_eafc_business"));
  			DynamicObject orgObj = QueryUtil.getDynamicObjectOrId("eafc_arc_org",
  	  				volumeObj.get("eafc_arcorg"));
  			DynamicObject category = businessObj.getDynamicObject("eafc_category");
  			// The book type, business and org references are replaced by resolved objects so the
  			// services called later read full objects rather than ids.
  			volumeObj.set("eafc_eafc_book_type", bookTypeObj);
  			volumeObj.set("eafc_eafc_business", businessObj);
  			volumeObj.set("eafc_arcorg", orgObj);
  			volumeObj.set("eafc_eafc_basedatafield", category);
            String volumeName = volumeObj.getString("eafc_volume_name");
  			String orgName= orgObj.get("name")!= null ? orgObj.getString("name"):"";
  			String busNum = businessObj.get("number")!= null ? businessObj.getString("number"):""; 
  			String businessName= businessObj.get("name")!= null ? businessObj.getString("name"):"";
  			String monthStr= volumeObj.getString("eafc_month");
  			String showPeriodStr = "";
  			// Chooses the display period. Under category "BB", business number YB maps eafc_month,
  			// JB maps eafc_quarter and BNB maps eafc_halfyear through the combo items of DT. Any
  			// other BB business keeps the raw eafc_month value, and all other categories map
  			// eafc_month. Example: category BB with business JB shows the mapped item of
  			// eafc_quarter.
  			if("BB".equals(category.getString("number"))){
  				if("YB".equals(busNum)) {
  					monthStr= EafcUtil.getComboItemProp(dt, "eafc_month", monthStr);
  				} else if("JB".equals(busNum)) {
  					String quarter = volumeObj.getString("eafc_quarter");
  					monthStr= EafcUtil.getComboItemProp(dt, "eafc_quarter", quarter);
  				} else if("BNB".equals(busNum)) {
  					String halfyear = volumeObj.getString("eafc_halfyear");
  					monthStr= EafcUtil.getComboItemProp(dt, "eafc_halfyear", halfyear);
  				}
  			}else {
  				monthStr= EafcUtil.getComboItemProp(dt, "eafc_month", monthStr);
  			}
  			String yearStr = weekYear+"年";
  			// A name is generated only when none was entered. It uses the id of one file linked to
  			// this volume, or 0 when no file is linked yet.
  			if(StringUtils.isBlank(volumeName)) {
  				DynamicObject billObj = QueryServiceHelper.queryOne("eafc_base_bill", "id",
      	      	          new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)});
  				Long billId = billObj == null ? 0L : billObj.getLong("id"); 						
  				volumeName = metaGen.generateVolumeName(volumeObj,billId);
  				volumeObj.set("eafc_volume_name", volumeName);
  			}
  			volumeObj.set("eafc_showperiod", monthStr);
            // Volumes whose status equals VAR_8 keep their files untouched.
            if (!EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(volumeStatus)) {
            	//案卷信息中新增案卷的档案门类、年份、机构、分类字段的同时，还需要同步到卷内文件	
				volumeService.updateVolumeFileInfo(categoryScheme,
						null,volumeObj,org,bookTypeObj,businessObj);
			}
		}	
		// Numbers are updated once for the whole batch, after every volume has its resolved
		// references.
		volumeService.updateVolumesNumInfo(dataEntities);
		String noUpdateBookVar = option.getVariableValue("NO_UPDATE_BOOK_NUM",Boolean.FALSE.toString());
		// The variable defaults to "false", so book info is updated unless the caller sets
		// NO_UPDATE_BOOK_NUM to any other text; for example, "true" skips it.
		if(Boolean.FALSE.toString().equals(noUpdateBookVar)) {
			volumeService.updateVolumesBookInfo(dataEntities, true);
		}	
	}

    /**
     * Groups volumes by org and book type ids, for example key "100_200", and removes each
     * non-blank volume number from the cache. The cache key is built from book type, org, business
     * and year. Volumes with a blank number are skipped.
     */
    private void removeVolumesNumInfo(DynamicObject[] volumeObjs) {
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        Map<String, List<DynamicObject>> orgBusGroup = Arrays.stream(volumeObjs).collect(
                Collectors.groupingBy(billObj -> {
                	DynamicObject arcOrg =QueryUtil.getDynamicObjectOrId("eafc_arc_org",billObj.get("eafc_arcorg"));
                	DynamicObject bookType =QueryUtil.getDynamicObjectOrId("eafc_book_type",billObj.get("eafc_eafc_book_type"));
                	billObj.set("eafc_arcorg", arcOrg);
                	billObj.set("eafc_eafc_book_type", bookType);
                	return arcOrg.getPkValue()+"_"+bookType.getPkValue();
                }
        ));
        Collection<List<DynamicObject>> billObjVals = orgBusGroup.values();
        for (List<DynamicObject> billObjList : billObjVals) {
        	// Org and book type are equal for every member of a group, so they are read once from
        	// the first member; groupingBy never yields an empty list.
        	DynamicObject billObjFirst = billObjList.get(0);
        	 DynamicObject arcOrg = QueryUtil.getDynamicObjectOrId("eafc_arc_org", billObjFirst.get("eafc_arcorg"));
        	 DynamicObject bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type", billObjFirst.get("eafc_eafc_book_type"));
        	 for(DynamicObject  billObj :  billObjList) {
        		// Business and year can differ inside a group, so they are read per volume.
        		long businessId = billObj.getLong("eafc_eafc_business.id"); 
        		Date year = billObj.getDate("eafc_year");    
         		String volumeNum = billObj.getString("eafc_eafc_volume");
         		if(StringUtils.isNotBlank(volumeNum)) {
         			VolumeGenDto genDto = new VolumeGenDto();
             		genDto.setBookTypeId(bookType.getLong("id"));
             		genDto.setOrgId(arcOrg.getLong("id"));
             		genDto.setBusinessId(businessId);
             		genDto.setYear(year);
             		metaGen.removeCacheVolumeNum(genDto, volumeNum);
         		}
        	}
        }
    }

	@Override 
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String optKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		if ("save".equals(optKey)) {
			// Save stores each volume's number after the transaction work; a new generator is
			// created for every volume.
			for (DynamicObject volumeObj : dataEntities) {
				ICustomArcMetaGen arcMetaGen = new CustomArcMetaGenImpl();
				arcMetaGen.saveVolumeNum(volumeObj);
			}
		} else if ("delete".equals(optKey)) {
			IVolumeService volumeService = new VolumeServiceImpl();
			// Delete passes false here, while save passes true in doSave.
			volumeService.updateVolumesBookInfo(dataEntities,false);
			// 删除关联流水号
			List<Long> dataPkIds = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
			SerialHelper serialHelper = new SerialHelper(null);
			// Serial numbers registered under "eafc_volume" are removed for all deleted volume ids
			// in one call.
			serialHelper.delSerial("eafc_volume", dataPkIds);
		}
	}

	/**
	 * Builds one soft-box record per distinct non-blank box number in the volume's entry rows. A
	 * number is skipped when it was already taken in this call or a box with it exists for the
	 * same eafc_org. The new boxes are saved through the save operation and reloaded, and each
	 * row's eafc_ent_box_pk is set to the saved box with its number. Example: rows "A", "A" and
	 * blank create one box A, and both A rows get its pk. Rows whose number matched an existing
	 * box get no pk, because only boxes created here are searched.
	 */
	private void updateAndWriteBox(DynamicObject billObj) {
		String scrEntryName = "eafc_volume";
		String targetEntryName = "eafc_voucher_soft_box";
		DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("eafc_entryentity");
		// 本次生成的盒子集合
		Set<String> boxnumSet = new HashSet<>();
		int dataIndex = 0;
		List<DynamicObject> newBillObjs = new ArrayList<>();
		for (DynamicObject entry : entryentity) {
			// The copy is built before the blank check, so it is discarded for rows that are
			// skipped.
			DynamicObject newDyObj = copyVolumeToBox(billObj, entry);
			String boxnum = entry.getString("eafc_ent_boxnum");
			// 空盒子号不生成
			if (StringUtils.isBlank(boxnum)) {
				continue;
			}
			// 同一张单据下面盒子号相同，只生成一个盒子数据
			if (isBoxExist(boxnumSet, boxnum, (Long) billObj.getDynamicObject("eafc_org").getPkValue())) {
				continue;
			}
			// 不存在就新生成一条盒数据
			newDyObj.set("eafc_box_num", boxnum);
			boxnumSet.add(boxnum);
			newBillObjs.add(newDyObj);
		}
		if (newBillObjs.size() > 0) {
			OperationResult saveResult = OperationServiceHelper.executeOperate("save",
					newBillObjs.get(0).getDataEntityType().getName(), newBillObjs.toArray(new DynamicObject[] {}),OperateOption.create());
			// Only boxes that saved successfully are reloaded, so rows of a box that failed to
			// save stay without a pk.
			List<Object> successPkIds = saveResult.getSuccessPkIds();	
			Object[] saveObjs = BusinessDataServiceHelper.load(successPkIds.toArray(new Object[]{}),
					newBillObjs.get(0).getDataEntityType());
			for (DynamicObject entry : entryentity) {
				// 更新盒对象FID到案卷目录分录中
				String boxnum = entry.getString("eafc_ent_boxnum");
				if (StringUtils.isBlank(boxnum)) {
					continue;
				}
				Optional<Object> saveObjOpt = Arrays.stream(saveObjs).filter(item ->
					boxnum.equals(((DynamicObject)item).getString("eafc_box_num"))
				).findFirst();
				if(saveObjOpt.isPresent()) {
					entry.set("eafc_ent_box_pk", ((DynamicObject)saveObjOpt.get()).getPkValue());
				}
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String optKey = e.getOperationKey();
		OperateOption option = this.getOption();
		DynamicObject[] entities = e.getDataEntities();
		if ("save".equals(optKey)){
			// The variable defaults to "false", so the save log and the four-property inspection
			// run only when the caller sets EAFC_IS_INIT_SAVE to some other text. Delete always
			// writes its log.
			String isInitSave = option.getVariableValue("EAFC_IS_INIT_SAVE",Boolean.FALSE.toString());
			if(!Boolean.FALSE.toString().equals(isInitSave)) {
				//案卷保存记录操作日志
				saveOperationLog(entities,FpyVolumeOperateConstant.FpyOperationType.VAR_1.getValue());
				//插入四性检测信息
	            AbstractFourInspect.startHandleInspect(entities);
			}
		} else if ("delete".equals(optKey)) {
			//案卷删除记录操作日志
			saveOperationLog(entities,FpyVolumeOperateConstant.FpyOperationType.VAR_2.getValue());
		}
	}
	/**
	 * Copies the volume's org, book type, storage period, business, year, month and encrypt type
	 * onto a new soft box, and links the box back through eafc_volume_pk. Several field keys
	 * differ between the two entities, for example eafc_eafc_book_type on the volume becomes
	 * eafc_book_type on the box.
	 */
	private DynamicObject copyVolumeToBox(DynamicObject billObj, DynamicObject entry) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_soft_box");
		dynamicObject.set("billstatus", "A");
		dynamicObject.set("eafc_org", billObj.get("eafc_org"));
		dynamicObject.set("eafc_book_type", billObj.get("eafc_eafc_book_type"));
		dynamicObject.set("eafc_storage_period", billObj.get("eafc_eafc_storage_period"));
		dynamicObject.set("eafc_business", billObj.get("eafc_eafc_business"));
		dynamicObject.set("eafc_year", billObj.get("eafc_year"));
		dynamicObject.set("eafc_month", billObj.get("eafc_month"));
		dynamicObject.set("eafc_encrypt_type", billObj.get("eafc_eafc_encrypt_type"));
		// 设置案卷PK
		dynamicObject.set("eafc_volume_pk", billObj.getPkValue());
		return dynamicObject;
	}

	/**
	 * Checks the in-memory set first, so numbers already made in this call cost no query. Only
	 * then does it look for a stored box with the same number and org.
	 */
	private boolean isBoxExist(Set<String> boxnumSet, String boxnum, Long orgPk) {
		if (boxnumSet.contains(boxnum)) {
			return true;
		}
		return QueryServiceHelper.exists("eafc_voucher_soft_box",
				new QFilter("eafc_box_num","=",boxnum).and("eafc_org","=",orgPk).toArray());
	}

	/**
	 * 保存操作日志
	 * @param entities 案卷数组 
	 * @param optType 操作类型
	 */
	public void saveOperationLog(DynamicObject[] entities,String optType) {
		// Null or empty input writes nothing.
		if(null == entities || entities.length == 0) {
			return;
		}
		List<DynamicObject> saveList = new ArrayList<DynamicObject>(entities.length);
		for(DynamicObject volumeObj : entities) {
			// One log record per volume holds the volume's org, book type, business, number, name
			// and mode, the given operation type and the current user id. All records are saved
			// together in one call at the end.
			DynamicObject operationLog = BusinessDataServiceHelper.newDynamicObject("fpy_volume_operation");
			operationLog.set("eafc_arcorg", volumeObj.get("eafc_arcorg"));
			operationLog.set("eafc_book_type", volumeObj.get("eafc_eafc_book_type"));
			operationLog.set("eafc_business", volumeObj.get("eafc_eafc_business"));
			operationLog.set("fpy_volume", volumeObj.get("eafc_eafc_volume"));
			operationLog.set("fpy_volume_name", volumeObj.get("eafc_volume_name"));
			operationLog.set("fpy_volume_mode", volumeObj.get("fpy_volume_mode"));
			operationLog.set("fpy_operation_type", optType);
			operationLog.set("fpy_creater", RequestContext.get().getUserId());
			// Called once per volume, so the permission lookup is repeated for each record; it may
			// give null.
			operationLog.set("fpy_creater_arcorg", getDefaultArcOrg());
			saveList.add(operationLog);
		}
		SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * Asks PageUtils for the orgs the current user may use on eafc_volume in eafc_collect. It
	 * returns the resolved default org only when one exists and its id is non-zero. Otherwise it
	 * returns null, and the log's creator org stays empty.
	 */
	public DynamicObject getDefaultArcOrg() {
		HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds("eafc_collect", "eafc_volume", "47150e89000000ac");
		if(permOrgResult != null && permOrgResult.getDefaultOrg() != null) {
			DynamicObject arcOrg = permOrgResult.getDefaultOrg();
			Long arcOrgId = arcOrg.getLong("id");
			if(arcOrgId != 0L) {
				return QueryUtil.getDynamicObjectOrId("eafc_arc_org", arcOrgId);
			} 
		}
		return null;
	}
	
}
