/*
 * Form for viewing and editing one archive's attributes, shaped by the archive type passed in the
 * "type" custom parameter. On creation it sets the heading label from the type's name map and
 * hides every control in the attribute panel that the type does not map. It also copies the
 * organization and book type parameters into the model and, when an archiveId is given, loads that
 * archive and fills the mapped fields. The save button gathers the mapped field values into JSON
 * keyed by column and saves them through ArchiveOperateService. It then keeps the returned id in
 * the page cache and sends actions to the parent view.
 */
package kd.eafc.collect.formplugin.custombus;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.collect.common.constant.ArchiveCommonField;
import kd.eafc.collect.service.ArchiveOperateService;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 档案信息
 *
 *
 **/
public class CustomBusinessInfoEditFormPlugin extends AbstractFormPlugin {

	/**
	 * The same key is used to register the listener and to recognise the click.
	 */
	private static final String SAVE_BUTTON = "eafc_save_buttonap";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(SAVE_BUTTON);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String arciveInfoType = getArchiveInfoType();
		this.initLabelText(arciveInfoType);
		this.initModelValue(arciveInfoType);
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		// Clicks on any other control are ignored.
		if (SAVE_BUTTON.equals(source.getKey())) {
			this.saveBusinessObject();
		}
	}
	
	private String getArchiveInfoType() {
		return (String) this.getView().getFormShowParameter().getCustomParam("type");
	}
	
	private void initLabelText(String type){
		Label label = this.getView().getControl("eafc_labelap");
		label.setText(EafcCollectConstant.getNameMap().get(type));
	}

	/**
	 * 根据档案类型 动态设置属性值
	 * @param type
	 */
	private void initModelValue(String type) {
		// Map keys are archive column names; values are the keys of the form fields that show
		// them.
		Map<String, String> fieldMap = ArchiveCommonField.getArchiveField(type);
		if (fieldMap == null || fieldMap.isEmpty())
		{
			this.getView().showErrorNotification("未找到类型对应的属性");
			return;
		}

		// 属性面板
		Container container = this.getView().getControl("eafc_flexpanelap");
		// 所有控件key
		List<String> itemKeyList = container.getItems().stream().map(Control::getKey).collect(Collectors.toList());
		// 去除指定输入框
		itemKeyList.removeAll(fieldMap.values());
		// 隐藏其余控件
		for (String key:itemKeyList) {
			this.getView().setVisible(Boolean.FALSE, key);
		}
		// These values are set before the archiveId check, so a form with no archive still gets
		// the organization and book type.
		this.getModel().setValue("eafc_arcorg", this.getView().getFormShowParameter().getCustomParam("eafc_arcorg"));
		this.getModel().setValue("eafc_org", this.getView().getFormShowParameter().getCustomParam("eafc_org"));
		this.getModel().setValue("eafc_book_type", this.getView().getFormShowParameter().getCustomParam("eafc_book_type"));
		Long archiveId = (Long) this.getView().getFormShowParameter().getCustomParam("archiveId");
		// Without an archiveId the mapped fields are left empty.
		if (null == archiveId) {
			return;
		}
		ArchiveOperateService archiveSaveService = new ArchiveOperateService();
		DynamicObject dynamicObject = archiveSaveService.getArchiveInfoById(type, archiveId);
		if(dynamicObject == null){
			this.getView().showErrorNotification("查询单据错误");
			return;
		}
		//根据key把数据放入对应的字段
		fieldMap.forEach((columnName, showName) -> {
			try {
				// eafc_year is stored as a string, so it is parsed with pattern "yyyy" into a date
				// before being set.
				if ("eafc_year".equals(columnName)){
					this.getModel().setValue(showName, DateUtils.stringToDate(dynamicObject.getString(columnName), "yyyy"));
				}else{
					this.getModel().setValue(showName, dynamicObject.get(columnName));
				}
			}catch (ORMDesignException e){
				// When the column is not on the header, ORMDesignException is caught. The value is
				// then read from the first row of the type's entry collection, named through
				// getEntityItemMap, so that entry needs at least one row.
				this.getModel().setValue(showName, dynamicObject.getDynamicObjectCollection(EafcCollectConstant.getEntityItemMap().get(type)).get(0).get(columnName));
			}

		});
	}
	
	private void saveBusinessObject() {
		ArchiveOperateService archiveSaveService = new ArchiveOperateService();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long collectInfoId = (Long) customParams.get("collectInfoId");
		Long fileInfoId = (Long) customParams.get("fileInfoId");
		// An id cached by an earlier save takes priority over the archiveId parameter, so a second
		// save on this page passes the id returned by the first.
		Long archiveId = Optional.ofNullable(transferStr2Long(this.getPageCache().get("archiveId"))).orElse((Long) customParams.get("archiveId"));
		String type = getArchiveInfoType();
		Map<String, String> fieldMap = ArchiveCommonField.getArchiveField(type);
		if (fieldMap == null || fieldMap.isEmpty())
		{
			this.getView().showErrorNotification("未找到类型对应的属性");
			return;
		}

		JSONObject jsonObject = new JSONObject();
		// Builds the reverse of initModelValue: column name mapped to the current value of its
		// form field.
		fieldMap.forEach((columnName, showName) -> {
			jsonObject.put(columnName, this.getModel().getValue(showName));
		});
		DynamicObject archiveObj = archiveSaveService.save(archiveId, collectInfoId, fileInfoId, jsonObject, this);
		// A null result or an id of 0 leaves the cached archive id unchanged.
		if(archiveObj != null && archiveObj.getLong("id") != 0){
			this.getPageCache().put("archiveId", archiveObj.getString("id"));
		}
		// Sends the parent view's queued actions so its updates reach the client.
		this.getView().sendFormAction(this.getView().getParentView());
	}

	private Long transferStr2Long(String str){
		try{
			// Null or empty input, "0" and non-numeric text all give null, which lets the caller
			// fall back to the archiveId parameter.
			if(!StringUtil.isNotEmpty(str) || StringUtil.equals("0", str)){
				return null;
			}
			return Long.parseLong(str);
		}catch(NumberFormatException e){
			return null;
		}
	}
}
