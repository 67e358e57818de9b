/*
 * Drives the edit form for an automatic volume-grouping scheme. The combo lists of the dimension
 * and sort columns are built by initArchField from fixed field lists for the current business
 * type, using the display names in that type's bill metadata. This runs both when the form loads
 * and when the business type changes. The detail button on a dimension row opens a modal value
 * picker seeded with the row's existing sub-entries. closedCallBack then rebuilds those
 * sub-entries from the returned values and writes a comma-joined summary into the row. Changing
 * any of four header fields regenerates the scheme name, and changing the business type also
 * clears both entry grids.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.collect.EafcAutovolumeSchemeConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.syset.EafcArchiveMetadataConstant;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.MetadataUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 自动组卷规则
 *
 */
public class AutoVolumeSchemeFormPlugin extends AbstractCommonFormPlugin implements BeforeF7SelectListener {
    /**
     * Action id that links the picker opened in click to its handling in closedCallBack; both
     * places must use this same constant.
     */
    private static final String CLOSEBACK_DYNAMIC_TYPE = "CLOSEBACK_DYNAMIC_TYPE";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Combo items are rebuilt on every bind from the saved business type; without this a
        // reopened record would show dimension and sort columns with no options.
        DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_business_type");
        Boolean isAutoPackVol =(Boolean) getModel().getValue("eafc_is_auto_pack_vol");
        if (businessType != null) {
            String busNum = businessType.getString("number");
            initArchField(busNum);
        }
        // The advanced-condition panel is shown only while the auto-pack flag is set;
        // propertyChanged keeps it in step afterwards.
        getView().setVisible(isAutoPackVol, "eafc_advconap");
        
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record defaults its archive org from the permission org, and org and createorg
        // from the request's org. genSchemeName then only fills the name if book type and business
        // type already have values.
        DynamicObject permOrg = PageUtils.getPermOrg(getView());
        getModel().setValue("eafc_arcorg", permOrg);
        DynamicObject org = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org");
        getModel().setValue("org", org);
        getModel().setValue("createorg", org);
        genSchemeName();
    }

    /**
     * Builds the name as archive org name plus business type name plus a fixed suffix, so org "A"
     * and type "B" give "AB自动组卷规则". Book type must be set but is not part of the name; if any of
     * the three is missing, the current name is left unchanged.
     */
    private void genSchemeName() {
        DynamicObject busType = (DynamicObject) getModel().getValue("eafc_business_type");
        DynamicObject bookType = (DynamicObject) getModel().getValue("eafc_book_type");
        DynamicObject org = (DynamicObject) getModel().getValue("eafc_arcorg");
        if (org != null && bookType != null && busType != null) {
            String schemeName = org.getString("name") + busType.getString("name") + "自动组卷规则";
            getModel().setValue("name", schemeName);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The plugin registers itself for three events: the detail text button click, the
        // pre-select of both F7 fields (handled in beforeF7Select), and toolbar item clicks.
        super.registerListener(e);
        TextEdit archDetailEdit = this.getControl("eafc_arch_detail");
        archDetailEdit.addButtonClickListener(this);

        // 业务类型过滤
        BasedataEdit businessTypeEdit = this.getControl("eafc_business_type");
        businessTypeEdit.addBeforeF7SelectListener(this);
        // 归档组织按权限过滤
        BasedataEdit arcOrgEdit = this.getControl("eafc_arcorg");
        arcOrgEdit.addBeforeF7SelectListener(this);

        Toolbar toolbar = (Toolbar) this.getControl("tbmain");
        toolbar.addItemClickListener(this);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        // 测试卷内文件排序
        if ("eafc_bar_test".equals(itemKey)) {
            // The test button works on one fixed volume record and silently does nothing if that
            // record no longer exists.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(1960320834144839680L, "eafc_volume");
            if (dynamicObject == null) {
                return;
            }

            // The helper uses the volume's archive org and book type under business type "PZ"; the
            // same type key selects the sort fields below.
            AutoVolumeHelper helper = new AutoVolumeHelper(dynamicObject.getLong("eafc_arcorg.id"), dynamicObject.getLong("eafc_eafc_book_type.id"), "PZ", null, null);

            // The business sort fields are appended to the selected columns so that
            // sortInVolumeFile loads every field it orders by.
            String sortSql = String.join(",", VolumeUtil.getBusinessSortField("PZ"));
            DynamicObject[] dynamicObjects = helper.sortInVolumeFile(dynamicObject.getLong("id"), null, "id,eafc_volume,eafc_book_relationid,eafc_file_code,eafc_period,eafc_business,eafc_volume_serial_no,createtime,eafc_encrypt_type,eafc_entity_status," + sortSql);
            VolumeUtil.getBillRange(dynamicObjects, true);
            // 根据虚拟卷中的数据ID，回写原始单据
            VolumeUtil.syncBaseBillData(dynamicObjects);
            int length = dynamicObjects.length;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("eafc_arch_detail".equals(key)) {
            // The dialog is tied to the grid's current row; closedCallBack reads the current row
            // again and assumes it has not moved while the modal was open.
            int currentIndex = this.getModel().getEntryCurrentRowIndex("eafc_entryentity");
            DynamicObject entry = this.getModel().getEntryRowEntity("eafc_entryentity", currentIndex);
            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("eafc_subentryentity");
            String fieldKey = (String) this.getModel().getValue("eafc_arch_field", currentIndex);
            DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_business_type");
            String billid = businessType.getString("eafc_billid");
            String busNum = businessType.getString("number").toUpperCase();
            MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billid);
            // A blank dimension stops here with a tip, before any metadata lookup for the field.
            if (StringUtil.isBlank(fieldKey)) {
                this.getView().showTipNotification("请选择维度内容");
                return;
            }
            // The field's display name is passed to the picker so it can label the values it
            // offers.
            DynamicProperty businessProperty = MetadataUtil.getDynamicPropertyByField(billEntityType, fieldKey);
            LocaleString displayName = businessProperty.getDisplayName();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eafc_dynamic_type_value");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("CUS_DYNAMIC_TYPE_FORM", billid);
            formShowParameter.setCustomParam("CUS_DYNAMIC_TYPE_KEY", fieldKey);
            formShowParameter.setCustomParam("CUS_DYNAMIC_TYPE_DISPLAYNAME", displayName.getLocaleValue());
            // Turns each sub-entry with a non-blank use field into a single-key map from that
            // field to its value, for example {x=2024}. Sub-entries with a blank use field are
            // dropped, so the picker opens with only the usable prior choices.
            List<Map<String, Object>> historyDetail = subEntrys.stream()
                    .filter(item -> StringUtil.isNotBlank(item.getString("eafc_auto_use_field")))
                    .map(item -> {
                        Map<String, Object> map = new HashMap<>();
                        String useField = item.getString("eafc_auto_use_field");
                        map.put(useField, item.get(useField));
                        return map;
                    }).collect(Collectors.toList());

            // The history list is sent to the picker as a Base64-serialized string.
            formShowParameter.setCustomParam("CUS_DYNAMIC_TYPE_DETAIL_HISTORY", SerializationUtils.serializeToBase64(historyDetail));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSEBACK_DYNAMIC_TYPE));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opt = (FormOperate) args.getSource();
        String key = opt.getOperateKey();
        // Adding a dimension row is cancelled until a business type is chosen, because that type
        // supplies the row's combo options and bill metadata.
        if ("newentry".equals(key)) {
            DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_business_type");
            if (businessType == null) {
                args.setCancel(true);
                this.getView().showTipNotification(EafcUtil.outTipMessage(this, "请选择%s", "eafc_business_type"));
                return;
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is examined, and its row index is used for the
        // row-level fields below.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // All handling, including regenerating the name, is skipped when the old and new values
        // are equal.
        if (ObjectUtils.notEqual(changeData.getOldValue(), changeData.getNewValue())) {
            if ("eafc_business_type".equals(name)) {
                DynamicObject newValue = (DynamicObject) changeData.getNewValue();

                // Both grids are emptied because their stored field keys came from the previous
                // business type's option lists.
                this.getModel().deleteEntryData("eafc_entryentity");
                this.getModel().deleteEntryData("eafc_sort_entryentity");

                if (newValue != null) {
                    String busNum = newValue.getString("number");
                    initArchField(busNum);

                }
            } else if ("eafc_arch_field".equals(name)) {
                String archFieldVal = (String) changeData.getNewValue();
                // Returning on a blank value also ends the second event that the reset at the
                // duplicate check raises when it sets this field to null.
                if (StringUtil.isBlank(archFieldVal)) {
                    return;
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entryentity");
                // A count above one means another row already holds this field. The change is
                // rejected by clearing the value on the edited row only.
                if (entryEntity.size() > 1 && StringUtil.isNotBlank(archFieldVal) && entryEntity.stream().filter(item -> StringUtil.equals(archFieldVal, item.getString("eafc_arch_field"))).count() > 1) {
                    this.getView().showTipNotification(EafcUtil.outTipMessage(this, "%s不能重复", "eafc_arch_field"));
                    this.getModel().setValue("eafc_arch_field", null, rowIndex);
                    return;
                }

                DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_business_type");
                String billid = businessType.getString("eafc_billid");
                String busNum = businessType.getString("number").toUpperCase();
                MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType("eafc_base_bill");

                // The type defaults to VAR_1 and becomes VAR_2 when the chosen field name is also
                // a property of the eafc_base_bill entity.
                String type = EafcAutovolumeSchemeConstant.ArchType.VAR_1.getValue();
              
                if (baseEntityType.getProperties().stream().anyMatch(item -> StringUtil.equals(archFieldVal, item.getName()))) {
                    type = EafcAutovolumeSchemeConstant.ArchType.VAR_2.getValue();
                }
                this.getModel().setValue("eafc_arch_type", type, rowIndex);

            } else if ("eafc_arch_detail".equals(name)) {
                String newValue = (String) changeData.getNewValue();
                // Clearing the summary text also clears that row's sub-entries, so the summary and
                // the stored values cannot disagree.
                if (StringUtil.isBlank(newValue)) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("eafc_entryentity", rowIndex);
                    entry.getDynamicObjectCollection("eafc_subentryentity").clear();
                }
            }else if ("eafc_is_auto_pack_vol".equals(name)) {
               boolean newValue = (Boolean) changeData.getNewValue();
               this.getView().setVisible(newValue, "eafc_advconap");
            }
            // The name is rebuilt after a real change to any of these four fields; genSchemeName
            // itself checks that its three inputs are all present.
            List<String> mustList = Arrays.asList("org", "eafc_arcorg", "eafc_book_type","eafc_business_type");
            if (mustList.contains(name)) {
                genSchemeName();
            }

        }
    }

    private void initArchField(String busNum) {
        ComboEdit soField = this.getControl("eafc_so_field");
        ComboEdit archField = this.getControl("eafc_arch_field");

        QFilter filterArcive = new QFilter("eafc_status", "=", "1").and("eafc_data_type", "=", EafcArchiveMetadataConstant.DataType.VAR_2.getValue())
                .and("eafc_auto_volume_sel", "=", true)
                .and("eafc_name", "is not null", null).and("eafc_code", "is not null", null);
        QFilter filterBusiness = new QFilter("eafc_status", "=", "1").and("eafc_data_type", "=", EafcArchiveMetadataConstant.DataType.VAR_1.getValue())
                .and("eafc_auto_volume_sel", "=", true)
                .and("eafc_name", "is not null", null).and("eafc_code", "is not null", null).and("eafc_business_type.number", "=", busNum);


        QFilter filter = filterArcive.copy().or(filterBusiness);

        DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_business_type");
        String billid = businessType.getString("eafc_billid");
        // The option maps are keyed by upper-case numbers, so the business type number is
        // upper-cased before lookup.
        String businessTypeStr = businessType.getString("number").toUpperCase();
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billid);
        Map<String, List<String>> billMap = getArchMap();

        // An unknown business type yields an empty list, which leaves both combos with no options.
        List<String> busList = billMap.getOrDefault(businessTypeStr, new ArrayList<>());
        List<ComboItem> archList = busList.stream().map(item -> {
            // Each candidate field's label is resolved from the business type's bill metadata and
            // its key is kept as the combo value.
            DynamicProperty property = MetadataUtil.getDynamicPropertyByField(billEntityType, item);
            return new ComboItem(property.getDisplayName(), item);
        }).collect(Collectors.toList());

        Map<String, List<AutoVolumeHelper.SortDto>> sortMap = EafcCollectConstant.getAutoVolumeSortMap();
        // Sort options come from a shared constant map, keyed by the same upper-case business type
        // number as the dimension options.
        List<AutoVolumeHelper.SortDto> sortList = sortMap.getOrDefault(businessTypeStr, new ArrayList<>());
        List<ComboItem> sortCbList = sortList.stream().map(item -> {
            String field = item.getField();
            DynamicProperty property = MetadataUtil.getDynamicPropertyByField(billEntityType, field);
            return new ComboItem(property.getDisplayName(), field);
        }).collect(Collectors.toList());

        archField.setComboItems(archList);
        soField.setComboItems(sortCbList);
    }

    private static Map<String, List<String>> getSortMap() {
        Map<String, List<String>> billMap = new HashMap<>();
        billMap.put("PZ", Arrays.asList("eafc_arc_year", "eafc_arc_month", "eafc_voucher_type", "eafc_vouchernum","eafc_source_system", "eafc_entity_status", "eafc_encrypt_type"));
        billMap.put("MXZ", Arrays.asList("eafc_arc_year", "eafc_arc_month","eafc_source_system", "eafc_entity_status", "eafc_encrypt_type","eafc_subjname","eafc_subjcode"));
        billMap.put("ZZ", Arrays.asList("eafc_arc_year", "eafc_arc_month", "eafc_source_system", "eafc_entity_status", "eafc_encrypt_type"));
        return billMap;
    }

    /**
     * Fixed dimension candidates for each business type. The ZZ subject fields are given as
     * entry-qualified paths rather than header fields.
     */
    private static Map<String, List<String>> getArchMap() {
        Map<String, List<String>> billMap = new HashMap<>();
        billMap.put("PZ", Arrays.asList("eafc_arc_year", "eafc_arc_month", "eafc_voucher_type", "eafc_source_system", "eafc_entity_status", "eafc_encrypt_type"));
        billMap.put("MXZ", Arrays.asList("eafc_arc_year", "eafc_arc_month", "eafc_source_system", "eafc_entity_status", "eafc_encrypt_type", "eafc_subjname", "eafc_subjcode"));
        billMap.put("ZZ", Arrays.asList("eafc_arc_year", "eafc_arc_month", "eafc_source_system", "eafc_entity_status", "eafc_encrypt_type", "eafc_eafc_entryentity.eafc_subjname", "eafc_eafc_entryentity.eafc_subjcode"));
        return billMap;
    }

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (CLOSEBACK_DYNAMIC_TYPE.equals(actionId)) {
            Map<String, Object> params = (Map<String, Object>) returnData;
            // Null return data means the picker closed without a result, so the current
            // sub-entries are kept.
            if (params == null) {
                return;
            }
            List<Map<String, Object>> retList = (List<Map<String, Object>>) params.get("CUS_DYNAMIC_TYPE_RETURN_VALUE");

            int currentIndex = this.getModel().getEntryCurrentRowIndex("eafc_entryentity");
            DynamicObject entry = this.getModel().getEntryRowEntity("eafc_entryentity", currentIndex);
            DynamicObjectCollection subDyObjCols = entry.getDynamicObjectCollection("eafc_subentryentity");
            // The returned values replace the row's sub-entries entirely rather than being merged
            // with them.
            subDyObjCols.clear();
            AutoVolumeHelper.FieldRelationEnum[] fieldEnums = AutoVolumeHelper.FieldRelationEnum.values();
            // Each returned map becomes one sub-entry holding the row's dimension field, the
            // chosen use field, and the value under every FieldRelationEnum key.
            for (Map<String, Object> ret : retList) {
                DynamicObject subDyObj = subDyObjCols.addNew();
                subDyObj.set("eafc_arch_field_det", entry.getString("eafc_arch_field"));
                subDyObj.set("eafc_auto_use_field", ret.get("CUS_DYNAMIC_USE_FIELD"));
                for (AutoVolumeHelper.FieldRelationEnum fieldEnum : fieldEnums) {
                    subDyObj.set(fieldEnum.getKey(), ret.get(fieldEnum.getKey()));
                }
            }

            String rowDetailStr = getRowDetailStr(currentIndex);
            // Setting the summary raises propertyChanged for eafc_arch_detail. An empty return
            // list gives a blank summary, which clears the sub-entries that were just emptied
            // anyway.
            this.getModel().setValue("eafc_arch_detail", rowDetailStr, currentIndex);
        }
    }

    /**
     * Converts each sub-entry's value through AutoVolumeHelper.convertValue and joins the results
     * with commas, trimming the last comma; two values shown as "2023" and "2024" give
     * "2023,2024". The result is an empty string when there is no business type or there are no
     * sub-entries.
     */
    private String getRowDetailStr(int rowIndex) {

        StringBuffer ret = new StringBuffer();
        DynamicObject entry = this.getModel().getEntryRowEntity("eafc_entryentity", rowIndex);
        String archField = entry.getString("eafc_arch_field");
        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("eafc_subentryentity");
        DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_business_type");
        if (businessType != null) {
            String formId = businessType.getString("eafc_billid");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            for (int i = 0; i < subEntrys.size(); i++) {
                DynamicObject subEntry = subEntrys.get(i);
                String useField = subEntry.getString("eafc_auto_use_field");
                Object value = subEntry.get(useField);
                ret.append(AutoVolumeHelper.convertValue(entityType, useField, archField, value));
                ret.append(",");
            }
        }
        if (ret.length() > 0) {
            return ret.substring(0, ret.length() - 1);
        }
        return "";
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        if ("eafc_business_type".equals(name)) {
            // Business types numbered DY, HD or FP cannot be picked for this scheme.
            evt.addCustomQFilter(new QFilter("number", "not in", new String[]{"DY", "HD", "FP"}));
        } else if ("eafc_arcorg".equals(name)) {
            //根据权限获取归档组织
            evt.addCustomQFilter(new QFilter("id", "in", getPermOrgIds(false)));
        }
    }
}
