/*
 * Lets a user pick target business types for one source business type and then starts relation
 * matching for a set of selected rows. Opening requires the custom parameters rowIds and
 * businessNumber; the business type for businessNumber is loaded into fpy_source, and the
 * fpy_targets picker is narrowed through BUSINESS_MAP. On the match_relation operation,
 * beforeDoOperation loads the rows and the enabled matching configurations, grouped by archive
 * organization. It checks that every organization of the rows has a configuration for every chosen
 * target, and on success caches the grouped map in the page cache. afterDoOperation reads that
 * cache back and hands the rows, source, targets, map and organization to
 * RelationHandleHelper.handle on a background thread, so the two methods must run in that order
 * for the same operation.
 */
package kd.eafc.collect.formplugin.relation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.model.relation.RelationConfigDTO;
import kd.eafc.collect.service.relation.RelationHandleHelper;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RelationChoiceFormPlugin extends AbstractCommonFormPlugin implements BeforeF7SelectListener {

    /**
     * Maps a source business-type number to the target numbers that may be picked in fpy_targets.
     * For example, source "HD" may pick "PZ" or "DY", while "PZ" and "DY" may only pick "HD". A
     * number that is not a key gets no filter at all.
     */
    public static final Map<String, List<String>> BUSINESS_MAP = new HashMap<String, List<String>>() {
        {
            put("PZ", Arrays.asList("HD"));
            put("HD", Arrays.asList("PZ", "DY"));
            put("DY", Arrays.asList("HD"));
        }
    };

    /**
     * Same text as the page-cache key that checkRelationConfig writes and afterDoOperation reads;
     * both of those use the literal string.
     */
    public static final String CACHE_KEY = "relation_config";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only when fpy_targets exists and is a basedata field; otherwise
        // beforeF7Select is never called.
        final Control targetsControl = this.getView().getControl("fpy_targets");
        if (targetsControl != null && (Object )targetsControl instanceof BasedataEdit) {
            ((BasedataEdit)(Object)targetsControl).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        FormShowParameter sp = e.getFormShowParameter();
        Object rowIds = sp.getCustomParam("rowIds");
        String businessNumber = (String) sp.getCustomParam("businessNumber");

        // Later steps cast rowIds and look up businessNumber without checks, so opening is refused
        // when either is missing. The message says the id and the category code must not be empty.
        if(rowIds == null || StringUtils.isBlank(businessNumber)) {
            e.setCancel(true);
            e.setCancelMessage("打开表单失败:id和分类代码不能为空。");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String businessNumber = (String) this.getView().getFormShowParameter().getCustomParam("businessNumber");
        // fpy_source supplies the entity of the selected rows (eafc_billid), the display name and
        // the id used to find configurations.
        DynamicObject source = getBusinessType(businessNumber);
        this.getModel().setValue("fpy_source", source);
    }

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    private DynamicObject getBusinessType(String businessNumber) {
        // Loads every field of the business type whose number equals businessNumber; the result is
        // null if none matches.
        return BusinessDataServiceHelper.loadSingle("eafc_business_type", EafcUtil.getAllFieldSql("eafc_business_type"), new QFilter[]{new QFilter("number", "=", businessNumber)});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("match_relation".equals(operate.getOperateKey())) {
            Object rowIds = getView().getFormShowParameter().getCustomParam("rowIds");
            JSONArray idArray = (JSONArray) rowIds;
            // More than 10000 selected ids cancels the operation with a tip. For example, 10000
            // rows pass and 10001 are rejected.
            if(idArray.size() > 10000){
                this.getView().showTipNotification("勾选数量不能超过10000条");
                args.setCancel(true);
                return;
            }

            DynamicObject source = (DynamicObject) this.getModel().getValue("fpy_source");
            String entityName = source.getString("eafc_billid");
            String sourceName = source.getString("name");
            // The rows are loaded as the entity type named by the source's eafc_billid. When none
            // of the ids resolve, the operation is cancelled without a message.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idArray.toArray(), (DynamicObjectType)EntityMetadataCache.getDataEntityType(entityName));
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                args.setCancel(true);
                return;
            }

            Map<Long, List<RelationConfigDTO>> configMap = getExitConfigs();
            List<DynamicObject> targetList = getTargetList();
            String targetNames = targetList.stream().map(target -> target.getString("name")).collect(Collectors.joining(","));
            // A null map means no enabled configuration links this source to any chosen target.
            // One tip then names the source and all target names joined by commas.
            if (configMap == null) {
                this.getView().showTipNotification(String.format("不存在来源单据为%s、目标单据为%s的组件方案，请先配置", sourceName, targetNames));
                args.setCancel(true);
                return;
            }

            List<String> tipsList = checkRelationConfig(dynamicObjects, configMap, sourceName, targetList);
            // Any per-organization gap cancels the operation. When the list is empty,
            // checkRelationConfig has already written the config map to the page cache.
            if (CollectionUtils.isNotEmpty(tipsList)) {
                showMessage(tipsList, dynamicObjects.length);
                args.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("match_relation")){
            // Reads the map that checkRelationConfig cached during beforeDoOperation of this same
            // operation.
            String orgConfig = getPageCache().get("relation_config");
            Map<Long, List<RelationConfigDTO>> orgConfigMap = JSON.parseObject(orgConfig  , new TypeReference<Map<Long, List<RelationConfigDTO>>>(){}, new Feature[0]);

            Object rowIds = this.getView().getFormShowParameter().getCustomParam("rowIds");
            JSONArray idArray = (JSONArray)rowIds;
            DynamicObject source = (DynamicObject) this.getModel().getValue("fpy_source");
            List<DynamicObject> targetList = getTargetList();
            String entityName = source.getString("eafc_billid");
            // Reloads only id and eafc_arcorg for the selected rows, which is all the matching
            // step is given from them.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, "id, eafc_arcorg", new QFilter[]{new QFilter("id", "in", idArray)});
            DynamicObject arcorg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
            // Matching runs once on a pooled thread that carries the request context, so the
            // operation returns without waiting for the result.
            ThreadPools.executeOnceIncludeRequestContext("relationAutoMatch", () -> RelationHandleHelper.handle(dynamicObjects, source, targetList, orgConfigMap, arcorg));

        }
    }

    /**
     * Collects the distinct archive organizations of the rows. An organization missing from
     * configMap yields one message naming all targets. Otherwise each target whose number matches
     * no configuration's target number yields its own message. For example, if organization A has
     * a configuration only for PZ and the targets are PZ and DY, one message about DY results. An
     * organization's full configuration list goes into resultMap once any target matches. The map
     * is cached only when there are no messages; otherwise the cache is left as it was. The
     * returned list holds the messages.
     */
    public List<String> checkRelationConfig(DynamicObject[] dynamicObjects, Map<Long, List<RelationConfigDTO>> configMap, String sourceName, List<DynamicObject> targetList) {
        Set<Long> arcOrgSet = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getDynamicObject("eafc_arcorg").getLong("id")).collect(Collectors.toSet());
        String targetNames = targetList.stream().map(target -> target.getString("name")).collect(Collectors.joining(","));
        List<String> nonExistingOrgs = new ArrayList<>();
        Map<Long, List<RelationConfigDTO>> resultMap = new HashMap<>();
        for (Long orgId : arcOrgSet) {
            // The name is looked up once per distinct organization, not once per row, and each
            // lookup loads a record.
            String orgName = getArcOrgName(orgId);
            if (!configMap.containsKey(orgId)) {
                nonExistingOrgs.add(String.format("组织：%s，不存在来源单据为%s、目标单据为%s的组件方案，请先配置", orgName, sourceName, targetNames));
            } else {
                List<RelationConfigDTO> configDTOS = configMap.get(orgId);
                for (DynamicObject target : targetList) {
                    boolean exists = configDTOS.stream().anyMatch(rule -> rule.getTargetNumber().equals(target.getString("number")));
                    if (!exists) {
                        nonExistingOrgs.add(String.format("组织：%s，不存在来源单据为%s、目标单据为%s的组件方案，请先配置", orgName, sourceName, target.getString("name")));
                    }else {
                        resultMap.put(orgId, configDTOS);
                    }
                }

            }
        }
        if(CollectionUtils.isEmpty(nonExistingOrgs)){
            this.getPageCache().put("relation_config", JSONObject.toJSONString(resultMap));
        }
        return nonExistingOrgs;
    }

    public String getArcOrgName(Long orgId) {
        // Loads the eafc_arc_org record by primary key and returns its name.
        return BusinessDataServiceHelper.loadSingle(orgId, "eafc_arc_org").getString("name");
    }

    /**
     * Shows the messages as one failed operation result, with each message as a warning under the
     * title "操作提示" and the bill count set to totalNum. An empty list shows nothing.
     */
    public void showMessage(List<String> messages, int totalNum) {
        if(CollectionUtils.isEmpty(messages)){
            return;
        }
        String title = "操作提示";
        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(false);
        operationResult.setMessage("");
        for (String msg : messages) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Warning);
            errorInfo.setMessage(msg);
            errorInfo.setTitle(title);
            operationResult.addErrorInfo(errorInfo);
        }
        operationResult.setShowMessage(false);
        operationResult.setBillCount(totalNum);
        this.getView().showOperationResult(operationResult, title);
    }

    /**
     * Loads the matching configurations whose source is fpy_source, whose target is one of the
     * chosen targets and whose enable flag is on. Records that RelationConfigDTO.toDTO turns into
     * null are dropped. The list is then inverted to archive organization id → configurations: a
     * configuration listing organizations 1 and 2 appears under both keys. The result is null only
     * when the query finds no records; if every record converts to null, the map is empty instead.
     */
    private Map<Long, List<RelationConfigDTO>> getExitConfigs() {
        // 获取查询条件
        DynamicObject source = (DynamicObject) this.getModel().getValue("fpy_source");
        QFilter filter1 = new QFilter("fpy_business_source","=", source.getLong("id"));
        List<Object> targetIds = getTargetList().stream().map(target -> target.getPkValue()).collect(Collectors.toList());
        QFilter filter2 = new QFilter("fpy_business_target","in", targetIds);
        // Only records whose enable equals the value of FpyMatchRelateConfConstant.Enable.VAR_1
        // are read.
        QFilter filter4 = new QFilter("enable","=", FpyMatchRelateConfConstant.Enable.VAR_1.getValue());
        DynamicObject[] configObjs = BusinessDataServiceHelper.load("fpy_match_relation_conf", EafcUtil.getAllFieldSql("fpy_match_relation_conf"), new QFilter[]{filter1, filter2, filter4});

        if (configObjs != null && configObjs.length != 0){
            List<RelationConfigDTO> configList = new ArrayList<>();
            for (DynamicObject dynamicObject : configObjs) {
                RelationConfigDTO dto = RelationConfigDTO.toDTO(dynamicObject);
                if(dto != null){
                    configList.add(dto);
                }
            }
            return configList.stream().flatMap(config -> config.getArcOrgList().stream().map(orgId -> new AbstractMap.SimpleEntry<>(orgId, config))).collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, Collectors.toList())));
        }

        return null;
    }

    /**
     * fpy_targets is a multi-select basedata field. Each entry row holds the chosen business type
     * in fbasedataid, and the result keeps the row order. With nothing picked, an empty list is
     * returned.
     */
    public List<DynamicObject> getTargetList() {
        DynamicObjectCollection targets = (DynamicObjectCollection) this.getModel().getValue("fpy_targets");
        List<DynamicObject> targetsList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(targets)) {
            for (DynamicObject row : targets) {
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                targetsList.add(basedataObj);
            }
        }

        return targetsList;
    }

    /**
     * Narrows the fpy_targets picker list to the numbers BUSINESS_MAP gives for this form's
     * businessNumber. For example, businessNumber "PZ" shows only "HD".
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = (source).getKey();
        if ("fpy_targets".equals(key)) {
            String sourceNumber = (String) this.getView().getFormShowParameter().getCustomParam("businessNumber");
            List<String> targetKeys = BUSINESS_MAP.get(sourceNumber);
            if(CollectionUtils.isEmpty(targetKeys)){
                return;
            }
            QFilter qFilter = new QFilter("number","in",targetKeys);
            final ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);

        }
    }
}
