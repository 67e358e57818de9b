/*
 * Automatically relates source records to target records for one relation configuration, then
 * writes relation rows and relation logs. autoMatch reloads the given source records. For each
 * configured item it queries them again under that item's source condition and logs the ones
 * outside the range. It then pages through target records, joins each page to the source data on
 * index fields and filters the joined rows by the item's rules. Matches pass through
 * handleRelatedData and saveRelationList, which create relation objects and Success or Fail_3
 * logs, and in-range records never matched are logged Fail_2. The task number and configuration
 * given to the constructor stamp every log and relation, and the input records' voucher relation
 * status is synchronized at the end.
 */
package kd.eafc.collect.service.relation;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.relation.RelationBusEnum;
import kd.eafc.collect.model.relation.RelationConfigDTO;
import kd.eafc.collect.model.relation.RelationConfigItemDTO;
import kd.eafc.collect.model.relation.RelationLogDTO;
import kd.eafc.collect.model.relation.RelationRuleDTO;
import kd.eafc.collect.model.relation.RelationStatusEnum;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.constant.collect.FpyRelationLogConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 自动匹配
 */
public class AutoMatchHelper {
    private static final Log LOGGER = LogFactory.getLog(AutoMatchHelper.class);

    /**
     * Fields that every query selects on both sides in addition to the rule properties; id
     * identifies each side, and eafc_arcorg.id is always a join key (see getIndexFieldList).
     */
    private static final Set<String> SELECT_COMMON = Sets.newHashSet("id", "eafc_arcorg","eafc_book_type","eafc_business","eafc_file_code","eafc_file_sign","eafc_uniqueid","eafc_arcorg.id");
    /**
     * Appended to target column names so that source and target columns can sit in one joined row;
     * for example the target id becomes id_tar, which handleRelatedData and saveRelationList read.
     */
    private static final String TARGET_SUFFIX = "_tar";
    /**
     * Batch number written into every relation log; queryLogs uses it to find only the logs of the
     * current run.
     */
    private String taskNo;
    /**
     * Relation scheme that supplies the source and target business numbers, the relation entity,
     * the item rules, and the config id and creator stamped on logs.
     */
    private RelationConfigDTO config;

    public AutoMatchHelper(String taskNo, RelationConfigDTO config){
        this.taskNo = taskNo;
        this.config=config;
    }

    /**
     * Does nothing when the configuration has no items or no records are given. Items run in order
     * and independently, and each opens its own source dataset and closes it before the next item.
     */
    public void autoMatch(List<DynamicObject> paramList){

        List<RelationConfigItemDTO> configItemDTOList = config.getItemList();
        if(CollectionUtils.isEmpty(configItemDTOList) || CollectionUtils.isEmpty(paramList)){
            return;
        }

        // Business numbers are resolved to entity names through eafc_business_type, which throws
        // when a number is unknown.
        String srcBillId = getBusBillId(config.getSourceNumber());
        String targetBillId = getBusBillId(config.getTargetNumber());
        // Reloads the input records as full source entities so that rule fields such as
        // eafc_arcorg.id can be read from them.
        List<DynamicObject> dataList = getDataList(paramList,srcBillId);

        for(RelationConfigItemDTO itemDTO : configItemDTOList){
            LOGGER.info("智能关联-批次号={}，方案编码={}，组件规则={}", taskNo, config.getNumber(), itemDTO.getRuleName());

            // Parsed from JSON, the rule list decides the selected fields, the join keys and the
            // row filter.
            List<RelationRuleDTO> ruleList = SerializationUtils.fromJsonStringToList(itemDTO.getRuleConfigValue(), RelationRuleDTO.class);
            Pair<String, String> selectKeysPair = getSelectKeys(ruleList);

            // Source data is limited to the reloaded ids and the item's source condition; every
            // target page reuses it through copies.
            DataSet srcDataSet = getPreDataSet(dataList, srcBillId, itemDTO.getSrcConditionValue(), selectKeysPair.getLeft(), Pair.of("id", "id"));

            // Records dropped by the source condition are logged Fail_1 here, and only the
            // remaining ones go on to matching.
            List<DynamicObject> existDataList = handleSrcOutOfRangeData(dataList, srcDataSet,RelationStatusEnum.Fail_1,itemDTO.getRuleName());
            // When nothing is in range the item is skipped, but its dataset is still closed first.
            if(CollectionUtils.isEmpty(existDataList)){
                LOGGER.info("智能关联-根据来源单据范围获取数据为空");
                srcDataSet.close();
                continue;
            }

            // The first pair filters and pages the target query, and all pairs serve as join keys.
            List<Pair<String, String>> indexFieldPairList = getIndexFieldList(ruleList);
            int pageNo = 1;
            // Page size comes from the relation_data_num setting with a default of 1000; a
            // non-numeric setting makes Integer.valueOf throw.
            int pageSize = Integer.valueOf(ConfigHelper.getValueIfEmpty("relation_data_num","1000"));
            // Collects source ids matched on any page of this item so that records never matched
            // can be found at the end.
            Set<Long> resultSet = new HashSet<>();
            while(true){
                Pair<Integer,List<Map<String, Object>>> itemResult = relateDataByPage(pageNo, pageSize, srcDataSet, existDataList, targetBillId, itemDTO,
                        selectKeysPair, indexFieldPairList, ruleList);
                int count = itemResult.getLeft();
                List<Map<String, Object>> itemResultList = itemResult.getRight();
                for(Map<String,Object> map : itemResultList){
                    // Counts every filtered row before the VAR_1 reduction; this is sound because
                    // that reduction keeps at least one row per source id.
                    resultSet.add((Long) map.get("id"));
                }

                handleRelatedData(itemResultList, itemDTO.getRuleType(),itemDTO.getRuleName());
                // A page shorter than pageSize is taken as the last one. With 1000 per page and
                // 2350 targets, pages return 1000, 1000 and 350, so the loop stops on page 3. With
                // exactly 2000 targets, an extra page 3 is queried and returns count 0.
                if(count < pageSize){
                    // Logs Fail_2 for in-range records that no page matched; the returned list
                    // holds the records that did match.
                    List<DynamicObject> relationDataList = handleNotRelationData(existDataList, resultSet,RelationStatusEnum.Fail_2,itemDTO.getRuleName());
                    if(CollectionUtils.isEmpty(relationDataList)){
                        LOGGER.info("智能关联-未关联上任何数据，组件规则={}", itemDTO.getRuleName());
                    }
                    break;
                }
                pageNo ++;
            }
            srcDataSet.close();
        }
        //标记关联凭证 同步
        RelatedVoucherFlag(paramList);
    }

    /**
     * Returns the number of target rows on the page, which autoMatch uses to spot the last page,
     * paired with the joined rows that passed the rule filter.
     */
    public Pair<Integer,List<Map<String,Object>>> relateDataByPage(int pageNo,int pageSize,DataSet srcDataSet,List<DynamicObject> existDataList,String targetBillId,RelationConfigItemDTO itemDTO,Pair<String, String> selectKeysPair,List<Pair<String, String>> indexFieldPairList,List<RelationRuleDTO> ruleList){

        // Targets are limited by the first index pair to values held by the in-range source
        // records, then paged by id; that first pair is the uniqueid pair when one exists.
        DataSet targetDataSet = getPreDataSetByPage(existDataList, targetBillId, itemDTO.getTargetConditionValue(), selectKeysPair.getRight(), indexFieldPairList.get(0),pageSize,pageNo);

        // Counts a copy so that targetDataSet is not consumed before the join.
        int count = targetDataSet.copy().count("id",false);
        if(count == 0){
            targetDataSet.close();
            return Pair.of(0, Collections.emptyList());
        }
        // Joins a copy because srcDataSet must stay usable for later pages.
        DataSet srcHandleDataSet = srcDataSet.copy();
        JoinDataSet joinDataSet = srcHandleDataSet.join(targetDataSet);
        // Each index pair becomes a join key, so a source row and a target row are paired only
        // when all key pairs are equal.
        for(Pair<String, String> indexPair : indexFieldPairList){
            joinDataSet.on(indexPair.getLeft(), indexPair.getRight());
        }

        // Source columns keep their names and target columns get the suffix, so each result map
        // holds both id and id_tar; the rule filter is applied after this select and therefore
        // sees these names.
        String[] leftKeys = getReNameSelectKey(selectKeysPair.getLeft(), null);
        String[] rightKeys = getReNameSelectKey(selectKeysPair.getRight(), TARGET_SUFFIX);
        //选择字段
        DataSet dataSet = joinDataSet.select(leftKeys, rightKeys).finish();
        //过滤字段
        DataSet resultDataSet = dataSet.where( RelationRuleDTO.printList(ruleList,true));
        // changeDataSet copies the filtered rows into maps, which lets the dataset be closed here.
        List<Map<String, Object>> result = changeDataSet(resultDataSet);
        resultDataSet.close();
        LOGGER.info("智能关联-页数={}，目标单据数量={}，关联成功数量={}", pageNo, count, result.size());
        return Pair.of(count, result);
    }
    /**
     * Builds base DTOs from the source business number and the record ids, then hands them to
     * BusRelationHelper to synchronize voucher relation status.
     */
    public void RelatedVoucherFlag(List<DynamicObject> dataList){
        LOGGER.info("智能关联-标记关联凭证，数量={}", dataList.size());
        List<Long> collect = dataList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        List<ArcBaseDto> baseDtoList = BusRelationHelper.packageBaseDtoById(config.getSourceNumber(), collect);
        BusRelationHelper.syncVoucherRelStatus(baseDtoList);
    }

    /**
     * Turns each row into a map keyed by the dataset's own field names, so renamed target columns
     * appear with their suffix. An empty dataset gives an empty list, and counting on a copy
     * leaves the original iterable.
     */
    public List<Map<String, Object>> changeDataSet(DataSet dataSet){
        List<Map<String, Object>> result = new ArrayList<>();
        int count = dataSet.copy().count("id", false);
        if(count == 0){
            return result;
        }
        String[] selectKeys = dataSet.getRowMeta().getFieldNames();
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();

            Map<String,Object> map = new HashMap<>();
            for(String key : selectKeys){
                map.put(key, row.get(key));
            }
            result.add(map);
        }
        return result;
    }

    public void handleRelatedData(List<Map<String, Object>> result,String ruleType,String ruleName) {
        // 数据为空 直接返回
        if(CollectionUtils.isEmpty(result)){
            return;
        }
        List<Map<String, Object>> finalResult = new ArrayList<>();
        // For rule type VAR_1 each source id keeps one match. Rows are grouped by id and the row
        // with the smallest id_tar wins, so source 7 matched to targets 42 and 19 keeps 19. The
        // grouping sees only the rows passed in, which in autoMatch are those of one target page.
        if (ruleType.equals(FpyMatchRelateConfConstant.FpyRuletype.VAR_1.getValue())) {
            //每个来源单据只保留一条关联结果
            Map<Object, List<Map<String, Object>>>  groupedResult = result.stream().collect(Collectors.groupingBy(map -> map.get("id")));
            for (Map.Entry<Object, List<Map<String, Object>>> entry : groupedResult.entrySet()) {
                List<Map<String, Object>> sortedList = entry.getValue().stream().sorted(Comparator.comparing(map -> (Long) map.get("id_tar"))).collect(Collectors.toList());
                if (!sortedList.isEmpty()) {
                    finalResult.add(sortedList.get(0));
                }
            }
        }else {
            //其余规则类型，直接全部使用
            finalResult.addAll(result);
        }

        // Whether a relation already exists is checked in saveRelationList, not here.
        saveRelationList(finalResult,ruleName);
    }

    /**
     * Collects the ids in the filtered source dataset by reading a copy, so the dataset stays
     * usable for the paging loop, then delegates to handleNotRelationData.
     */
    public List<DynamicObject> handleSrcOutOfRangeData(List<DynamicObject> dataList,DataSet dataSet, RelationStatusEnum status,String ruleName){
        DataSet handleDataSet = dataSet.copy();
        Iterator<Row> iterator = handleDataSet.iterator();
        Set<Long> resultSet = new HashSet<>();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            resultSet.add(row.getLong("id"));
        }
        return handleNotRelationData(dataList, resultSet, status,ruleName);
    }

    /**
     * Splits the records by whether their id is in resultSet: members are returned, and each of
     * the others gets one log with the given status and no target. Logs are saved in one batch,
     * and an empty resultSet logs every record.
     */
    public List<DynamicObject> handleNotRelationData(List<DynamicObject> dataList, Set<Long> resultSet, RelationStatusEnum status,String ruleName) {
        List<DynamicObject> resultList = new ArrayList<>();
        List<RelationLogDTO> relationLogList = new ArrayList<>();
        for(DynamicObject dynamicObject : dataList){
            if(!resultSet.contains(dynamicObject.getLong("id"))){
                relationLogList.add(RelationLogDTO.toDTO(dynamicObject, null, taskNo, FpyRelationLogConstant.FpyRelationMode.VAR_1.getValue(), status, config.getConfigId(), config.getCreator(),ruleName));
                continue;
            }
            resultList.add(dynamicObject);
        }
        saveRelationLogs(relationLogList);
        return resultList;
    }


    /**
     * Splits a comma-separated key list and returns it unchanged when the suffix is empty;
     * otherwise each key is aliased, so "id,eafc_uniqueid" with "_tar" gives "id as id_tar" and
     * "eafc_uniqueid as eafc_uniqueid_tar".
     */
    public String[] getReNameSelectKey(String selectKeys, String suffix){
        String[] selectKeysArr = selectKeys.split(",");
        if(StringUtils.isEmpty(suffix)){
            return selectKeysArr;
        }
        String[] resultArr = new String[selectKeysArr.length];
        for(int i=0; i<selectKeysArr.length; i++){
            String key = selectKeysArr[i];
            resultArr[i] = String.format("%s as %s", key, key+suffix);
        }
        return resultArr;
    }

    /**
     * Queries the entity with the parsed condition plus an in-filter on the right index field. Its
     * values come from the left field of each record, leaving out null values, values whose text
     * is empty and values equal to integer 0.
     */
    public DataSet getPreDataSet(List<DynamicObject> dataList, String entityName, String condition, String selectKeys,Pair<String, String> indexField){

        List<QFilter> conditionFilters = getConditionFilter(entityName, condition);
        List<Object> indexFiledList = dataList.stream().map(dynamicObject -> dynamicObject.get(indexField.getLeft())).filter(item -> item != null && !item.toString().isEmpty() && !item.equals(0))
                .collect(Collectors.toList());
        QFilter idFilter = new QFilter(indexField.getRight(),"in",indexFiledList);
        conditionFilters.add(idFilter);
        DataSet dataSet = QueryServiceHelper.queryDataSet(RelationHandleHelper.class.getName(), entityName, selectKeys, conditionFilters.toArray(new QFilter[0]), null);

        return dataSet;
    }

    /**
     * Uses the same filter as getPreDataSet but orders by id and returns one page, so repeated
     * calls walk the targets in a fixed order. from is the zero-based offset, so page 3 of 1000
     * starts at 2000.
     */
    public DataSet getPreDataSetByPage(List<DynamicObject> dataList, String entityName, String condition, String selectKeys,Pair<String, String> indexField,int pageSize,int pageNo){

        List<QFilter> conditionFilters = getConditionFilter(entityName, condition);
        List<Object> indexFiledList = dataList.stream().map(dynamicObject -> dynamicObject.get(indexField.getLeft())).filter(item -> item != null && !item.toString().isEmpty() && !item.equals(0))
                .collect(Collectors.toList());
        QFilter idFilter = new QFilter(indexField.getRight(),"in",indexFiledList);
        conditionFilters.add(idFilter);
        int from = (pageNo - 1) * pageSize;
        DataSet dataSet =  ORM.create().queryDataSet(RelationHandleHelper.class.getName(), entityName, selectKeys, conditionFilters.toArray(new QFilter[0]),"id", from, pageSize);
        return dataSet;
    }

    /**
     * Builds the join key pairs: eafc_arcorg.id always, plus the source and target property of
     * each rule flagged as an index. The first indexed rule whose target property is eafc_uniqueid
     * is moved to the front so that getPreDataSetByPage pages by it, and later ones are appended
     * like any other index. Without such a rule, eafc_arcorg.id stays first.
     */
    private List<Pair<String, String>> getIndexFieldList(List<RelationRuleDTO> ruleList){
        List<Pair<String, String>> indexFieldList = new ArrayList<>();
        indexFieldList.add(Pair.of("eafc_arcorg.id","eafc_arcorg.id"));
        Pair<String, String> fistIndexField=null;
        for(RelationRuleDTO ruleDTO : ruleList){
            Boolean indexFlag = ruleDTO.getIndexFlag();
            if(indexFlag == null || !indexFlag){
                continue;
            }
            //唯一标识索引放到首位，用于目标单据分页查询
            if("eafc_uniqueid".equals(ruleDTO.getTarProp()) && fistIndexField==null){
                fistIndexField=Pair.of(ruleDTO.getSrcProp(), ruleDTO.getTarProp());
                continue;
            }
            indexFieldList.add(Pair.of(ruleDTO.getSrcProp(), ruleDTO.getTarProp()));

        }

        if(fistIndexField!=null){
            indexFieldList.add(0,fistIndexField);
        }

        if(CollectionUtils.isEmpty(indexFieldList)){
            throw new KDBizException("智能组件-目标单据关联条件未配置索引字段");
        }
        return indexFieldList;
    }

    /**
     * Returns a mutable list so that callers can append their own filters; an empty condition, or
     * one that parses to null, adds nothing.
     */
    public List<QFilter> getConditionFilter(String entityName, String conditionValue) {
        List<QFilter> filters = new ArrayList<>();
        if(StringUtils.isNotEmpty(conditionValue)){
            QFilter srcConditionQFilter = changeQFilter(entityName, conditionValue);
            if (srcConditionQFilter != null) {
                filters.add(srcConditionQFilter);
            }
        }

        return filters;
    }

    /**
     * Parses the JSON filter condition and builds a QFilter against the entity's metadata. A null
     * parse result means no filter, and any failure is logged and rethrown as a business
     * exception.
     */
    public QFilter changeQFilter(String entityName, String conditionValue) {
        try {
            FilterCondition condition = SerializationUtils.fromJsonString(conditionValue, FilterCondition.class);
            if (condition == null) {
                return null;
            } else {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
                FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
                filterBuilder.buildFilter();
                return filterBuilder.getQFilter();
            }
        } catch (Exception exception) {
            LOGGER.error("changeQFilter error", exception);
            throw new KDBizException("获取过滤条件失败");
        }
    }

    /**
     * Selected fields for each side are the rule properties plus SELECT_COMMON, so a rule on
     * eafc_uniqueid does not select it twice. The order in the joined string follows the set, not
     * the rule list.
     */
    public Pair<String,String> getSelectKeys(List<RelationRuleDTO> ruleList){
       Set<String> srcRuleKeys = ruleList.stream().map(rule -> rule.getSrcProp()).collect(Collectors.toSet());
       Set<String> targetRuleKeys = ruleList.stream().map(rule -> rule.getTarProp()).collect(Collectors.toSet());
       srcRuleKeys.addAll(SELECT_COMMON);
       targetRuleKeys.addAll(SELECT_COMMON);
       return Pair.of(StringUtils.join(srcRuleKeys, ","), StringUtils.join(targetRuleKeys, ","));
    }

    /**
     * Looks up the business type by number and returns its eafc_billid, which the rest of the
     * class uses as the entity name of that side.
     */
    public String getBusBillId(String businessNum){
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_business_type", "id,eafc_billid", new QFilter[]{new QFilter("number", "=",  businessNum)});
        if(dynamicObject == null){
            throw new KDBizException("智能组件-未找到三级分类");
        }
        return dynamicObject.getString("eafc_billid");
    }

    /**
     * Maps each DTO field to a fpy_relation_log object, stamps the current time, saves all of them
     * in one call and then records behavior; empty input writes nothing.
     */
    public static void saveRelationLogs(List<RelationLogDTO> relationLogs){
        if(CollectionUtils.isEmpty(relationLogs)){
            return;
        }
        List<DynamicObject> relationLogsDO = new ArrayList<>();
        for (RelationLogDTO relationLog : relationLogs){
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fpy_relation_log");
            log.set("fpy_task_no",relationLog.getTaskNo());
            log.set("fpy_relation_mode",relationLog.getRelationMode());
            log.set("fpy_relation_status",relationLog.getRelationStatus());
            log.set("fpy_relation_conf",relationLog.getRelationConfig());
            log.set("fpy_rule_name",relationLog.getRuleName());
            log.set("fpy_operator",relationLog.getOperator());
            log.set("fpy_createdate", new Date());

            log.set("eafc_arcorg",relationLog.getArcorgSrc());
            log.set("fpy_arcorg_tar",relationLog.getArcorgTar());
            log.set("fpy_book_type",relationLog.getBookTypeSrc());
            log.set("fpy_book_type_tar",relationLog.getBookTypeTar());
            log.set("fpy_business",relationLog.getBusinessSrc());
            log.set("fpy_business_tar",relationLog.getBusinessTar());
            log.set("fpy_file_code",relationLog.getFileCodeSrc());
            log.set("fpy_file_code_tar",relationLog.getFileCodeTar());
            log.set("fpy_file_sign",relationLog.getFileSignSrc());
            log.set("fpy_file_sign_tar",relationLog.getFileSignTar());
            log.set("fpy_id",relationLog.getIdSrc());
            log.set("fpy_id_tar",relationLog.getIdTar());

            log.set("fpy_description",relationLog.getDescription());

            relationLogsDO.add(log);
        }
        if(CollectionUtils.isNotEmpty(relationLogsDO)){
            SaveServiceHelper.save(relationLogsDO.toArray(new DynamicObject[0]));
        }

        saveBehavior(relationLogsDO);
    }

    /**
     * Only Success logs count. Each side's id goes to the invoice list when its business equals
     * the FP business id and to the bill list otherwise, and behavior VAR_3 is saved for each
     * non-empty group. Any error is logged and not passed on, so a behavior failure does not reach
     * the caller of saveRelationLogs.
     */
    private static void saveBehavior(List<DynamicObject> relationLogsDO) {
        List<Long> billIds=new ArrayList<>();
        List<Long> invoiceIds=new ArrayList<>();

        try{
            Long businessFpid = (Long) VolumeUtil.getBusinessIdByNumber(new String[]{"FP"}).get(0);
            for (DynamicObject relationLog : relationLogsDO) {
                if(!RelationStatusEnum.Success.getStatus().equals(relationLog.getString("fpy_relation_status"))){
                    continue;
                }
                if(Objects.equals(businessFpid, relationLog.get("fpy_business"))){
                    invoiceIds.add((Long)relationLog.get("fpy_id"));
                }else{
                    billIds.add((Long)relationLog.get("fpy_id"));
                }
                if(Objects.equals(businessFpid, relationLog.get("fpy_business_tar"))){
                    invoiceIds.add((Long)relationLog.get("fpy_id_tar"));
                }else{
                    billIds.add((Long)relationLog.get("fpy_id_tar"));
                }
            }
            if(invoiceIds.size()>0){
                DynamicObject[] invoices = BusinessDataServiceHelper.load(invoiceIds.toArray(), EafcInvoiceConstant.DT);
                BehaviorSaveService.saveBehavior(invoices, FpyBehaviorLogConstant.Behavior.VAR_3.getValue());
            }

            if(billIds.size()>0){
                DynamicObject[] baseBillls = BusinessDataServiceHelper.load(billIds.toArray(), EafcBaseBillConstant.DT);
                BehaviorSaveService.saveBehavior(baseBillls, FpyBehaviorLogConstant.Behavior.VAR_3.getValue());
            }
        }catch (Throwable e) {
            LOGGER.error("智能关联行为日志出错",e.getMessage());
        }
    }

    /**
     * If no relation exists yet, a relation object and a Success log are created. If one exists, a
     * Fail_3 log is written unless this task already logged that pair. So a pair matched again by
     * a later item in the same task finds its Success log and gets no further log. Relations are
     * saved before the logs.
     */
    public void saveRelationList(List<Map<String,Object>> dataList,String ruleName){
        List<RelationLogDTO> relationLogList = new ArrayList<>();
        List<DynamicObject> saveList = new ArrayList<>();
        Long srcId;
        Long targetId;
        DynamicObject relation;
        DynamicObject log;
        for (Map<String, Object> map : dataList) {
            srcId = (Long) map.get("id");
            targetId = (Long) map.get("id_tar");
            RelationLogDTO logDTO = null;
            relation = queryRelation(srcId, targetId);
            if(relation != null){
                log = queryLogs(srcId, targetId);
                if(log == null){
                    logDTO = RelationLogDTO.toDTO(map, taskNo, FpyRelationLogConstant.FpyRelationMode.VAR_1.getValue(), RelationStatusEnum.Fail_3, config.getConfigId(), config.getCreator(),ruleName);
                }
            }else{
                logDTO = RelationLogDTO.toDTO(map, taskNo, FpyRelationLogConstant.FpyRelationMode.VAR_1.getValue(), RelationStatusEnum.Success, config.getConfigId(), config.getCreator(),ruleName);
                saveList.add(createRelationObj(logDTO));
            }
            if(logDTO != null){
                relationLogList.add(logDTO);
            }
        }
        if(CollectionUtils.isNotEmpty(saveList)){
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
        saveRelationLogs(relationLogList);
    }

    /**
     * Reloads the records by their id as full objects of the given entity type.
     */
    public List<DynamicObject> getDataList(List<DynamicObject> paramList,String entityName){
        List<Object> idList = paramList.stream().map(param -> param.get("id")).collect(Collectors.toList());
        DynamicObject[] dataList = BusinessDataServiceHelper.load(idList.toArray(), (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityName));
        return Arrays.asList(dataList);
    }

    /**
     * RelationBusEnum gives the relation id fields for the configured business numbers as a
     * comma-separated pair; the first field is compared with srcId and the second with targetId.
     */
    public DynamicObject queryRelation(Long srcId, Long targetId){
        String entityName = config.getRelationEntity();
        String relationIdField = RelationBusEnum.getEnumByBusNum(config.getSourceNumber(), config.getTargetNumber()).getRelationIdField();
        String[] fields = relationIdField.split(",");
        QFilter qFilter = new QFilter(fields[0], "=", srcId).and(fields[1], "=", targetId);
        return BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[]{qFilter});
    }

    /**
     * Finds a log for this source and target pair that was written under the current task number.
     */
    public DynamicObject queryLogs(Long id, Long idTar){
        QFilter qFilter = new QFilter("fpy_id", "=", id).and("fpy_id_tar", "=", idTar).and("fpy_task_no", "=", taskNo);
        return BusinessDataServiceHelper.loadSingle("fpy_relation_log", "id", new QFilter[]{qFilter});
    }

    /**
     * Fills the relation entity with ids and unique numbers and picks each side's column from the
     * source business number. For eafc_voucher_bill with source PZ, the source id goes to
     * eafc_voucherid, and otherwise to eafc_billid. Timestamp column names differ per entity, and
     * any other entity throws.
     */
    public DynamicObject createRelationObj(RelationLogDTO relationLog){
        String entityName = config.getRelationEntity();
        String sourceNumber = config.getSourceNumber();
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(entityName);
        switch (entityName){
            case "eafc_voucher_bank_receipt":
                if("PZ".equals(sourceNumber)){
                    relation.set("eafc_voucherid", relationLog.getIdSrc());
                    relation.set("eafc_bankreceiptid", relationLog.getIdTar());
                    relation.set("eafc_voucher_no", relationLog.getUniqueIdSrc());
                    relation.set("eafc_bankreceiptno", relationLog.getUniqueIdTar());
                }else {
                    relation.set("eafc_bankreceiptid", relationLog.getIdSrc());
                    relation.set("eafc_voucherid", relationLog.getIdTar());
                    relation.set("eafc_bankreceiptno", relationLog.getUniqueIdSrc());
                    relation.set("eafc_voucher_no", relationLog.getUniqueIdTar());
                }
                relation.set("eafc_updatetime", new Date());
                relation.set("eafc_createtime", new Date());
                break;
            case "eafc_voucher_bill":
                if("PZ".equals(sourceNumber)){
                    relation.set("eafc_voucherid", relationLog.getIdSrc());
                    relation.set("eafc_billid", relationLog.getIdTar());
                    relation.set("eafc_voucher_no", relationLog.getUniqueIdSrc());
                    relation.set("eafc_bill_no", relationLog.getUniqueIdTar());
                }else {
                    relation.set("eafc_billid", relationLog.getIdSrc());
                    relation.set("eafc_voucherid", relationLog.getIdTar());
                    relation.set("eafc_bill_no", relationLog.getUniqueIdSrc());
                    relation.set("eafc_voucher_no", relationLog.getUniqueIdTar());
                }
                relation.set("eafc_updatetime", new Date());
                relation.set("eafc_createtime", new Date());
                break;
            case "eafc_bill_bank_receipt":
                if("DY".equals(sourceNumber)){
                    relation.set("eafc_billid", relationLog.getIdSrc());
                    relation.set("eafc_bankreceiptid", relationLog.getIdTar());
                    relation.set("eafc_bill_no", relationLog.getUniqueIdSrc());
                    relation.set("eafc_bankreceiptno", relationLog.getUniqueIdTar());
                }else {
                    relation.set("eafc_bankreceiptid", relationLog.getIdSrc());
                    relation.set("eafc_billid", relationLog.getIdTar());
                    relation.set("eafc_bankreceiptno", relationLog.getUniqueIdSrc());
                    relation.set("eafc_bill_no", relationLog.getUniqueIdTar());
                }
                relation.set("eafc_modifydate", new Date());
                relation.set("eafc_createdate", new Date());
                break;
            default:
                throw new KDBizException("智能关联-不支持的关联关系");
        }
        // Marks the relation as created by automatic matching.
        relation.set("eafc_source_system", "auto");
        return relation;
    }
    public static void deleteRelation(List<Object> idList, String busNum){
        if(busNum.equals("PZ")){
            QFilter qFilter = new QFilter("eafc_voucherid", "in", idList);
            DynamicObject[] deleteList = BusinessDataServiceHelper.load(idList.toArray(), (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_voucher"));
         }

    }
}
