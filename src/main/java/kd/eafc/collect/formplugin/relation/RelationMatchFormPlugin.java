/*
 * Edits a relation-matching rule. New and copied rules get a number from a per-day counter in the
 * distributed cache. The organization, source and target business-type pickers are narrowed to
 * allowed values, and modal dialogs edit each entry row's rule value and its source or target
 * condition. Each dialog's result comes back through closedCallBack, routed by action id: the raw
 * JSON goes into the row's "_TAG" field and a readable text into the visible field. Changing the
 * source or target resets the entry rows and refreshes the label that lists the target's index
 * fields. On save, every row needs a rule value, and its rule or its target condition must compare
 * at least one index field with equality.
 */
package kd.eafc.collect.formplugin.relation;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.eafc.collect.model.relation.RelationBusEnum;
import kd.eafc.collect.model.relation.RelationRuleDTO;
import kd.eafc.collect.model.relation.RelationRuleEnum;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 规则编辑单据插件类
 */
public class RelationMatchFormPlugin extends AbstractCommonFormPlugin implements BeforeF7SelectListener {

    /**
     * Callback id for the rule dialog. The condition dialogs use the clicked control's key as
     * their callback id instead, so closedCallBack can tell all three apart.
     */
    private static final String ACTION_RULE                 = "relation_rule";

    /**
     * Static and backed by the shared "eafc" cache region, so every form instance and every node
     * increments the same per-day counters.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * The date string is appended to this prefix, so each day counts from one in its own key.
     */
    private static final String REDIS_KEY = "matchrelation:no";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these three controls all reach click, which dispatches on the control key.
        addClickListeners("fpy_ruleconfig","fpy_srccondition","fpy_targetcondition");
        // A listener is attached only when the control exists and is a BasedataEdit. All three
        // controls share beforeF7Select, which tells them apart by key.
        Control arcOrgControl = this.getView().getControl("fpy_arcorg");
        if(arcOrgControl!=null && arcOrgControl instanceof BasedataEdit){
            ((BasedataEdit)(Object)arcOrgControl).addBeforeF7SelectListener(this);
        }

        Control businessSourceControl = this.getView().getControl("fpy_business_source");
        if(businessSourceControl!=null && businessSourceControl instanceof BasedataEdit){
            ((BasedataEdit)(Object)businessSourceControl).addBeforeF7SelectListener(this);
        }

        Control businessTargetControl = this.getView().getControl("fpy_business_target");
        if(businessTargetControl!=null && businessTargetControl instanceof BasedataEdit){
            ((BasedataEdit)(Object)businessTargetControl).addBeforeF7SelectListener(this);
        }
    }

    /**
     * Builds a new empty list on each call, so this plugin declares no custom keys.
     */
    protected List<String> getListenerCustomKeys(){
        return new ArrayList<>();
    }

    // 按日期递增的规则编号，计数器一天后过期
    private String getRuleNo(){

        // The same date string builds both the cache key and the number. For a date string D, the
        // third call that day gives "GL_D003". %03d pads to three digits and only widens past 999.
        String date = DateUtils.getDate("yyyyMMdd");
        // incrBy is applied in the shared cache, so two forms created at once get different
        // numbers. A number is used up even if the new rule is never saved.
        long incr = cache.incrBy(REDIS_KEY+date, 1);
        // The 24-hour expiry is reset on each call, so the key lasts one day after the last number
        // issued for that date.
        cache.expireAfter(REDIS_KEY + date, 24 * 60 * 60);

        return String.format("GL_%s%03d", date, incr);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source control's key chooses the branch below. Keys not listed do nothing.
        String key = ((Control) evt.getSource()).getKey();

        switch(key){
            case "fpy_ruleconfig": // 关联规则值
                {
                    // Every dialog works on the entry's current row. The row index travels to the
                    // dialog as rowNum and comes back with the result, so the result lands on that
                    // row even if the selection has changed since.
                    int row = this.getModel().getEntryCurrentRowIndex("fpy_entryentity");
                    // The stored rule JSON and the row's target condition JSON are both passed, so
                    // the dialog can show the current rule and take the target condition into
                    // account.
                    String entity = (String)this.getModel().getValue("fpy_ruleconfigval_TAG",row);
                    String tarConditionValue = (String)this.getModel().getValue("fpy_targetcondition_val_TAG",row);
                    showRuleForm(row,entity,tarConditionValue);
                }
                break;
            // Falls through. Both condition controls share one handler, and the key picks the
            // hidden field and the business type.
            case "fpy_srccondition": // 源单适用条件
            case "fpy_targetcondition": // 目标单适用条件
                handleConditionForm(key);
                break;
        }
    }

    private void handleConditionForm(String key) {
        int row = this.getModel().getEntryCurrentRowIndex("fpy_entryentity");
        // For the key "fpy_srccondition" this reads "fpy_srccondition_val_TAG", the hidden JSON of
        // the current condition.
        String conditionVal = (String)this.getModel().getValue(key+"_val_TAG",row);
        String entityNumber = getEntityNumber(key);
        showConditionForm(row,conditionVal,entityNumber,key);
    }

    private String getEntityNumber(String key) {
        // Any key other than "fpy_srccondition" maps to the target business type.
        String businessKey = key.equals("fpy_srccondition") ? "fpy_business_source" : "fpy_business_target";
        DynamicObject businessType = (DynamicObject)this.getModel().getValue(businessKey);
        if(businessType != null) {
            // eafc_billid holds the entity number of the chosen bill type. When no business type
            // is chosen, an empty string is returned.
            return businessType.getString("eafc_billid");
        }
        return "";
    }

    private void showConditionForm(int row, String conditionVal, String entityNumber, String actionKey) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("fpy_relation_condition");
        sp.getOpenStyle().setShowType(ShowType.Modal);
        // The clicked key doubles as the callback id, which closedCallBack checks to pick the
        // condition handler and the field to write.
        CloseCallBack ccb = new CloseCallBack(this, actionKey);
        sp.setCloseCallBack(ccb);
        sp.setCustomParam("rowNum",row);
        sp.setCustomParam("entitynumber",entityNumber);
        sp.setCustomParam("condition_value",conditionVal);
        this.getView().showForm(sp);
    }

    private void showRuleForm(int row, String configVal, String tarConditionValue) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("fpy_relation_rule");
        sp.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack ccb = new CloseCallBack(this, ACTION_RULE);
        sp.setCloseCallBack(ccb);
        sp.setCustomParam("rowNum",row);
        // The parameters above are already set. If either type is missing, only the error is shown
        // and the dialog never opens.
        DynamicObject source = (DynamicObject)this.getModel().getValue("fpy_business_source");
        DynamicObject target = (DynamicObject)this.getModel().getValue("fpy_business_target");
        if (source==null || target==null){
            this.getView().showErrorNotification("请先选择源单与目标单类型。");
            return;
        }
        sp.setCustomParam("source",source.getString("eafc_billid"));
        sp.setCustomParam("target",target.getString("eafc_billid"));
        // The index fields come from the RelationBusEnum entry for this source/target number pair.
        // The dialog receives them as a comma-separated string.
        sp.setCustomParam("targetIndex",RelationBusEnum.getEnumByBusNum(source.getString("number"),target.getString("number")).getTarIndexField());
        sp.setCustomParam("rule_val",configVal);
        sp.setCustomParam("tarConditionValue",tarConditionValue);
        this.getView().showForm(sp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (ACTION_RULE.equals(actionId)) {
            // When the return data is null, nothing is written to the row.
            Map<String,Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnDataMap != null) {
                handleRuleReturnData(returnDataMap);
            }
        } else if ("fpy_srccondition".equals(actionId) || "fpy_targetcondition".equals(actionId)) {
            Map<String,Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if(returnDataMap != null) {
                handleConditionReturnData(returnDataMap,actionId);
            }
        }
    }

    private void handleRuleReturnData(Map<String, Object> dataMap) {
        // rowNum is the index that showRuleForm sent, returned by the dialog unchanged.
        int row = (Integer) dataMap.get("rowNum");
        List<RelationRuleDTO> ruleList = (List<RelationRuleDTO>) dataMap.get("rule_val");
        // The hidden field keeps the full rule list as JSON for the save check. The visible field
        // gets the text from printList.
        this.getModel().setValue("fpy_ruleconfigval_TAG", JSON.toJSONString(ruleList), row);
        String rulePrintVal = RelationRuleDTO.printList(ruleList,false);
        this.getModel().setValue("fpy_ruleconfig",rulePrintVal,row);
    }

    private void handleConditionReturnData(Map<String, Object> dataMap, String actionId) {
        int row = (Integer)dataMap.get("rowNum");
        String conditionVal = (String)dataMap.get("condition_value");
        // A blank result leaves the row's hidden JSON and visible text untouched.
        if (StringUtils.isNotBlank(conditionVal)) {
            this.getModel().setValue(actionId+"_val_TAG", conditionVal, row);
            // The condition JSON is turned back into a FilterCondition and built against the
            // metadata of the currently chosen business type. The second script, when not blank,
            // becomes the visible description.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionVal, FilterCondition.class);
            String entityNumber = getEntityNumber(actionId);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            String desc = "";
            // A condition with no filter rows gives an empty description.
            if(filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                String[] scripts = filterBuilder.buildFilterScript();
                if (StringUtils.isNotBlank(scripts[1])) {
                    desc = scripts[1];
                }
            }
            // The description is capped at 1024 characters. A 1500-character script keeps only its
            // first 1024.
            if(desc.length() > 1024) {
                desc = desc.substring(0,1024);
            }
            this.getModel().setValue(actionId,desc,row);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // afterCopyData also draws a fresh number, so a copied rule never keeps the original's
        // number.
        String ruleNo = getRuleNo();
        this.getModel().setValue("number",ruleNo);
        //关联单据实体
        DynamicObject source = (DynamicObject)this.getModel().getValue("fpy_business_source");
        DynamicObject target = (DynamicObject)this.getModel().getValue("fpy_business_target");
        // The relation entity is set only when both types are already filled, for example from
        // defaults.
        if(source!=null && target!=null) {
            this.getModel().setValue("fpy_relation_entity", RelationBusEnum.getEnumByBusNum(source.getString("number"), target.getString("number")).getRelationEntity());
        }
        // loadNotice itself returns early unless both types are present.
        loadNotice();
    }

    public void loadNotice(){
        DynamicObject source = (DynamicObject)this.getModel().getValue("fpy_business_source");
        DynamicObject target = (DynamicObject)this.getModel().getValue("fpy_business_target");
        if(source==null || target==null) {
            return;
        }
        // The index fields are full field names separated by commas. getTargetIndexName turns them
        // into captions for the label.
        String targetIndexes = RelationBusEnum.getEnumByBusNum(source.getString("number"),target.getString("number")).getTarIndexField();
        String targetIndexesName = getTargetIndexName(targetIndexes,target);
        String notice = String.format("目标单据索引字段：%s",targetIndexesName);
        Label label = (Label)this.getControl("fpy_labelap");
        label.setText(notice);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        String ruleNo = getRuleNo();
        this.getModel().setValue("number",ruleNo);
    }

    /**
     * 属性值修改事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, for both the new value and the row
        // index.
        Object newValue = valueSet[0].getNewValue();
        int entryentity = valueSet[0].getRowIndex();
        switch(key){
            case "fpy_business_source":
                DynamicObject source = (DynamicObject)e.getChangeSet()[0].getNewValue();
                DynamicObject target = (DynamicObject)this.getModel().getValue("fpy_business_target");
                // Allowed targets depend on the source (see beforeF7Select), so the target is
                // cleared. The rows are then replaced by one blank row, and loadNotice returns
                // early because the target is now empty.
                this.getModel().setValue("fpy_business_target",null);
                this.getModel().deleteEntryData("fpy_entryentity");
                this.getModel().createNewEntryRow("fpy_entryentity");
                loadNotice();
                break;
            case "fpy_business_target":
                // A null or empty new value, such as the clearing done when the source changes,
                // skips the reset. Rows stay as they are until a real target is picked.
                if (newValue != null && !"".equals(newValue)) {
                    DynamicObject targetObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    DynamicObject sourceObj = (DynamicObject) this.getModel().getValue("fpy_business_source");
                    if(sourceObj != null) {
                        // The relation entity is set only when a source is present. The rows are
                        // reset either way.
                        this.getModel().setValue("fpy_relation_entity", RelationBusEnum.getEnumByBusNum(sourceObj.getString("number"), targetObj.getString("number")).getRelationEntity());
                    }
                    this.getModel().deleteEntryData("fpy_entryentity");
                    this.getModel().createNewEntryRow("fpy_entryentity");
                    loadNotice();
                }
                break;
            case "fpy_srccondition": // 源单适用条件
                // When the visible condition text is cleared, both hidden values on that row are
                // cleared too. Otherwise the save check would still read the old condition JSON.
                if(newValue == null || "".equals(newValue)){
                    this.getModel().setValue("fpy_srccondition_val",null,entryentity);
                    this.getModel().setValue("fpy_srccondition_val_TAG",null,entryentity);
                }
                break;
            case "fpy_targetcondition": // 目标单适用条件
                if(newValue == null || "".equals(newValue)){
                    this.getModel().setValue("fpy_targetcondition_val",null,entryentity);
                    this.getModel().setValue("fpy_targetcondition_val_TAG",null,entryentity);
                }
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit)evt.getSource();
        String key = source.getKey();
        // 业务归集组织
        if("fpy_arcorg".equals(key)) {
            FormShowParameter showParameter = evt.getFormShowParameter();
            // The org list is limited to the ids returned by the inherited getPermOrgIds(false).
            showParameter.setHasRight(true);
            List<Long> permOrgIds = getPermOrgIds(false);
            evt.getCustomQFilters().add(new QFilter("id", "in", permOrgIds));
        } else if("fpy_business_source".equals(key)){
            // Only business types whose number RelationBusEnum knows as a source can be picked.
            QFilter qFilter = new QFilter("number", "in", RelationBusEnum.getAllSrcBusNum());
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }else if("fpy_business_target".equals(key)){
            DynamicObject sourceObj = (DynamicObject) this.getModel().getValue("fpy_business_source");
            QFilter qFilter;
            // Without a source, any known target number is offered. With a source, only targets
            // paired with that source number are offered.
            if(sourceObj==null) {
                 qFilter = new QFilter("number", "in", RelationBusEnum.getAllTarBusNum());
            }else{
                qFilter = new QFilter("number", "in", RelationBusEnum.getTarBusNumBySrc (sourceObj.getString("number")));
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Only the save operation is checked; other operations pass unchanged.
        if("save".equals(operationKey)){
            DynamicObject source = (DynamicObject) this.getModel().getValue("fpy_business_source");
            DynamicObject target = (DynamicObject) this.getModel().getValue("fpy_business_target");
            if (source == null || target == null) {
                this.getView().showTipNotification("请先选择源单与目标单类型。");
                args.setCancel(true);
                return;
            }
            // These index fields are read once and used for every row below.
            String targetIndexes = RelationBusEnum.getEnumByBusNum(source.getString("number"),target.getString("number")).getTarIndexField();
            DynamicObjectCollection entryList = this.getModel().getEntryEntity("fpy_entryentity");
            // An empty entry cancels the save.
            if(entryList.size() == 0) {
                this.getView().showTipNotification("请填写自动组件规则");
                args.setCancel(true);
                return;
            }
            // The first failing row cancels the save, and its seq appears in the tip. Rows after
            // it are not checked in that pass.
            for (DynamicObject entry : entryList) {
                String targetConditionValue = entry.getString("fpy_targetcondition_val_TAG");
                String ruleConfigValue = entry.getString("fpy_ruleconfigval_TAG");
                int seq = entry.getInt("seq");

                // An empty rule value is rejected here, before tarRuleContainIndex parses it.
                if (StringUtils.isEmpty(ruleConfigValue)) {
                    this.getView().showTipNotification(String.format("第%s行关联规则值不能为空",seq));
                    args.setCancel(true);
                    return;
                }

                // Either check passing is enough. A row fails only when neither its target
                // condition nor its rule compares an index field with equality.
                boolean conditionContainIndex = this.tarConditionContainIndex(targetConditionValue,targetIndexes);
                boolean ruleContainIndex = this.tarRuleContainIndex(ruleConfigValue,targetIndexes);

                // 条件，规则 中都不包含索引字段
                if (!conditionContainIndex && !ruleContainIndex) {
                    String propNameStr = this.getTargetIndexName(targetIndexes,target);
                    String tips = String.format("第%s行目标单据类型的【关联规则】或【目标单据适用条件】中必须包含至少一个索引字段且关系为等于，索引字段：%s",seq,propNameStr);
                    this.getView().showTipNotification(tips,10000);
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Turns the comma-separated index names into captions of the given target's entity, joined
     * with commas. An empty index string gives "".
     */
    public String getTargetIndexName(String targetIndexes,DynamicObject target){
        String billId = target.getString("eafc_billid");
        if (StringUtils.isNotEmpty(targetIndexes)) {
            List<String> propNameList = this.getPropName(Arrays.asList(targetIndexes.split(",")),billId);
            return StringUtils.join(propNameList,",");
        }
        return "";
    }


    /**
     * Parses the condition JSON and returns true at the first row that uses an index field with
     * the EQUAL compare type. With indexes "a,b", a row on "b" with EQUAL gives true, while "b"
     * with any other compare type does not count. An empty condition gives false.
     */
    public boolean tarConditionContainIndex (String  tarConditionValue,String targetIndexes){
        if (StringUtils.isNotEmpty(tarConditionValue)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(tarConditionValue, FilterCondition.class);
            List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
            for (SimpleFilterRow simpleFilterRow:simpleFilterRows) {
                String compareType = simpleFilterRow.getCompareType();
                String fieldName = simpleFilterRow.getFieldName();
                // A field counts as an index when its name equals one entry of the comma-separated
                // index string.
                if(Arrays.asList(targetIndexes.split(",")).contains(fieldName) && compareType.equals(CompareTypeEnum.EQUAL.getId())){
                    return true;
                }
            }

        }
        return false;
    }

    public boolean tarRuleContainIndex (String ruleConfigValue,String targetIndexes){
        // ruleConfigValue must be non-empty here; beforeDoOperation checks this before calling.
        List<RelationRuleDTO> ruleList = SerializationUtils.fromJsonStringToList(ruleConfigValue,RelationRuleDTO.class);
        for (RelationRuleDTO rule:ruleList) {
            String tarProp = rule.getTarProp();
            String relation = rule.getRelation();
            // Same test as for conditions, applied to the rule's target property and its relation:
            // the relation must equal RelationRuleEnum.EQUALS.
            if(Arrays.asList(targetIndexes.split(",")).contains(tarProp) && relation.equals(RelationRuleEnum.EQUALS.getValue())){
                return true;
            }
        }
        return false;
    }


    /**
     * 获取字段名称
     * @param propList
     * @return
     */
    private List<String> getPropName(List<String> propList,String entityName){
        // Index names with no matching field caption are dropped, so the result can be shorter
        // than the input list.
        List<FilterField> srcEntityFieldList = getEntityFields(entityName);
        List<String> resultList = new ArrayList<>();
        for (String prop : propList) {
            String propName = this.findFieldPropName(srcEntityFieldList,prop);
            if(StringUtils.isNotEmpty(propName)){
                resultList.add(propName);
            }
        }
        return resultList;
    }

    private List<FilterField> getEntityFields(String entityName){
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        // Fields whose property alias is empty are excluded, so they can never be matched to an
        // index name.
        return filterFields.stream().filter(o -> !o.isFieldPropAliasEmpty()).collect(Collectors.toList());
    }

    /**
     * 查找属性字段名称
     * @param filedList
     * @param fullName
     * @return
     */
    private String findFieldPropName(List<FilterField> filedList, String fullName) {
        // Matches on the full field name and returns the caption in the current locale from the
        // first match. It returns null when nothing matches, and getPropName then skips that name.
        return filedList.stream().filter(o -> o.getFullFieldName().equals(fullName)).map(o -> o.getCaption().getLocaleValue()).findFirst().orElseGet(() -> {
            return null;
        });
    }
}
