/*
 * Runs a popup entry grid where a user lists detail values for one field of a caller form and
 * sends them back. beforeBindData reads the caller's form id and field key from the show
 * parameters, maps that field's property to one FieldRelationEnum value column, hides the other
 * value columns and stores the chosen column key in the page cache. afterCreateNewData seeds rows
 * from a Base64-serialized history list, and propertyChanged clears a value that another row
 * already holds. The OK button returns each row that has a non-empty value in the cached column.
 * click and propertyChanged depend on that cached key; without it click only shows a tip.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.MetadataUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class DynamicTypeValueFormPlugin extends AbstractFormPlugin {

    /**
     * Column key of the grid's dimension text; each new or seeded row gets the caller's display
     * name here.
     */
    private final static String KEY_ARCH_TYPE = "eafc_arch_type";
    /**
     * Key of the generated text field built by registerDynamicProps, createDynamicEntryAp and
     * createDynamicPanel.
     */
    private final static String KEY_AUTO_GEN_FIELD_1 = "eafc_auto_field_1";
    /**
     * Key given to the flex panel built by createDynamicPanel.
     */
    private final static String KEY_AUTO_GEN_FIELD_PANEL = "eafc_auto_field_panel";
    private final static String KEY_AUTO_FIELD_TEXT = "eafc_auto_field_text";
    private final static String KEY_AUTO_FIELD_INT = "eafc_auto_field_int";
    private final static String KEY_AUTO_FIELD_DECIMAL = "eafc_auto_field_decimal";
    private final static String KEY_AUTO_FIELD_COMBO = "eafc_auto_field_combo";
    //日期
    private final static String KEY_AUTO_FIELD_DATE = "eafc_auto_field_date";
    //日期时间
    private final static String KEY_AUTO_FIELD_DATETIME = "eafc_auto_field_datetime";
    /**
     * Key of the entry grid that holds one detail value per row.
     */
    private static final String KEY_ENTRYENTITY = "eafc_entryentity";
    /**
     * Page cache key under which beforeBindData stores the chosen value column key; click and
     * propertyChanged read it back.
     */
    private static final String KEY_CACHE_USE_FIELD = "KEY_CACHE_USE_FIELD";

    public DynamicTypeValueFormPlugin() {
    }

    /**
     * Registers this plugin as the OK button's click listener, which routes that button's clicks
     * to click below.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok = this.getControl("btnok");
        Button btncancel = this.getControl("btncancel");
        btnok.addClickListener(this);
    }

    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {
        super.beforeAddRow(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        // Only rows added to the detail grid are stamped; row adds on other entries pass through.
        if (KEY_ENTRYENTITY.equals(name)) {
            //获取插入的行实体
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // Each newly added row's dimension cell is set to the caller's display name, so rows
            // the user adds match the seeded rows.
            String displayName = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_DISPLAYNAME");
            for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                int rowIndex = rowDataEntity.getRowIndex();
                this.getModel().setValue(KEY_ARCH_TYPE, displayName, rowIndex);
            }
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        Object source = e.getSource();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs evt) {
        super.getEntityType(evt);
    }


    /**
     * Adds the dimension column and one generated text column as simple text properties of the
     * detail entry type found in the given main type, both flagged DbIgnore with an empty alias.
     */
    private void registerDynamicProps(MainEntityType newMainType) {

        // The cast requires the detail entity key to resolve to an entry type in newMainType.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(KEY_ENTRYENTITY);
        TextProp typeTextProp = new TextProp();
        typeTextProp.setName(KEY_ARCH_TYPE);
        typeTextProp.setDisplayName(new LocaleString("维度"));
        typeTextProp.setDbIgnore(true);
        typeTextProp.setAlias("");
        entryType.registerSimpleProperty(typeTextProp);

        TextProp textProp = new TextProp();
        textProp.setName(KEY_AUTO_GEN_FIELD_1);
        textProp.setDisplayName(new LocaleString("自动文本"));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        entryType.registerSimpleProperty(textProp);
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    /**
     * Handles OK. It keeps rows whose cached value column is filled and turns each row into a map
     * of its non-null properties, leaving out id. Each map is tagged with the used column key, and
     * the list goes to the parent under CUS_DYNAMIC_TYPE_RETURN_VALUE before the form closes.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            //获取表格值
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
            Map<String,Object> params=new HashMap<>();
            String useField = (String) this.getView().getPageCache().get(KEY_CACHE_USE_FIELD);
            // A null key means beforeBindData found no matching FieldRelationEnum, so nothing is
            // returned and the form stays open.
            if (useField == null) {
                this.getView().showTipNotification("类型不存在");
                return;
            }
            // A row is dropped when its value is null or, for strings, blank; e.g. text values
            // "A", "  " and null keep only the "A" row.
            List<Map<String,Object>> retVal = entryEntity.stream().filter(item -> {
                Object o = item.get(useField);
                if(o instanceof String){
                    return StringUtils.isNotBlank((String)o);
                }
                return o != null;
            }).map(itemObj -> {
                // Null property values are skipped because Collectors.toMap rejects null values,
                // and id is skipped so only field values are returned; e.g. a row with dimension
                // Region and text A becomes {eafc_arch_type=Region, eafc_auto_field_text=A} before
                // tagging.
                Map<String, Object> mapVal = properties.stream().filter(prop ->
                        prop != null
                                && !"id".equals(prop.getName())
                                && itemObj.get(prop.getName()) != null
                ).collect(Collectors.toMap(IMetadata::getName, prop -> {
                    return itemObj.get(prop.getName());
                }));
                return mapVal;
            }).peek(item->{
                item.put("CUS_DYNAMIC_USE_FIELD",useField);
            }).collect(Collectors.toList());
            params.put("CUS_DYNAMIC_TYPE_RETURN_VALUE", retVal);
            // Data is handed to the parent while the view is still open, then the popup closes.
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    public void beforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
        super.beforeCheckDataPermission(args);
    }

    /**
     * 在绑定数据之前触发该事件
     * 缓存值使用字段并设置标题
     *
     * @param e 事件参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String formId = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_FORM");
        String fieldKey = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_KEY");
        String displayName = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_DISPLAYNAME");
        // Resolves the caller form's metadata, then the property of the described field; findType
        // maps that property to a value column and a null result stops the setup here.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        DynamicProperty property = MetadataUtil.getDynamicPropertyByField(dataEntityType, fieldKey);
        AutoVolumeHelper.FieldRelationEnum findEnum = AutoVolumeHelper.FieldRelationEnum.findType(property);
        if (findEnum == null) {
            this.getView().showTipNotification("类型不存在");
            return;
        }
        // Control of the chosen column; only FieldEdit controls get the caption 明细值 (detail
        // value).
        Control control = this.getView().getControl(findEnum.getKey());
        //只要FieldEdit的子类
        if (control instanceof FieldEdit) {
            FieldEdit control2 = (FieldEdit) control;
            control2.setCaption(new LocaleString("明细值"));
        }
        // Every enum value other than the chosen one names a column to hide, so only the chosen
        // value column stays visible.
        String[] hideFields = Arrays.stream(AutoVolumeHelper.FieldRelationEnum.values()).filter(item -> item != findEnum).map(item -> {
            return item.getKey();
        }).toArray(String[]::new);
        this.getView().setVisible(false, hideFields);
        // For combo fields, the caller property's combo items are copied onto the combo control as
        // name/value pairs; an empty item list leaves the control's own items as they are.
        if (findEnum == AutoVolumeHelper.FieldRelationEnum.combo) {
            if (control instanceof ComboEdit) {
                ComboProp prop = (ComboProp) property;
                if (!prop.getComboItems().isEmpty()) {
                    ComboEdit comboEdit = (ComboEdit) control;
                    comboEdit.setComboItems(prop.getComboItems().stream().map(item -> new ComboItem(item.getName(), item.getValue())).collect(Collectors.toList()));
                }
            }
        }

        // Stored last, so the early return for a missing enum leaves the key unset, which click
        // then reports as 类型不存在.
        this.getView().getPageCache().put(KEY_CACHE_USE_FIELD, findEnum.getKey());

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The history arrives as a Base64 string of a serialized list of maps; each map seeds one
        // new row.
        String detailHistoryBase64 = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_DETAIL_HISTORY");
        List<Map<String, Object>> detailHistory = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(detailHistoryBase64);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        String displayName = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_DISPLAYNAME");
        for (int i = 0; i < detailHistory.size(); i++) {
            DynamicObject entry = entrys.addNew();
            Map<String, Object> detail = detailHistory.get(i);
            //取第一个键值对
            Map.Entry<String, Object> strMap = detail.entrySet().stream().findFirst().get();
            // Only the first entry of each map is written, as property name and value; e.g.
            // {eafc_auto_field_text=A} sets that column to A on a row whose dimension is the
            // display name.
            entry.set(KEY_ARCH_TYPE, displayName);
            entry.set(strMap.getKey(), strMap.getValue());
        }
    }

    /**
     * Clears a value in the cached column when another row already holds it and shows a tip;
     * changes to other columns and unchanged values are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first change in the set is checked.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object oldValue = changeData.getOldValue();
        String useField = this.getView().getPageCache().get(KEY_CACHE_USE_FIELD);
        //比较新旧值
        if (!ObjectUtils.notEqual(oldValue, changeData.getNewValue())) {
            // Equal old and new values, both null included, mean nothing changed, so no check
            // runs.
            return;
        }
        if (StringUtils.equals(useField, name)) {
            //校验明细值不重复
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
            //新值
            Object archFieldVal = this.getModel().getValue(useField, rowIndex);
            // Null or blank new values are never treated as duplicates, so emptying a cell always
            // passes.
            if (archFieldVal==null){
                return;
            }
            if(archFieldVal instanceof String){
                if (StringUtils.isBlank((String)archFieldVal)){
                    return;
                }
            }
            // A grid with a single row has nothing to clash with.
            if (entryEntity.size() > 1) {
                // The count includes the edited row itself, so a count above 1 means another row
                // matches; e.g. rows 5, 5 and 7 after editing the second to 5 give a count of 2.
                long count = entryEntity.stream().filter(item -> {
                    Object val = item.get(useField);
                    // Two dates are matched with DateUtils.compare, using mode 1 for the yearDate
                    // column and mode 3 for other date columns; any other pair uses null-tolerant
                    // equality.
                    if ((val instanceof Date) && (archFieldVal instanceof Date)) {
                        if (AutoVolumeHelper.FieldRelationEnum.yearDate.getKey().equals(useField)) {
                            return DateUtils.compare((Date) val, (Date) archFieldVal, 1);
                        }
                        return DateUtils.compare((Date) val, (Date) archFieldVal, 3);
                    }
                    return !ObjectUtils.notEqual(archFieldVal, val);
                }).count();
                if (count > 1) {
                    this.getView().showTipNotification("明细值不能重复");
                    // Clearing the cell fires propertyChanged again, but the null new value
                    // returns early above, so the check does not repeat.
                    this.getModel().setValue(useField, null, rowIndex);
                    return;
                }
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    /**
     * Builds an entry layout with the dimension column and one text column captioned with the
     * caller's display name; with a blank form id or field key it returns an empty entry keyed
     * entryap.
     */
    private EntryAp createDynamicEntryAp(FormShowParameter parameter) {
        String formId = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_FORM");
        String fieldKey = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_KEY");
        String displayName = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_DISPLAYNAME");
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(fieldKey)) {
            return entryAp;
        }

        EntryFieldAp typeFieldAp = new EntryFieldAp();
        typeFieldAp.setId(KEY_ARCH_TYPE);
        typeFieldAp.setKey(KEY_ARCH_TYPE);
        typeFieldAp.setName(new LocaleString("维度"));
        typeFieldAp.setBackColor("#FFFFFF");
        typeFieldAp.setFireUpdEvt(true);
        TextField typeField = new TextField();
        typeField.setId(KEY_ARCH_TYPE);
        typeField.setKey(KEY_ARCH_TYPE);
        typeFieldAp.setField(typeField);

        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(KEY_AUTO_GEN_FIELD_1);
        fieldAp.setKey(KEY_AUTO_GEN_FIELD_1);
        fieldAp.setName(new LocaleString(displayName));
        fieldAp.setBackColor("#FFFFFF");
        fieldAp.setFireUpdEvt(true);
        TextField field = new TextField();

        field.setId(KEY_AUTO_GEN_FIELD_1);
        field.setKey(KEY_AUTO_GEN_FIELD_1);
        fieldAp.setField(field);

        entryAp.getItems().add(typeFieldAp);
        entryAp.getItems().add(fieldAp);
        return entryAp;
    }

    /**
     * 创建动态面板
     *
     * @param parameter 参数
     * @return 面板
     */
    private FlexPanelAp createDynamicPanel(FormShowParameter parameter) {
        String formId = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_FORM");
        String fieldKey = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_KEY");
        String displayName = (String) parameter.getCustomParam("CUS_DYNAMIC_TYPE_DISPLAYNAME");
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(KEY_AUTO_GEN_FIELD_PANEL);
        // With a blank form id or field key only the empty panel is returned; otherwise it holds
        // one text field keyed KEY_AUTO_GEN_FIELD_1 and captioned with the display name.
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(fieldKey)) {
            return headPanelAp;
        }
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(KEY_AUTO_GEN_FIELD_1);
        fieldAp.setKey(KEY_AUTO_GEN_FIELD_1);
        fieldAp.setName(new LocaleString(displayName));
        fieldAp.setBackColor("#FFFFFF");
        fieldAp.setFireUpdEvt(true);
        TextField field = new TextField();

        field.setId(KEY_AUTO_GEN_FIELD_1);
        field.setKey(KEY_AUTO_GEN_FIELD_1);
        fieldAp.setField(field);
        headPanelAp.getItems().add(fieldAp);
        return headPanelAp;
    }
}
