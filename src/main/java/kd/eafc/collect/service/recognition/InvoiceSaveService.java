/*
 * Saves invoice data from recognition or manual entry as two linked records: a shared main record
 * in eafc_invoice and a type-specific record, joined by serial_no. saveInsideInvoice optionally
 * renames recognition keys with transferToUnderline and derives a missing type with
 * checkInvoiceType. It then looks for an earlier copy with checkInvoiceExist and either creates
 * both records or updates the existing ones. Values are copied by setDynamicObjectProperty, and
 * checkInvoiceComplete and setStoreForm decide the status fields. updateInvoice rewrites an
 * invoice already known by id, and every date parse goes through the one shared, lock-guarded SDF.
 */
package kd.eafc.collect.service.recognition;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.BiMap;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.service.InvoiceService;
import kd.eafc.collect.util.ConvertFieldUtil;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;

public class InvoiceSaveService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceSaveService.class);

    /**
     * Shared by every instance and thread; each parse below holds its monitor because
     * SimpleDateFormat keeps mutable state while parsing. Strings are read in yyyy-MM-dd form.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 更新单据
     */
    public Object updateInvoice(Long invoiceId, JSONObject newInvoiceJson) {
        // A null id and a missing main record both return null, so a caller cannot tell the two
        // apart.
        if (invoiceId == null) {
            return null;
        }
        Long newInvoiceType = newInvoiceJson.getLong("invoice_type");
        DynamicObject mainInvoice = BusinessDataServiceHelper.loadSingle(invoiceId, "eafc_invoice");
        if (mainInvoice == null) {
            return null;
        }
        //获取序列号
        String serialNo = mainInvoice.getString("serial_no");
        // serial_no is the only link between the main record and its type-specific record, so this
        // one filter serves both the delete and the load below.
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);

        Long oldInvoiceType = mainInvoice.getLong("invoice_type.id");
        // Set before setDynamicObjectProperty runs, so an eafc_delete key in the JSON overrides
        // this value; the same holds for modifytime and eafc_data_stauts below.
        mainInvoice.set("eafc_delete", "1");

        DynamicObject sonInvoice = null;
        //获取最新发票的实体
        String newEntityName = InputInvoiceTypeEnum.getEntity(newInvoiceType);
        // When the type changes, the old type's records under this serial are deleted and
        // sonInvoice stays null. A fresh record of the new type is then built below with the same
        // serial, so the main record keeps its link.
        if (!oldInvoiceType.equals(newInvoiceType)) {
            //发票类型变更
            //获取旧发票的实体，并删除
            String oldEntityName = InputInvoiceTypeEnum.getEntity(oldInvoiceType);
            DeleteServiceHelper.delete(oldEntityName, serialNoFilter.toArray());
        } else {
            // The first load fetches only the id; the second loads the full object by primary key
            // so every property is present before it is overwritten and saved.
            sonInvoice = BusinessDataServiceHelper.loadSingle(newEntityName, "id", serialNoFilter.toArray());
            if (sonInvoice != null) {
                sonInvoice = BusinessDataServiceHelper.loadSingle(sonInvoice.getPkValue(), newEntityName);
            }
        }

        // Covers both a type change and an unchanged type whose record is missing; either way the
        // new record inherits the main record's serial.
        if (sonInvoice == null) {
            sonInvoice = BusinessDataServiceHelper.newDynamicObject(newEntityName);
            sonInvoice.set("serial_no", serialNo);
        }
        mainInvoice.set("modifytime", new Date());
        sonInvoice.set("modifytime", new Date());
        mainInvoice.set("eafc_data_stauts", "2");

        setDynamicObjectProperty(mainInvoice, newInvoiceJson);
        setDynamicObjectProperty(sonInvoice, newInvoiceJson);

        // The type-specific record is written with a plain save and before the main record, which
        // goes through saveOperate further down.
        SaveServiceHelper.save(new DynamicObject[]{sonInvoice});

        // 签署状态未设置时，根据归档形态以及发票来源设置签署状态
        String entityStatus = mainInvoice.getString("eafc_entity_status");

        // Sign status is only filled when still empty, using the same rule as setStoreForm:
        // storage form "2" with source 手工 gives "1", "2" with another source gives "0", and "1"
        // gives "2".
        if ("2".equals(entityStatus) && "手工".equals(mainInvoice.getString("eafc_source_system")) && StringUtils.isEmpty(mainInvoice.getString("eafc_sign_status"))) {
            mainInvoice.set("eafc_sign_status", "1");
        } else if ("2".equals(entityStatus) && !"手工".equals(mainInvoice.getString("eafc_source_system")) && StringUtils.isEmpty(mainInvoice.getString("eafc_sign_status"))) {
            mainInvoice.set("eafc_sign_status", "0");
        } else if ("1".equals(entityStatus) && StringUtils.isEmpty(mainInvoice.getString("eafc_sign_status"))) {
            mainInvoice.set("eafc_sign_status", "2");
        }
        SaveServiceHelper.saveOperate("eafc_invoice", new DynamicObject[]{mainInvoice}, OperateOption.create());
        // Returns the in-memory main object rather than its id, unlike saveInsideInvoice.
        return mainInvoice;
    }


    /**
     * 识别接口调用，标记来源后保存发票
     */
    public Object saveInsideInvoiceFromRec(JSONObject invoiceJson, JSONObject collectParam) {
        // Mutates the caller's collectParam so that saveInsideInvoice returns a repeat_-prefixed
        // id for duplicates; the recognition flag is on and the online-image flag off.
        collectParam.put("fromRec", true);
        return saveInsideInvoice(invoiceJson, collectParam, true, false);
    }

    /**
     * 保存发票，识别接口、手工录入调用
     * @param invoiceJson 发票信息JSON
     * @return 发票主键id，识别接口重复上传时返回带repeat_前缀的id
     */
    public Object saveInsideInvoice(JSONObject invoiceJson, JSONObject collectParam, Boolean isRecog, Boolean isImageOnline) {
        // The log reads the camelCase invoiceNo key used by recognition payloads. isRecog and
        // isImageOnline are unboxed below, so neither may be null.
        LOGGER.info("开始保存发票,invoiceNo:{}", invoiceJson == null ? "" : invoiceJson.getString("invoiceNo"));
        JSONObject newInvoiceJson;
        if(isRecog){
            new InvoiceService();
            // Builds a new JSON keyed by entity field names; the original invoiceJson is still
            // read for localUrl and fileName and still receives serialNo below.
            newInvoiceJson = transferToUnderline(invoiceJson);
            // Only runs when the mapped payload carries no download_url; localUrl is read from the
            // original camelCase JSON.
            if(StringUtils.isEmpty(newInvoiceJson.getString("download_url"))){
                String localUrl = invoiceJson.getString("localUrl");
                //地址如果是外部URL, 上传到服务器
                if(StringUtils.isNotBlank(localUrl) && (localUrl.startsWith("http:") || localUrl.startsWith("https:"))){
                    String fileName = invoiceJson.getString("fileName");
                    if(StringUtils.isEmpty(fileName)){
                        // Without an explicit name, the text after the last slash is used, so an
                        // address ending in /dir/b.pdf gives b.pdf.
                        fileName = StringUtil.substringAfterLast(localUrl,"/");
                    }
                    // Strips directory parts so the target path built next stays inside the
                    // invoice directory.
                    fileName = lastPathSegment(fileName);
                    localUrl = UrlServiceUtils.uploadOutterUrl(localUrl, fileName, EafcUtil.getInvoiceDir("invoice")+fileName);
                }
                newInvoiceJson.put("download_url", localUrl);
            }
        }else{
            // Manual entry already uses field names, so the caller's JSON is changed in place.
            newInvoiceJson = invoiceJson;
        }

        if (StringUtils.isEmpty(newInvoiceJson.getString("eafc_source_system"))) {
            // A default source is needed because setStoreForm and updateInvoice choose the sign
            // status by comparing eafc_source_system with 手工.
            newInvoiceJson.put("eafc_source_system", "手工");
        }
        // getLongValue yields 0 when a key is absent. These values go into the JSON so
        // setDynamicObjectProperty writes them, and checkInvoiceExist filters on eafc_arcorg.
        newInvoiceJson.put("eafc_book_type", collectParam.getLongValue("bookType"));
        newInvoiceJson.put("eafc_arcorg", collectParam.getLongValue("arcorg"));
        newInvoiceJson.put("eafc_source_in_out", collectParam.getString("eafc_source_in_out"));

        //获取发票类型
        String invoiceType = newInvoiceJson.getString("invoice_type");
        if (StringUtil.isEmpty(invoiceType)) {
            // Falls back to deriving the type from code and number when the payload names none.
            invoiceType = checkInvoiceType(newInvoiceJson.getString("invoice_code"), newInvoiceJson.getString("invoice_no"));
        }
        Object invoiceId = null;
        //得到实体类型实例
        InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByCode(Long.valueOf(invoiceType));
        // Stores the enum's code back, which checkInvoiceExist later reads as a Long.
        newInvoiceJson.put("invoice_type", inputInvoiceTypeEnum.getCode());
        if(newInvoiceJson.getDate("travel_date") == null){
            //出行日期, 设置为发票日期
            newInvoiceJson.put("travel_date", newInvoiceJson.get("invoice_date"));
        }
        //获取序列号和主表实体名称
        String serialNo = newInvoiceJson.getString("serial_no");
        String allEntityName = "eafc_invoice";
        DynamicObject sonDynamicObject = null;

        // 判断主表是否存在，存在的话取其序列号
        DynamicObject mainDynamicObject = checkInvoiceExist(newInvoiceJson);
        if (mainDynamicObject!=null && !StringUtils.isEmpty(mainDynamicObject.getString("serial_no"))) {
            serialNo = mainDynamicObject.getString("serial_no");
        }
        // fieldRelation maps payload names to field names; below it only resolves the keys holding
        // the items1 and items2 arrays.
        String sonEntityName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntityClazz());
        BiMap<String, String> fieldRelation = ConvertFieldUtil.getFieldRelation(inputInvoiceTypeEnum.getEntityClazz());
        //主表删除标识为0时，先清除主子表
        if (mainDynamicObject != null && "0".equals(mainDynamicObject.getString("eafc_delete"))) {
            //删除主子表，然后把主表对象置null
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            DeleteServiceHelper.delete(allEntityName, serialNoFilter.toArray());
            DeleteServiceHelper.delete(sonEntityName, serialNoFilter.toArray());
            newInvoiceJson.put("serial_no", serialNo);
            mainDynamicObject = null;
        }

        // 序列号为空时生成新的序列号
        if (StringUtils.isEmpty(serialNo)) {
            serialNo = UUID.randomUuid();
            newInvoiceJson.put("serial_no", serialNo);
        }
        // Written under the camelCase key into the caller's original JSON, so the caller can read
        // the serial back.
        invoiceJson.put("serialNo", serialNo);
        Boolean fromRec = collectParam.getBoolean("fromRec");
        Object repeatInvoiceId = null;

        if (null == mainDynamicObject) {
            // 新建发票分表对象
            sonDynamicObject = BusinessDataServiceHelper.newDynamicObject(sonEntityName);
            setDynamicObjectProperty(sonDynamicObject, newInvoiceJson);
            // 分表items1分录
            if (inputInvoiceTypeEnum.getEntryClazz1()!=null
                    && CollectionUtils.isNotEmpty(newInvoiceJson.getJSONArray(fieldRelation.get("items1")))) {
                String entryName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntryClazz1());
                DynamicObjectCollection objectCollection = sonDynamicObject.getDynamicObjectCollection(entryName);
                DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                newInvoiceJson.getJSONArray(fieldRelation.get("items1")).forEach(item -> {
                    JSONObject itemJson = (JSONObject) JSON.toJSON(item);
                    DynamicObject itemDynamicObject = new DynamicObject(objectType);
                    setDynamicObjectProperty(itemDynamicObject, itemJson);
                    objectCollection.add(itemDynamicObject);
                });
            }
            // Same row-building rule for the second entry collection.
            if (inputInvoiceTypeEnum.getEntryClazz2()!=null
                    && CollectionUtils.isNotEmpty(newInvoiceJson.getJSONArray(fieldRelation.get("items2")))) {
                String entryName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntryClazz2());
                DynamicObjectCollection objectCollection = sonDynamicObject.getDynamicObjectCollection(entryName);
                DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                newInvoiceJson.getJSONArray(fieldRelation.get("items2")).forEach(item -> {
                    JSONObject itemJson = (JSONObject) JSON.toJSON(item);
                    DynamicObject itemDynamicObject = new DynamicObject(objectType);
                    setDynamicObjectProperty(itemDynamicObject, itemJson);
                    objectCollection.add(itemDynamicObject);
                });
            }

            //设置发票主表默认对象
            mainDynamicObject = BusinessDataServiceHelper.newDynamicObject(allEntityName);
            setDefaultMainObj(mainDynamicObject, collectParam);
            //设置发票主表属性
            setDynamicObjectProperty(mainDynamicObject, newInvoiceJson);

            //校验必填字段是否齐全
            boolean isComplete = checkInvoiceComplete(mainDynamicObject, sonDynamicObject);
            if (isComplete) {
                mainDynamicObject.set("eafc_delete", "1");
                mainDynamicObject.set("eafc_data_stauts", "2");
            } else {
                mainDynamicObject.set("eafc_delete", "0");
                mainDynamicObject.set("eafc_data_stauts", "11");
            }
            //设置归档形态、签署状态
            setStoreForm(mainDynamicObject, collectParam, invoiceType);

            // The type-specific record is inserted first; if that fails, the method returns null
            // before anything is written to the main table.
            OperationResult result = SaveServiceHelper.saveOperate(sonEntityName, new DynamicObject[]{sonDynamicObject}, OperateOption.create());
            if (!result.isSuccess()) {
                LOGGER.error("插入发票分表{}失败:{}", sonEntityName, result.getMessage());
                return null;
            }

            //先插入子表再插入主表
            //插入主表数据
            OperationResult allResult = SaveServiceHelper.saveOperate(allEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
            if (!allResult.isSuccess()) {
                LOGGER.error("插入发票主表{}失败:{}", allEntityName, allResult.getMessage());
                return null;
            }
            //获取发票主键id
            invoiceId = allResult.getSuccessPkIds().get(0);
        } else {
            //主表已存在
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            //获取发票分表
            sonDynamicObject = BusinessDataServiceHelper.loadSingle(sonEntityName, "id", serialNoFilter.toArray());
            if(sonDynamicObject!=null){
                //重新获取对象
                sonDynamicObject = BusinessDataServiceHelper.loadSingle(sonDynamicObject.getPkValue(), sonEntityName);
            }else{
                sonDynamicObject = BusinessDataServiceHelper.newDynamicObject(sonEntityName);
                sonDynamicObject.set("serial_no", serialNo);
            }
            // The object from checkInvoiceExist holds only selected columns, so the full main
            // record is reloaded by its id.
            invoiceId = mainDynamicObject.get("id");
            //重新获取对象
            mainDynamicObject = BusinessDataServiceHelper.loadSingle(invoiceId, allEntityName);
            //识别调用时只更新文件信息或归档形态
            if(isRecog){
                if(isImageOnline && ConfigHelper.getSysConfig("eafc_image_file")){

                    mainDynamicObject.set("download_url", newInvoiceJson.getString("download_url"));
                    mainDynamicObject.set("eafc_file_source", newInvoiceJson.getString("eafc_file_source"));
                }else{
                    //设置归档形态、签署状态
                    setStoreForm(mainDynamicObject, collectParam, invoiceType);
                }
                OperationResult allResult = SaveServiceHelper.saveOperate(allEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
                if (!allResult.isSuccess()) {
                    LOGGER.error("发票主表{}数据更新失败:{}", allEntityName, allResult.getMessage());
                    return null;
                }

            }else {
                // Manual re-entry overwrites both records. eafc_delete "1" is set before the JSON
                // is applied, so a value in the JSON still wins.
                mainDynamicObject.set("modifytime", new Date());
                sonDynamicObject.set("modifytime", new Date());
                mainDynamicObject.set("eafc_delete", "1");

                setDynamicObjectProperty(mainDynamicObject, newInvoiceJson);
                setDynamicObjectProperty(sonDynamicObject, newInvoiceJson);

                // Both the main and the son save results decide the return value.
                OperationResult mainSaveResult = SaveServiceHelper.saveOperate(allEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
                OperationResult sonSaveResult = SaveServiceHelper.saveOperate(sonEntityName, new DynamicObject[]{sonDynamicObject}, OperateOption.create());

                // A failed or missing main result returns null without logging.
                if (mainSaveResult == null || !mainSaveResult.isSuccess()) {
                    return null;
                }
                if (sonSaveResult == null || !sonSaveResult.isSuccess()) {
                    LOGGER.error("发票分表{}数据更新失败:{}", sonEntityName, sonSaveResult == null ? "" : sonSaveResult.getMessage());
                    return null;
                }

                invoiceId = mainDynamicObject.getPkValue();

            }
            // Only saveInsideInvoiceFromRec sets fromRec, so a recognized duplicate with id 123
            // returns "repeat_123", while a manual re-entry returns the plain id.
            if(fromRec!=null && fromRec){
                //识别接口重复上传，返回带repeat_前缀的id
                repeatInvoiceId = "repeat_"+invoiceId;
            }
        }
        // Every successful path reloads the main record and hands it to
        // AbstractFourInspect.startHandleInspect before returning.
        DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(invoiceId, "eafc_invoice");
        if(baseBillObj != null){
            LOGGER.info("在线发票，找到base表，对base表进行四性检测，invoiceId={}", invoiceId);
            AbstractFourInspect.startHandleInspect(baseBillObj, null);
        }
        // The prefixed id takes precedence over the plain one.
        if(repeatInvoiceId!=null){
            return repeatInvoiceId;
        }
        return invoiceId;
    }

    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        // Keeps only the text after the last forward slash or backslash, so "a\b/c.pdf" becomes
        // "c.pdf".
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // A bare "." or ".." would name a directory, so a random UUID is used as the file name
        // instead.
        if (".".equals(base) || "..".equals(base)) {
            return UUID.randomUuid();
        }
        return base;
    }

    private void setDefaultMainObj(DynamicObject mainInvoiceObj, JSONObject collectParam) {
        // Takes the first id returned for each number; get(0) throws if the lookup returns an
        // empty list.
        mainInvoiceObj.set("eafc_basedatafield", VolumeUtil.getBusinessIdByNumber("PZ").get(0));
        mainInvoiceObj.set("eafc_business", VolumeUtil.getBusinessIdByNumber("FP").get(0));
        mainInvoiceObj.set("eafc_book_type", collectParam.getLongValue("bookType"));
        // orgId is written only here, while bookType and arcorg are also copied into the JSON by
        // saveInsideInvoice. getLongValue yields 0 for an absent key.
        mainInvoiceObj.set("eafc_org", collectParam.getLongValue("orgId"));
        mainInvoiceObj.set("eafc_arcorg", collectParam.getLongValue("arcorg"));

        // The archiving user and the tenant come from the current request context, so this must
        // run inside a request.
        mainInvoiceObj.set("eafc_archive_user", RequestContext.get().getUserName());
        mainInvoiceObj.set("eafc_archive_time", new Date());
        mainInvoiceObj.set("eafc_data_stauts", "2");
        mainInvoiceObj.set("eafc_check_result", "未与凭证或单据关联");
        mainInvoiceObj.set("createtime", new Date());
        mainInvoiceObj.set("modifytime", new Date());
        mainInvoiceObj.set("tenant_no",RequestContext.get().getTenantId());
    }

    /**
     * 转换成下划线，把接口返回的发票字段转换为系统的字段信息
     * @param invoiceJson JSON
     * @return JSONObject
     */
    public JSONObject transferToUnderline(JSONObject invoiceJson) {
        // Gives back a new object and leaves the input unchanged.
        JSONObject newInvoiceJson = new JSONObject();

        //获取发票类型
        String invoiceType = invoiceJson.getString("invoiceType");
        if (StringUtil.isEmpty(invoiceType)) {
            // Same type fallback as saveInsideInvoice, but read from the camelCase payload keys.
            invoiceType = checkInvoiceType(invoiceJson.getString("invoiceCode"), invoiceJson.getString("invoiceNo"));
        }

        // The field map of enum type "0" supplies the shared main fields. The specific type's map
        // is added after it, so on a shared payload name the type-specific field name wins.
        InputInvoiceTypeEnum mainInvoiceTypeEnum = InputInvoiceTypeEnum.getByType("0");
        BiMap<String, String> mainInvoice = ConvertFieldUtil.getFieldRelation(mainInvoiceTypeEnum.getEntityClazz());
        InputInvoiceTypeEnum sonInvoiceTypeEnum = InputInvoiceTypeEnum.getByCode(Long.valueOf(invoiceType));
        BiMap<String, String> sonInvoice = ConvertFieldUtil.getFieldRelation(sonInvoiceTypeEnum.getEntityClazz());
        Map<String, String> allFiledRelation = new HashMap<>(mainInvoice.size() + sonInvoice.size());
        allFiledRelation.putAll(mainInvoice);
        allFiledRelation.putAll(sonInvoice);
        //子表items1字段
        if (sonInvoiceTypeEnum.getEntryClazz1()!=null
                && CollectionUtils.isNotEmpty(invoiceJson.getJSONArray(sonInvoice.get("items1")))) {
            BiMap<String, String> sonInvoiceItems1 = ConvertFieldUtil.getFieldRelation(sonInvoiceTypeEnum.getEntryClazz1());
            allFiledRelation.putAll(sonInvoiceItems1);
        }
        //子表items2字段
        if (sonInvoiceTypeEnum.getEntryClazz2()!=null
                && CollectionUtils.isNotEmpty(invoiceJson.getJSONArray(sonInvoice.get("items2")))) {
            BiMap<String, String> sonInvoiceItems2 = ConvertFieldUtil.getFieldRelation(sonInvoiceTypeEnum.getEntryClazz2());
            allFiledRelation.putAll(sonInvoiceItems2);
        }

        Iterator<Map.Entry<String, Object>> iterator = invoiceJson.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Object> entry = iterator.next();
            // Scalar values are stored under their mapped field name.
            if (!(entry.getValue() instanceof JSONArray)) {
                newInvoiceJson.put(allFiledRelation.get(entry.getKey()), entry.getValue());
            } else {
                // An array keeps its original key, and each element must be a JSONObject because
                // of the cast; its keys are renamed through the same combined map.
                JSONArray items = (JSONArray) entry.getValue();
                JSONArray newItems = new JSONArray();
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = (JSONObject) items.get(i);
                    JSONObject newItem = new JSONObject();
                    Iterator<Map.Entry<String, Object>> iterItem = item.entrySet().iterator();
                    while(iterItem.hasNext()) {
                        Map.Entry<String, Object> entryItem = iterItem.next();
                        newItem.put(allFiledRelation.get(entryItem.getKey()), entryItem.getValue());
                    }
                    newItems.add(newItem);
                }
                newInvoiceJson.put(entry.getKey(), newItems);
            }
        }
        return newInvoiceJson;
    }

    /**
     * 检验发票的归档状态
     * @param mainDynamicObject 发票主表
     * @param sonDynamicObject 发票分表
     * @return 归档：true/不归档：false
     */
    private boolean checkInvoiceComplete(DynamicObject mainDynamicObject, DynamicObject sonDynamicObject) {

        // Flattens both objects into one JSON by property name; a type-specific property
        // overwrites a main property of the same name.
        JSONObject allFieldJson = new JSONObject();
        DataEntityPropertyCollection mainProperties = mainDynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : mainProperties) {
            allFieldJson.put(prop.getName(), mainDynamicObject.get(prop));
        }
        DataEntityPropertyCollection sonProperties = sonDynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : sonProperties) {
            allFieldJson.put(prop.getName(), sonDynamicObject.get(prop));
        }
        // the type's id, as MustInputCheckService passes it, not the basedata object
        allFieldJson.put("invoice_type", mainDynamicObject.getLong("invoice_type.id"));
        return checkInvoiceMustInput(allFieldJson);
    }

    /**
     * 归档形态设置
     * @param mainObj 发票主表
     * @param jsonParam jsonParam
     * @param invoiceType 发票类型
     */
    private void setStoreForm(DynamicObject mainObj, JSONObject jsonParam, String invoiceType) {
        String entityStatus;
        // An explicit storeForm in the collect parameters wins. Otherwise a type string listed in
        // getPaperTypes gets "2" and any other gets "1".
        if (StringUtils.isNotEmpty(jsonParam.getString("storeForm"))) {
            entityStatus = jsonParam.getString("storeForm");
        } else {
            if(InputInvoiceTypeEnum.getPaperTypes().contains(invoiceType)){
                //纸质发票，默认纸质
                entityStatus = "2";
            }else{
                entityStatus = "1";
            }
        }
        //归档形态
        mainObj.set("eafc_entity_status", entityStatus);
        // 签署状态未设置时，根据归档形态和来源设置签署状态
        if ("2".equals(entityStatus) && "手工".equals(mainObj.getString("eafc_source_system")) && StringUtils.isEmpty(mainObj.getString("eafc_sign_status"))) {
            mainObj.set("eafc_sign_status", "1");
        } else if ("2".equals(entityStatus) && !"手工".equals(mainObj.getString("eafc_source_system")) && StringUtils.isEmpty(mainObj.getString("eafc_sign_status"))) {
            mainObj.set("eafc_sign_status", "0");
        } else if ("1".equals(entityStatus) && StringUtils.isEmpty(mainObj.getString("eafc_sign_status"))) {
            mainObj.set("eafc_sign_status", "2");
        }
    }

    /**
     * 保存发票属性设置
     * @param dynamicObject dynamicObject
     * @param invoiceJson JSON
     */
    private void setDynamicObjectProperty(DynamicObject dynamicObject, JSONObject invoiceJson) {

        // Walks the entity's properties rather than the JSON keys, so JSON keys with no matching
        // property are ignored.
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : properties) {
            if (invoiceJson.containsKey(prop.getName())) {
                //如果是日期，做下转换
                if (prop instanceof DateTimeProp) {
                    // A date given as null or "" leaves the stored value untouched. A string is
                    // parsed with SDF, a Long is read as epoch milliseconds, and a Date is used as
                    // is. A parse failure or any other value type sets null.
                    Object date = invoiceJson.get(prop.getName());
                    Date parse = null;
                    if (date != null && !"".equals(date)) {
                        if (date instanceof String) {
                            try {
                                synchronized (SDF) {
                                    parse = SDF.parse(String.valueOf(date));
                                }
                            } catch (ParseException e) {
                                LOGGER.error("日期转换异常", e);
                            }
                        } else if (date instanceof Long) {
                            parse = new Date((Long) date);
                        } else if (date instanceof Date) {
                            parse = (Date) date;
                        }
                        dynamicObject.set(prop.getName(), parse);
                    }
                } else if(prop instanceof EntryProp) {
                    // Entry collections arrive as JSONArray and are skipped here because
                    // saveInsideInvoice builds their rows separately.
                    Object o = invoiceJson.get(prop.getName());
                    if(o instanceof JSONArray){
                        continue;
                    }
                    dynamicObject.set(prop.getName(), invoiceJson.get(prop.getName()));
                } else {
                    //直接赋值
                    dynamicObject.set(prop.getName(), invoiceJson.get(prop.getName()));
                }
            } else {
                // 属性名以_i结尾时，按去掉后缀的字段取值
                if (prop.getName().endsWith("_i")) {
                    // Because of endsWith, lastIndexOf finds the suffix itself; a property named
                    // just _i gives an empty prefix and is skipped.
                    String prefix = prop.getName().substring(0, prop.getName().lastIndexOf("_i"));
                    if (StringUtil.isNotEmpty(prefix) && invoiceJson.containsKey(prefix)) {
                        if (prop instanceof DateTimeProp) {
                            Object date = invoiceJson.get(prefix);
                            Date parse = null;
                            if (date != null && !"".equals(date)) {
                                if (date instanceof String) {
                                    try {
                                        synchronized (SDF) {
                                            parse = SDF.parse(String.valueOf(date));
                                        }
                                    } catch (ParseException e) {
                                        LOGGER.error("日期转换异常", e);
                                    }
                                } else if (date instanceof Long) {
                                    parse = new Date((Long) date);
                                } else if (date instanceof Date) {
                                    parse = (Date) date;
                                }
                                dynamicObject.set(prop.getName(), parse);
                            }
                        } else {
                            dynamicObject.set(prop.getName(), invoiceJson.get(prefix));
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断发票是否存在
     * @param invoiceJson 发票信息JSON
     * @return 已存在的发票主表对象，不存在返回null
     */
    public DynamicObject checkInvoiceExist(JSONObject invoiceJson) {
        // invoice_type must be present, since the equals call below would throw on null.
        Long invoiceType = invoiceJson.getLong("invoice_type");
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);

        Map<String, String> fieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        // A type with no configured field map, and the other-invoice type, are never checked for
        // duplicates.
        if (fieldMap == null) {
            return null;
        }
        //其他发票不查重
        if (invoiceType.equals(InputInvoiceTypeEnum.OTHER_INVOICE.getCode())) {
            return null;
        }

        // Builds the column list from the type's configured field names, each followed by a comma,
        // ahead of the fixed column list added in the queries.
        String selectProps = "";
        for (String key : fieldMap.keySet()) {
            selectProps = selectProps.concat(key).concat(",");
        }

        // Duplicates are searched only within the same archive org, taken from the eafc_arcorg
        // that saveInsideInvoice put into the JSON.
        QFilter orgFilter = new QFilter("eafc_arcorg", "=", invoiceJson.get("eafc_arcorg"));
        //先按发票主表唯一标识查询一下
        List<QFilter> invoiceFilters = Lists.newArrayList(orgFilter,
                new QFilter("invoice_type", "=", invoiceType),
                new QFilter("invoice_no", "=",  invoiceJson.getString("invoice_no")));
        // The code narrows the first lookup only when it is not blank, so a number-only invoice is
        // matched on org, type and number.
        if(StringUtil.isNotBlank(invoiceJson.getString("invoice_code"))){
            invoiceFilters.add(new QFilter("invoice_code", "=", invoiceJson.getString("invoice_code")));
        }
        DynamicObject serialObject = BusinessDataServiceHelper.loadSingle("eafc_invoice", selectProps.concat("modifytime, createtime, id, serial_no, expense_status, eafc_delete,eafc_file_code,eafc_file_sign,eafc_entity_status,eafc_business,eafc_book_type,eafc_arcorg,download_url"),
                invoiceFilters.toArray(new QFilter[0]));
        if(serialObject != null){
            return serialObject;
        }

        // Second lookup on the type-specific entity with that type's own keys: air and train
        // tickets use two filters, the other listed types one, and unlisted types none.
        QFilter noFilter = null;
        QFilter codeFilter = null;
        //机票和火车票根据票号查询
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            codeFilter = new QFilter("eticket_no", "=", invoiceJson.getString("eticket_no"));
            noFilter = new QFilter("print_num", "=", invoiceJson.getString("print_num"));
        }
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            codeFilter = new QFilter("train_num", "=", invoiceJson.getString("train_num"));
            noFilter = new QFilter("sequence_no", "=", invoiceJson.getString("sequence_no"));
        }
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            noFilter = new QFilter("tax_paid_proof_no", "=", invoiceJson.getString("tax_paid_proof_no"));
        }
        // 火车票退票根据单据号
        if(InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)){
            noFilter = new QFilter("number", "=", invoiceJson.getString("number"));
        }
        if(InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            noFilter = new QFilter("custom_declaration_no", "=", invoiceJson.getString("custom_declaration_no"));
        }
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                ||InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            noFilter = new QFilter("invoice_no", "=", invoiceJson.getString("invoice_no"));
        }

        // With both filters the query has three conditions; with only noFilter it has two; with
        // neither, serialObject stays null and null is returned.
        if (codeFilter != null && noFilter != null) {
            serialObject = QueryServiceHelper.queryOne(entityId, "serial_no", new QFilter[]{orgFilter, codeFilter, noFilter});
        } else if (noFilter != null) {
            serialObject = QueryServiceHelper.queryOne(entityId, "serial_no", new QFilter[]{orgFilter, noFilter});
        }

        DynamicObject mainObject = null;
        // A serial found on the type-specific entity is used to reload the main record, again
        // limited to the same org.
        if (serialObject != null && StringUtils.isNotBlank(serialObject.getString("serial_no"))) {
            mainObject = BusinessDataServiceHelper.loadSingle("eafc_invoice", selectProps.concat("modifytime, createtime, id, serial_no, expense_status, eafc_delete,eafc_file_code,eafc_file_sign,eafc_entity_status,eafc_business,eafc_book_type,eafc_arcorg,download_url"),
                    new QFilter[]{orgFilter, new QFilter("serial_no", "=", serialObject.getString("serial_no"))});
        }
        return mainObject;
    }

    /**
     * 校验必填字段
     */
    private boolean checkInvoiceMustInput(JSONObject fieldJson) {
        // invoice_type must be present, since longValue is called on it below.
        Long invoiceType = fieldJson.getLong("invoice_type");

        Map<Long, List<String>> mustFieldMap = InvoiceCollectField.getAllMustField();
        //无法识别的发票类型
        if (invoiceType.longValue() == 0) {
            return false;
        }
        List<String> mustFields = mustFieldMap.get(invoiceType);
        if(mustFields==null || mustFields.isEmpty()){
            return false;
        }
        // Any configured field that is null or "" makes the invoice incomplete; all must be filled
        // for true.
        for (String mustField : mustFields) {
            Object mustFieldValue = fieldJson.get(mustField);
            if (mustFieldValue == null || "".equals(mustFieldValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据发票号和发票代码判断发票类型，仅对与第三方接口返回的无发票类型或者手工录入时调用
     * @param invoiceCode 发票代码
     * @param invoiceNo 发票号
     * @return 发票类型
     */
    private String checkInvoiceType(String invoiceCode, String invoiceNo) {
        // A missing code or number yields "5" without looking further.
        if (StringUtil.isEmpty(invoiceNo) || StringUtil.isEmpty(invoiceCode)) {
            return "5";
        }

        int invoiceCodelength = invoiceCode.length();
        // For a 12-character code the checks run in order and the first match wins. For example,
        // "100000020000" starts with 1 and has 2 as its eighth character, so it returns "12"
        // before the suffix checks. Any code matching no rule returns "3".
        if (invoiceCodelength == 12) {
            String endparam = invoiceCode.substring(invoiceCode.length() - 2);
            String startparam = invoiceCode.substring(0, 1);
            String eighth = invoiceCode.substring(7, 8);

            // 发票号码为8位且发票代码以“14403”开头、第9位为“9”
            if (invoiceNo.length() == 8 && "14403".equals(invoiceCode.substring(0, 5)) && "9".equals(invoiceCode.substring(8, 9))) {
                return "1";
            }
            if ("1".equals(startparam) && "2".equals(eighth)) {
                return "12";
            }
            //首位为0且结尾为11
            if ("11".equals(endparam) && "0".equals(startparam)) {
                return "1";
            } else if ("12".equals(endparam) && "0".equals(startparam)) {
                return "15";
            } else if ("04".equals(endparam) || "05".equals(endparam)) {
                return "3";
            } else if ("06".equals(endparam) || "07".equals(endparam)) {
                return "5";
            } else if ("17".equals(endparam) && "0".equals(startparam)) {
                return "13";
            }
            return "3";
        } else if (invoiceCodelength == 10) {
            String endStr = invoiceCode.substring(invoiceCode.length() - 3);
            return ("130".equals(endStr) || "140".equals(endStr) || "160".equals(endStr) || "170".equals(endStr)) ? "4" : "3";
        } else {
            //其余长度默认返回3
            return "3";
        }
    }

    /**
     * 把JSONObject驼峰命名格式的key转换成下划线
     * @param camelCaseJson 发票信息JSON
     * @return 新JSON
     */
    public JSONObject ConvertCameToSnake(JSONObject camelCaseJson) {
        // Returns null when StringUtil.isEmpty treats the object as empty.
        if (StringUtil.isEmpty(camelCaseJson)) {
            return null;
        }

        JSONObject snakeCaseJson = new JSONObject();
        // Each key is renamed and its value kept, so invoiceNo becomes invoice_no. If two keys
        // convert to the same name, the one iterated last wins.
        for (String key : camelCaseJson.keySet()) {
            String snakeKey = camelToSnake(key);
            snakeCaseJson.put(snakeKey, camelCaseJson.get(key));
        }
        return snakeCaseJson;
    }

    /**
     * 将驼峰命名格式的字符串转换为下划线形式
     * @param camelCaseStr 原始字符串
     * @return 转换后的字符串
     */
    private static String camelToSnake(String camelCaseStr) {
        if (StringUtil.isEmpty(camelCaseStr)) {
            return camelCaseStr;
        }

        StringBuilder result = new StringBuilder();
        // Each uppercase letter becomes an underscore plus its lowercase form, so "InvoiceNo"
        // gives "_invoice_no" and "taxID" gives "tax_i_d".
        for (int i = 0; i < camelCaseStr.length(); i++) {
            char c = camelCaseStr.charAt(i);
            if (Character.isUpperCase(c)) {
                result.append("_").append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
