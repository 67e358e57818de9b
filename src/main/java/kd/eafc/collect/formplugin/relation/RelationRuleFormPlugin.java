/*
 * Backs a dialog where the user pairs fields of a source entity with fields of a target entity
 * through a match relation, then hands the rules back to the form that opened it. The opener
 * passes source, target, targetIndex, an optional rule_val and rowNum as custom parameters, and
 * preOpenForm refuses to open without the first three. afterCreateNewData fills the three combo
 * columns from entity metadata and the relation enum, then restores earlier rules from rule_val.
 * On confirm, beforeClick runs checkIndexData and can cancel. click then builds deduplicated
 * RelationRuleDTO rows, returns them with rowNum and closes the view.
 */
package kd.eafc.collect.formplugin.relation;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.eafc.collect.model.relation.RelationRuleDTO;
import kd.eafc.collect.model.relation.RelationRuleEnum;
import kd.eafc.common.license.LicenseFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RelationRuleFormPlugin extends LicenseFormPlugin {

    /**
     * 以下字段与业务无关，不使用
     */
    private static final Set<String> USELESS_FIELD_NAME = new HashSet<>(Arrays.asList("billno"));

    /**
     * 入参校验
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter sp = e.getFormShowParameter();
        String srcEntityType = (String) sp.getCustomParam("source");
        String tarEntityType = (String) sp.getCustomParam("target");
        String targetIndex = (String) sp.getCustomParam("targetIndex");
        // Later steps cast and split these values without null checks, so this cancellation keeps
        // them from failing; rule_val and rowNum are not required.
        if (srcEntityType == null || tarEntityType == null || targetIndex == null) {
            e.setCancel(true);
            e.setCancelMessage("打开表单失败:来源单据或目标单据或目标单据索引不能为空。");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.registerListener(e);
        this.addClickListeners("btnok");

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        // Tips are set before the parameter check below, so the label is filled even when the
        // combos stay empty.
        loadTips();

        FormShowParameter sp = this.getView().getFormShowParameter();
        String srcEntityType = (String) sp.getCustomParam("source");
        String tarEntityType = (String) sp.getCustomParam("target");

        if (srcEntityType == null || tarEntityType == null) {
            return;
        }

        // 初始化来源单据字段下拉列表
        this.fillEntityFieldCombo(srcEntityType, "fpy_srcfields");

        // 初始化目标单据字段下拉列表
        this.fillEntityFieldCombo(tarEntityType, "fpy_targetfields");

        // 初始化匹配关系下拉列表
        this.fillRelationCombo();

        // Runs after the combos are filled, because the restored rows hold full field names and
        // relation values that are items of those combos.
        this.fillOriginData();
    }

    /**
     * The second tip states the rule that checkIndexData enforces: at least one row must pair a
     * targetIndex field with the equals relation.
     */
    public void loadTips() {
        StringBuilder sb = new StringBuilder();
        sb.append("1、如果来源或者目标单据通过在线归档方式带入了关系id，推荐优先使用该字段进行关联（id对应字段：唯一编码）\n");
        sb.append("2、来源单据与目标单据关联字段中，至少设置一项包含索引字段，且为“等于”关系的条件\n");
        sb.append("3、关联设置多条规则时，关系为“且”取组合条件进行关联\n");
        sb.append("4、规则设置中的关联字段必须有值（具体字段是否赋值可查看预归档文件池）\n");
        Label label = this.getControl("fpy_labelap");
        label.setText(sb.toString());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            if ("btnok".equals(key)) {
                DynamicObjectCollection entryList = this.getModel()
                        .getEntryEntity("fpy_entryentity");
                // beforeClick has already run checkIndexData for this button; this branch only
                // checks that the entry table has at least one row before returning data.
                if (entryList.size() > 0) {
                    this.returnDataToParent();
                } else {
                    this.getView().showErrorNotification("请至少填写一行数据。");
                }
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // With zero rows checkIndexData returns the index message, because no row can set
            // existIndex; cancelling the event stops the confirmation here.
            String tips = this.checkIndexData();
            if (StringUtils.isNotEmpty(tips)) {
                this.getView().showTipNotification(tips, 10000);
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Each item shows the field caption and stores getFullFieldName as its value; checkIndexData
     * and returnDataToParent later look up those full names in the same field lists.
     */
    private void fillEntityFieldCombo(String entityName, String comboPropName) {
        ComboEdit combo = this.getControl(comboPropName);
        List<FilterField> fields = this.getEntityFields(entityName);
        this.removeUselessField(fields);
        List<ComboItem> items = fields.stream()
                .map((o) -> new ComboItem(o.getCaption(), o.getFullFieldName()))
                .collect(Collectors.toList());
        combo.setComboItems(items);
    }

    private void removeUselessField(List<FilterField> fields) {
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        // Fields with an empty bare name are dropped too, so no combo item has an empty name.
        fields.removeIf((field) -> StringUtils.isEmpty(field.getFieldName())
                || USELESS_FIELD_NAME.contains(field.getFieldName()));
    }

    /**
     * Fields whose prop alias is empty are filtered out here, so combo filling, validation and
     * name lookup all work on the same reduced list.
     */
    private List<FilterField> getEntityFields(String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        return filterFields.stream().filter((o) -> !o.isFieldPropAliasEmpty()).collect(Collectors.toList());
    }

    private void fillRelationCombo() {

        ComboEdit combo = this.getControl("fpy_relation");
        List<ComboItem> comboItems = RelationRuleEnum.transToComboItems();
        combo.setComboItems(comboItems);
    }

    /**
     * rule_val is a JSON array of RelationRuleDTO. Each element becomes one entry row holding
     * srcProp, relation and tarProp, in the order the fields are added to the setter. A missing or
     * empty string, or an empty array, adds no rows.
     */
    private void fillOriginData() {

        FormShowParameter sp = this.getView().getFormShowParameter();
        String configVal = (String) sp.getCustomParam("rule_val");
        List<RelationRuleDTO> configList = null;
        if (StringUtils.isNotEmpty(configVal)) {
            configList = JSON.parseArray(configVal, RelationRuleDTO.class);
        }

        if (configList != null && configList.size() > 0) {

            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            TableValueSetter tv = new TableValueSetter();
            tv.addField("fpy_srcfields");
            tv.addField("fpy_relation");
            tv.addField("fpy_targetfields");
            Iterator configIterator = configList.iterator();
            while (configIterator.hasNext()) {
                RelationRuleDTO configBean = (RelationRuleDTO) configIterator.next();
                tv.addRow(new Object[]{configBean.getSrcProp(), configBean.getRelation(), configBean.getTarProp()});
            }
            // All rows are created in one batch call on fpy_entryentity.
            model.batchCreateNewEntryRow("fpy_entryentity", tv);
        }
    }

    /**
     * 校验各行字段非空且来源字段与目标字段类型一致，返回提示信息，校验通过时为空串
     */
    private String checkIndexData() {
        DynamicObjectCollection entryList = this.getModel().getEntryEntity("fpy_entryentity");
        String targetIndexes = (String)this.getView().getFormShowParameter().getCustomParam("targetIndex");
        FormShowParameter sp = this.getView().getFormShowParameter();
        List<FilterField> srcEntityFieldList = this.getEntityFields((String)sp.getCustomParam("source"));
        List<FilterField> tarEntityFieldList = this.getEntityFields((String)sp.getCustomParam("target"));
        // Set by any row whose target field is one of the comma-separated targetIndex items and
        // whose relation equals RelationRuleEnum.EQUALS. It is checked only after every row
        // passes, and rows are checked in order, so the first failing row's message is what the
        // user sees.
        boolean existIndex = false;
        for (int i = 0; i < entryList.size(); i++){
            String tarProp = (String)this.getModel().getValue("fpy_targetfields", i);
            String relation = (String)this.getModel().getValue("fpy_relation", i);
            String srcProp = (String)this.getModel().getValue("fpy_srcfields", i);
            if (tarProp == null || relation == null || srcProp == null) {
                return "源单字段、匹配关系、目标字段都不能为空";
            }
            // targetIndex is split at its commas and the field must equal one of its items.
            if(Arrays.asList(targetIndexes.split(",")).contains(tarProp) && relation.equals(RelationRuleEnum.EQUALS.getValue())){
                existIndex = true;
            }
            // 字段类型校验
            IDataEntityProperty srcPropType = this.findFieldPropType(srcEntityFieldList, srcProp);
            IDataEntityProperty tarPropType = this.findFieldPropType(tarEntityFieldList, tarProp);
            String srcPropName = this.findFieldPropName(srcEntityFieldList, srcProp);
            String tarPropName = this.findFieldPropName(tarEntityFieldList, tarProp);
            if (!this.checkDataType(srcPropType, tarPropType)){
                return String.format("源字段和目标字段类型不一致，源字段：%s，目标字段：%s", srcPropName, tarPropName);
            }
        }
        if (!existIndex) {
            return "来源单据与目标单据关联字段中，至少设置一项包含索引字段，且为“等于”关系的条件";
        }
        return "";
    }

    /**
     * 判断条件中是否有索引字段的等于条件
     */
    public boolean tarConditionContainIndex(String tarConditionValue, String targetIndexes){
        // 判断包含索引条件
        if (StringUtils.isNotEmpty(tarConditionValue)) {
            // The input is a serialized FilterCondition. The method returns true at the first row
            // whose field name is one of targetIndexes and whose compare type is EQUAL. Empty
            // input gives false.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(tarConditionValue, FilterCondition.class);
            List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
            for (SimpleFilterRow simpleFilterRow : simpleFilterRows){
                String compareType = simpleFilterRow.getCompareType();
                String fieldName = simpleFilterRow.getFieldName();
                // Items are compared whole and untrimmed: with targetIndexes "a,b", an EQUAL row
                // on field "b" returns true, but a field written as " b" would not match.
                if(Arrays.asList(targetIndexes.split(",")).contains(fieldName) && compareType.equals(CompareTypeEnum.EQUAL.getId())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only date versus non-date is compared: for example, a DateTimeProp source with a text target
     * fails, while a text source with a decimal target passes.
     */
    private boolean checkDataType(IDataEntityProperty srcPropType, IDataEntityProperty tarPropType) {
        boolean allDate = this.isDateTime(srcPropType) && this.isDateTime(tarPropType);
        boolean noneDate = !this.isDateTime(srcPropType) && !this.isDateTime(tarPropType);
        return allDate || noneDate;
    }

    private boolean isDateTime(IDataEntityProperty propType) {
        return propType instanceof DateTimeProp;
    }

    /**
     * Maps each full field name to its caption for the given entity and skips names that give no
     * caption or an empty one, so the result can be shorter than propList.
     */
    private List<String> getPropName(List<String> propList, String entityName) {

        List<FilterField> srcEntityFieldList = this.getEntityFields(entityName);
        List<String> resultList = new ArrayList<>();
        for (String prop : propList) {
            String propName = this.findFieldPropName(srcEntityFieldList, prop);
            if (StringUtils.isNotEmpty(propName)) {
                resultList.add(propName);
            }
        }
        return resultList;
    }

    /**
     * Reads each row again from the model instead of reusing the checkIndexData results; indexFlag
     * uses the same targetIndex and EQUALS test as that check.
     */
    private void returnDataToParent() {

        FormShowParameter sp = this.getView().getFormShowParameter();
        DynamicObjectCollection entryList = this.getModel()
                .getEntryEntity("fpy_entryentity");
        List<RelationRuleDTO> configList = new ArrayList<RelationRuleDTO>(entryList.size());
        List<FilterField> srcEntityFieldList = this.getEntityFields((String) sp.getCustomParam("source"));
        List<FilterField> tarEntityFieldList = this.getEntityFields((String) sp.getCustomParam("target"));
        String targetIndexes = (String) sp.getCustomParam("targetIndex");

        Set<String> propSet = new HashSet<String>();
        // 存入当前行，并进行去重
        for (int i = 0; i < entryList.size(); i++) {
            RelationRuleDTO ruleDTO = new RelationRuleDTO();
            String srcProp = (String) this.getModel().getValue("fpy_srcfields", i);
            String tarProp = (String) this.getModel().getValue("fpy_targetfields", i);
            String relation = (String) this.getModel().getValue("fpy_relation", i);
            // The key is the three values joined without a separator. When two rows give the same
            // key, only the first becomes a DTO, so the returned list can be shorter than the
            // table.
            String propStr = srcProp + tarProp + relation;
            if (propSet.add(propStr)) {
                ruleDTO.setSrcProp(srcProp);
                ruleDTO.setSrcPropName(this.findFieldPropName(srcEntityFieldList, srcProp));
                ruleDTO.setTarProp(tarProp);
                ruleDTO.setTarPropName(this.findFieldPropName(tarEntityFieldList, tarProp));
                ruleDTO.setRelation(relation);
                if (Arrays.asList(targetIndexes.split(",")).contains(tarProp) && relation.equals(RelationRuleEnum.EQUALS.getValue())) {
                    ruleDTO.setIndexFlag(true);
                }
                ruleDTO.validate();
                configList.add(ruleDTO);
            }
        }

        // rowNum is echoed unchanged from the opening parameters; rule_val holds the DTO list
        // itself, not the JSON string that fillOriginData reads.
        Map<String, Object> configMap = new HashMap<>(4);
        configMap.put("rowNum", sp.getCustomParam("rowNum"));
        configMap.put("rule_val", configList);
        this.getView().returnDataToParent(configMap);
        this.getView().close();
    }

    private String findFieldPropName(List<FilterField> filedList, String fullName) {

        // Takes the first field whose full name matches and uses its caption's locale value; gives
        // null when nothing matches.
        return filedList.stream().filter((o) -> o.getFullFieldName().equals(fullName)).map((o) -> o.getCaption().getLocaleValue()).findFirst().orElseGet(() -> null);
    }

    private IDataEntityProperty findFieldPropType(List<FilterField> filedList, String fullName) {
        // Same lookup as findFieldPropName, but returns the field's property, whose class
        // checkDataType inspects; gives null when nothing matches.
        return filedList.stream().filter((o) -> o.getFullFieldName().equals(fullName)).map((o) -> o.getFieldProp()).findFirst().orElseGet(() -> null);
    }
}
