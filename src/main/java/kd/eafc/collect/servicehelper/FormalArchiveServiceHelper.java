/*
 * Turns a set of volume records into formal-archive bills. createFormalArchive loads the volumes,
 * groups them by archive organisation, book type and business, and hands each group to
 * createFormalArchiveByBatch. That method builds one fpy_formal_archive bill with a generated
 * number, counts of volumes and linked files, the context's user and organisation, and one entry
 * row per volume. Before the bill is saved, the grouped volumes are reloaded and their status and
 * modify time are updated.
 */
package kd.eafc.collect.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcFormalArchiveConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

/**
 * @description: 转档生成的成册生成档案信息工具类
 */
public class FormalArchiveServiceHelper {

	/**
	 * Cache key handed to UUID.getNumber when bill numbers are produced.
	 */
	protected static final String BASEINFO_CACHE_KEY = "FormalArchivePluginNumber";
	public FormalArchiveServiceHelper(){}


	public void createFormalArchive(RequestContext context,List<Object> volumeIds) {
		// Loads full eafc_volume objects for the given ids; volumeIds must not be null because
		// toArray is called on it.
		DynamicObject[] volumes= BusinessDataServiceHelper.load(volumeIds.toArray(),(DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_volume"));
		//按照机构-账簿类型-业务类型归组
		Map<String, List<DynamicObject>> volumeMap = Arrays.stream(volumes).collect(Collectors.groupingBy(volume -> volume.get("eafc_arcorg") + "-" + volume.get("eafc_eafc_book_type")+ "-" + volume.get("eafc_eafc_business")));
		// Group keys join the string forms of the three field values with hyphens, so volumes
		// sharing all three end up in one bill; a null value becomes the text "null" and still
		// forms a group.
		volumeMap.forEach((key,value)->{
			createFormalArchiveByBatch(context,value);
		});
	}
	/**
	 * The list is never empty here, because groupingBy only creates groups holding at least one
	 * element, so reading index 0 below always finds a volume.
	 */
	private void createFormalArchiveByBatch(RequestContext context, List<DynamicObject> volumeList) {
		DynamicObject[] volumes=volumeList.stream().toArray(DynamicObject[]::new);
		//fpy_formal_archive 成册生成档案
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_formal_archive");
		String batchNo = getBatchNo();
		dynamicObject.set("billno", batchNo);
		// Header fields come from the first volume; the grouping key makes these three values
		// match across the group.
		dynamicObject.set("eafc_arcorg",volumes[0].get("eafc_arcorg"));
		dynamicObject.set("eafc_book_type",volumes[0].get("eafc_eafc_book_type"));
		dynamicObject.set("fpy_eafc_business",volumes[0].get("eafc_eafc_business"));
		dynamicObject.set("fpy_eafc_line_type","1");

		// Ids equal to 0 are dropped, so such volumes still get entry rows below but are left out
		// of the volume count, the file query and the status update.
		List<Long> volumeIds=Arrays.stream(volumes).filter(item1->item1.getLong("id")!=0).map(item1->item1.getLong("id")).collect(Collectors.toList());
		QFilter filterFile= new QFilter("eafc_volume_relationid", "in", volumeIds);
		// Collects primary keys of eafc_base_bill rows whose volume relation id is among the
		// grouped volumes; their count becomes the file count.
		List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",filterFile.toArray(),null,-1);


		// Counts and the dimension are set only when the lists are non-empty, leaving those fields
		// at their defaults otherwise.
		if (StringUtil.isNotEmpty(volumeIds)){
			dynamicObject.set("fpy_eafc_volume_count",volumeIds.size());
			dynamicObject.set("fpy_eafc_dimension","1");
		}
		if (StringUtil.isNotEmpty(fileIds)){
			dynamicObject.set("fpy_eafc_file_count",fileIds.size());
		}
		RequestContext.get().getUserId();

		// The user id from the passed context is parsed to long, and the context's single org id
		// fills all three organisation fields.
		dynamicObject.set("fpy_eafc_archive_user",QueryUtil.getDynamicObjectOrId("bos_user", Long.parseLong(context.getUserId())));
		dynamicObject.set("fpy_eafc_user_org",QueryUtil.getDynamicObjectOrId("bos_org", context.getOrgId()));
		dynamicObject.set("fpy_eafc_current_org",QueryUtil.getDynamicObjectOrId("bos_org", context.getOrgId()));
		dynamicObject.set("fpy_eafc_archive_org",QueryUtil.getDynamicObjectOrId("bos_org", context.getOrgId()));
		dynamicObject.set("fpy_eafc_archive_date",new Date());
		dynamicObject.set("billstatus", EafcFormalArchiveConstant.Billstatus.VAR_A.getValue());
		DynamicObjectCollection itemCollection = dynamicObject.getDynamicObjectCollection("entryentity");
		// Iterates the original list, so every volume in the group gets an entry row copying its
		// descriptive fields and its id.
		for (DynamicObject volume:volumeList) {
			DynamicObject item = itemCollection.addNew();
			item.set("fpy_eafc_arcorg2",volume.get("eafc_arcorg"));
			item.set("fpy_eafc_volume_name",volume.get("eafc_volume_name"));
			item.set("fpy_eafc_volume",volume.get("eafc_eafc_volume"));
			item.set("fpy_eafc_period",volume.get("eafc_eafc_period"));//会计期间
			item.set("fpy_eafc_entity_status",volume.get("eafc_eafc_eafc_entity_status"));//归档实体状态
			item.set("fpy_eafc_encrypt_type",volume.get("eafc_eafc_encrypt_type"));//加密模式
			item.set("fpy_eafc_storage_period",volume.get("eafc_eafc_storage_period"));//保管期限
			item.set("fpy_eafc_open_log",volume.get("eafc_eafc_open_log"));//开放日志表达式
			item.set("fpy_eafc_location_volume",volume.get("eafc_save_location"));//案卷保存位置
			item.set("fpy_eafc_desc",volume.get("eafc_eafc_desc"));//描述
			item.set("fpy_eafc_volume_id",volume.get("id"));//成册数据id
		}

		//更新卷的状态
		if (!volumeIds.isEmpty()) {
			// Reloads only id, status and modify time for the update instead of reusing the fully
			// loaded objects.
			DynamicObject[] volumesLoad = BusinessDataServiceHelper.load("eafc_volume",
					"id,eafc_volume_stauts,modifytime",
					new QFilter("id", "in", volumeIds).toArray());
			if (volumesLoad.length > 0) {
				Arrays.stream(volumesLoad).forEach(item1 -> {
					// Every reloaded volume gets the VAR_3 status and the current time.
					item1.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_3.getValue());
					item1.set("modifytime", new Date());
				});
				SaveServiceHelper.update(volumesLoad);
			}
		}
		// The archive bill is saved only after the volume status update has been issued.
		SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
	}


	/**
	 * The prefix is "ZS" followed by the current date as an eight-digit yyyyMMdd string;
	 * UUID.getNumber receives it together with the cache key, the entity and the billno field.
	 */
	private String getBatchNo() {
		String pre = "ZS";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String date = sdf.format(new Date());
		return UUID.getNumber(pre+date,BASEINFO_CACHE_KEY,"fpy_formal_archive","billno");
	}

}
