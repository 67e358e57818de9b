/*
 * Drives a form for editing one archive info entry whose type comes from the "type" custom
 * parameter. When new data is created, it sets the heading label from the type's name, hides panel
 * controls that the type's field map does not list, copies org and book type from custom
 * parameters, and fills the fields from an existing archive when archiveId is supplied. The save
 * button gathers the mapped fields into JSON and saves them through ArchiveOperateService. The
 * resulting id is kept in the page cache, so later saves in the same page reuse that archive
 * instead of the parameter.
 */
package kd.eafc.collect.collect;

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

public class ArchiveInfoEditFormPlugin extends AbstractFormPlugin {

    private static final String SAVE_BUTTON = "eafc_save_buttonap";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(SAVE_BUTTON);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The type is read once and decides both the label text and which fields are shown and
        // filled.
        String archiveInfoType = this.getArchiveInfoType();
        this.initLabelText(archiveInfoType);
        this.initModelValue(archiveInfoType);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (SAVE_BUTTON.equals(source.getKey())) {
            this.saveBusinessObject();
        }
    }

    /**
     * 获取档案信息分录类型
     *
     * @return String
     */
    private String getArchiveInfoType() {
        return (String) getView().getFormShowParameter().getCustomParam("type");
    }

    private void initLabelText(String type) {
        Label label = getView().getControl("eafc_labelap");
        // The label shows the display name that EafcCollectConstant's name map holds for this
        // type.
        label.setText((String) EafcCollectConstant.getNameMap().get(type));
    }

    private void initModelValue(String type) {
        // The field map links archive column names (keys) to control keys on this form (values);
        // both initModelValue and saveBusinessObject walk it.
        Map<String, String> fieldMap = ArchiveCommonField.getArchiveField(type);
        if (fieldMap == null || fieldMap.isEmpty()) {
            getView().showErrorNotification("未找到类型对应的属性");
            return;
        }
        // 更改字段的可见性
        Container container = getView().getControl("eafc_flexpanelap");
        // Every panel control whose key is not a value in the field map is hidden; for example, a
        // panel of five controls with three of them mapped leaves only those three visible.
        List<String> itemKeyList = container.getItems().stream().map(Control::getKey).collect(Collectors.toList());
        itemKeyList.removeAll(fieldMap.values());
        for (String key : itemKeyList) {
            getView().setVisible(false, key);
        }

        // These three values are set before the archiveId check, so new entries get them as well.
        getModel().setValue("eafc_arcorg", getView().getFormShowParameter().getCustomParam("eafc_arcorg"));
        getModel().setValue("eafc_org",getView().getFormShowParameter().getCustomParam("eafc_org"));
        getModel().setValue("eafc_book_type",getView().getFormShowParameter().getCustomParam("eafc_book_type"));

        // Without an archiveId the form stays a new entry that holds only the three values set
        // above.
        Long archiveId = (Long) getView().getFormShowParameter().getCustomParam("archiveId");
        if(null == archiveId){
            return;
        }

        // 回填已有档案的值
        ArchiveOperateService archiveSaveService = new ArchiveOperateService();
        DynamicObject dynamicObject = archiveSaveService.getArchiveInfoById(type, archiveId);
        if (dynamicObject == null) {
            getView().showErrorNotification("查询单据错误");
            return;
        }
        fieldMap.forEach((columnName, showName) -> {
            // If reading a column from the header throws ORMDesignException, the value is taken
            // from the first row of the type's entry collection, as named by the entity item map.
            try{
                // The year column is stored as a string and is parsed with the pattern yyyy into a
                // date for the control.
                if ("eafc_year".equals(columnName)) {
                    // 需要格式化
                    getModel().setValue(showName, DateUtils.stringToDate(dynamicObject.getString(columnName), "yyyy"));
                } else {
                    getModel().setValue(showName, dynamicObject.get(columnName));
                }
            } catch (ORMDesignException orme) {
                // 字段不在表头时，取分录第一行的值
                getModel().setValue(showName, dynamicObject.getDynamicObjectCollection((String) EafcCollectConstant.getEntityItemMap().get(type)).get(0).get(columnName));
            }
        });
    }


    /**
     * 保存档案的基本业务对象
     */
    private void saveBusinessObject() {
        ArchiveOperateService archiveSaveService = new ArchiveOperateService();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long collectInfoId = (Long) customParams.get("collectInfoId");
        Long fileInfoId = (Long) customParams.get("fileInfoId");
        // 先检查 pageCache
        Long archiveId = Optional.ofNullable(transferStr2Long(getPageCache().get("archiveId"))).orElse((Long) customParams.get("archiveId"));
        String archiveInfoType = this.getArchiveInfoType();
        Map<String, String> fieldMap = ArchiveCommonField.getArchiveField(archiveInfoType);
        if (fieldMap == null || fieldMap.isEmpty()) {
            getView().showErrorNotification("未找到类型对应的属性");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        // Each mapped control's current value is stored under its column name, which reverses the
        // fill done in initModelValue.
        fieldMap.forEach((columnName, showName) -> jsonObject.put(columnName, getModel().getValue(showName)));
        DynamicObject archiveObj = archiveSaveService.save(archiveId, collectInfoId, fileInfoId, jsonObject, this);
        // Only a returned object with a non-zero id is cached, so a save that returns nothing
        // keeps the earlier cached id for the next save.
        if (archiveObj != null && archiveObj.getLong("id") != 0) {
            getPageCache().put("archiveId", archiveObj.getString("id"));
        }

        // Runs after every save that gets this far, whether or not an id was cached.
        getView().sendFormAction(this.getView().getParentView());
    }

    private Long transferStr2Long(String str) {
        try {
            // Example: null or "" gives null, "0" gives null, "12x" gives null through the caught
            // exception, and "123" gives 123.
            if (!StringUtil.isNotEmpty(str) || StringUtil.equals("0", str)) {
                return null;
            }
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
