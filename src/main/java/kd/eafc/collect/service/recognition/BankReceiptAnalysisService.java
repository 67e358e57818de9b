/*
 * Turns stored files into bank receipt records. It loads collect-tree rows and fetches each file
 * from the attachment file service into a per-call temporary directory. A PDF is split into pages.
 * Each page goes either to a configured HTTP recognition endpoint with signed headers or to
 * AwsInvoiceUtil, and is uploaded back to the file service. Each recognized ticket is mapped onto
 * a new eafc_bank_receipt object, but a query on org, book type and thirteen trade fields first
 * looks for an existing receipt; on a match the existing id prefixed with "repeat_" is returned
 * instead of saving. Newly saved ids are loaded as eafc_base_bill and handed to
 * AbstractFourInspect.startHandleInspect. The endpoint and signing values are instance fields that
 * initParam fills before each HTTP upload, and the tenant-based paths are fixed when the instance
 * is built.
 */
package kd.eafc.collect.service.recognition;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.ContentTypeEnum;
import kd.eafc.collect.filecenter.utils.MD5Sign;
import kd.eafc.collect.model.NodeFileDto;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.common.constant.base.EafcBankReceiptConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.BigDecimalUtil;
import kd.eafc.common.util.CheckSignYjyUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.PDFToImageUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Apart from the four configuration fields written by initParam, no receipt data is kept between
 * calls; every public method works from its arguments and the database.
 */
public class BankReceiptAnalysisService {
    private static final Log logger = LogFactory.getLog(BankReceiptAnalysisService.class);
    /**
     * Read once when the class loads; it is the root of every temporary download directory built
     * below.
     */
    private final static String USER_HOME = System.getProperty("user.home"); // 当前用户的家目录
    /**
     * Taken from RequestContext when the instance is constructed, so a request context must be
     * present at that moment.
     */
    private final String tenant_code = RequestContext.get().getTenantCode();

    /**
     * Field initializers run in declaration order, so tenant_code is already set here; for tenant
     * t1 on a Unix host this becomes t1/EAFC.
     */
    private final String BIZ_APPNUMBER = tenant_code + File.separator + "EAFC";

    /**
     * For home /home/u and tenant t1 on Unix this resolves to /home/u, a fixed folder segment,
     * t1/EAFC and BANK_RECEIPT_DOWNLOAD; awsAnalyze and newupload each add a random UUID directory
     * beneath it.
     */
    private final String APP_NUMBERPATH = USER_HOME + File.separator + "KINGDEE_EAFC_DOWNLOAD"
            + File.separator + BIZ_APPNUMBER + File.separator + "BANK_RECEIPT_DOWNLOAD";

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Entity used for creating the new receipt object, for the duplicate query and for the save
     * operation.
     */
    private final String bankReceiptEntityName = "eafc_bank_receipt";

    private static final String ATTACHMENT_SERIAL_KEY = "attachment_serial";

    /**
     * Prefix for the storage path of every page uploaded by upload; computed once per instance.
     */
    private final String fileserver_save_path = EafcUtil.getInvoiceDir("APPLY_BORROW_DOWNLOAD");
    /**
     * Null until initParam runs; bankOcrUrl is both the path appended to jyjBaseUrl and an input
     * to the request signature in newupload.
     */
    private String bankOcrUrl;
    private String checkClientId;
    private String checkKey;
    private String jyjBaseUrl;

    // 重复回单返回的已有id前缀
    private final static String REPEAT_ID_PREFIX = "repeat_";

    /**
     * Loads eafc_collect_tree rows for the given ids and recognizes each row's file. The result is
     * keyed by row id; each value holds, per recognized ticket, a new id, a "repeat_" string or
     * null. A row lacking url, name or suffix is logged and gets no key; a zero file size does not
     * cause a skip.
     */
    public Map<Long, List<Object>> saveBankReceipt(List<Long> fileIds, JSONObject jsonObject) {
        Map<Long, List<Object>> resultMap = new HashMap<>(8);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("eafc_collect_tree");

        // The loaded objects are read field by field, so the collect-tree type must define the
        // eafc_file_* fields used below.
        DynamicObject[] objs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[0]), (DynamicObjectType) mainEntityType);
        for (DynamicObject obj : objs) {
            Long fileId = obj.getLong("id");
            String fileUrl = obj.getString("eafc_file_url");
            String fileName = obj.getString("eafc_file_name");
            long fileSize = obj.getLong("eafc_file_size");
            String fileSuffix = obj.getString("eafc_file_suffix");
            // Only url, name and suffix are checked because the suffix chooses the MIME type and
            // the name becomes the local temporary file name.
            if (StringUtils.isEmpty(fileUrl) || StringUtils.isEmpty(fileName) || StringUtils.isEmpty(fileSuffix)) {
                logger.info("\u6587\u4ef6\u53c2\u6570\u4e3a\u7a7a,id\uff1a{}", fileId);
                continue;
            }
            NodeFileDto nodeFileDto = new NodeFileDto(fileName, fileUrl, fileSize, fileSuffix);
            List<Object> jsonObjects;
            // The recognition switch is read again for every row, so each file follows whichever
            // path the switch names at that moment.
            boolean isAwsRecognize = AwsInvoiceUtil.isAwsBankRecognition();
            if (isAwsRecognize) {
                // 走aws识别
                jsonObjects = saveBankReceiptFromAws(nodeFileDto, jsonObject);
            } else {
                jsonObjects = saveBankReceipt(nodeFileDto, jsonObject);
            }
            // An empty list here means recognition produced nothing usable for this file, not that
            // the row was skipped.
            resultMap.put(fileId, jsonObjects);
        }
        return resultMap;
    }

    /**
     * @param nodeFileDto  文件实体
     * @param entityObject 其他字段信息 包含组织、核算组织等等
     */
    public List<Object> saveBankReceipt(NodeFileDto nodeFileDto, JSONObject entityObject) {
        // Recognizes the file with the HTTP service, then saves one receipt per ticket found on
        // any page. Each page response becomes the json argument of saveInsideBankReturn, so a
        // receipt's file entry points at its own uploaded page rather than at the whole file.
        List<Object> resultList = new ArrayList<>(8);
        // One JSON object per page; null when ocrBankEntity caught an exception, and
        // CollectionUtil.isEmpty treats that the same as an empty list.
        List<JSONObject> jsonObject = ocrBankEntity(nodeFileDto);
        if (CollectionUtil.isEmpty(jsonObject)) {
            logger.error("\u56de\u5355\u8bc6\u522b\u5931\u8d25");
            return resultList;
        }

        // 循环格式化数据
        for (JSONObject onePdf : jsonObject) {
            // fastjson's getIntValue returns 0 for a missing key, so a page response without
            // errorCode is also taken as successful.
            if (onePdf != null && onePdf.getIntValue("errorCode") == 0) {
                JSONArray jsonArray = onePdf.getJSONArray("data");
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject ticket = jsonArray.getJSONObject(i);
                    // 计算 uniqueID
                    JSONObject recongnizeDetail = ticket.getJSONObject("recongnizeDetail");
                    String uniqueId = this.getUniqueId(recongnizeDetail);
                    Object saveInsideBankReturn = saveInsideBankReturn(recongnizeDetail, uniqueId, nodeFileDto, entityObject, onePdf);
                    resultList.add(saveInsideBankReturn);
                    // The check filters out duplicates ("repeat_" strings) and failed saves
                    // (null), so four-property inspection starts only for receipts created by this
                    // call.
                    if (saveInsideBankReturn != null && !String.valueOf(saveInsideBankReturn).contains(REPEAT_ID_PREFIX)) {
                        // 新增的回单发起四性检测
                        DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(saveInsideBankReturn, "eafc_base_bill");
                        if (baseBillObj != null) {
                            AbstractFourInspect.startHandleInspect(baseBillObj, null);
                        }
                    }
                }
            } else {
                logger.error("\u5355\u5f20\u56de\u5355\u8bc6\u522b\u5931\u8d25");
            }
        }
        return resultList;
    }

    /**
     * 保存aws识别的回单
     */
    public List<Object> saveBankReceiptFromAws(NodeFileDto nodeFileDto, JSONObject entityObject) {
        // Saves receipts recognized by AwsInvoiceUtil. It differs from the HTTP path in three
        // ways: a page counts as successful only when errcode is the string "0000", each ticket is
        // itself the detail object, and saveAwsBankReturn reads unprefixed keys.
        List<Object> resultList = new ArrayList<>();
        // awsAnalyze returns an empty array rather than null on failure, so the emptiness check
        // covers both a failed download and zero pages.
        JSONArray resultArray = this.awsAnalyze(nodeFileDto);
        if (CollectionUtil.isEmpty(resultArray)) {
            logger.error("AWS\u94f6\u884c\u56de\u5355\u8bc6\u522b\u5931\u8d25");
            return resultList;
        }
        for (Object obj : resultArray) {
            // The cast assumes each page entry is a JSONObject, which holds because awsAnalyze
            // adds only JSONObject values.
            JSONObject json = (JSONObject) obj;
            // 解析回单数据
            if (json != null && "0000".equals(json.getString("errcode"))) {
                // The whole ticket, every key included, is hashed for the unique id, unlike the
                // HTTP path, which hashes only recongnizeDetail.
                JSONArray jsonArray = json.getJSONArray("data");
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject ticket = jsonArray.getJSONObject(i);
                    // 计算 uniqueID
                    String uniqueId = this.getUniqueId(ticket);
                    Object pkValue = this.saveAwsBankReturn(ticket, uniqueId, nodeFileDto, entityObject, json);
                    resultList.add(pkValue);
                    // Same rule as the HTTP path: inspection starts only for ids of newly saved
                    // receipts.
                    if (pkValue != null && !String.valueOf(pkValue).contains(REPEAT_ID_PREFIX)) {
                        // 新增的回单发起四性检测
                        DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_base_bill");
                        if (baseBillObj != null) {
                            AbstractFourInspect.startHandleInspect(baseBillObj, null);
                        }
                    }
                }
            } else {
                logger.error("AWS\u94f6\u884c\u5355\u5f20\u56de\u5355\u8bc6\u522b\u5931\u8d25");
            }
        }
        return resultList;
    }

    /**
     * Looks for an existing receipt with the same org, book type and thirteen trade fields, all
     * read back from the candidate object. The candidate must already hold a non-null
     * eafc_book_type object, because its primary key is read directly.
     */
    public DynamicObject getBankReceiptEntity(DynamicObject entityObject) {
        // Read as a long from eafc_arcorg, which saveInsideBankReturn and saveAwsBankReturn set
        // from the collect parameters' arcorg value.
        Object org = entityObject.getLong("eafc_arcorg");
        Object bookType = entityObject.getDynamicObject("eafc_book_type").getPkValue();
        // Org and book type scope the match, so an identical receipt under another org or book
        // type is saved as a new record.
        QFilter repeatFilter = new QFilter("eafc_arcorg", "=", org).and("eafc_book_type", "=", bookType);
        // The stored amount is a string with commas removed, so it is converted by
        // BigDecimalUtil.transDecimal before comparison. Rows whose status equals DataStauts.VAR_9
        // are excluded, so a receipt that matches only such rows is saved again.
        repeatFilter.and("eafc_bank_no", "=", entityObject.getString("eafc_bank_no"))
                .and("eafc_tradeid", "=", entityObject.getString("eafc_tradeid"))
                .and("eafc_tradedate", "=", entityObject.getString("eafc_tradedate"))
                .and("eafc_currencyfield", "=", entityObject.get("eafc_currencyfield"))
                .and("eafc_tradetype", "=", entityObject.getString("eafc_tradetype"))
                .and("eafc_amount", "=", BigDecimalUtil.transDecimal(entityObject.getString("eafc_amount")))
                .and("eafc_paymentaccount", "=", entityObject.getString("eafc_paymentaccount"))
                .and("eafc_paymentbank", "=", entityObject.getString("eafc_paymentbank"))
                .and("eafc_paymentname", "=", entityObject.getString("eafc_paymentname"))
                .and("eafc_payeeaccount", "=", entityObject.getString("eafc_payeeaccount"))
                .and("eafc_payeebank", "=", entityObject.getString("eafc_payeebank"))
                .and("eafc_payeename", "=", entityObject.getString("eafc_payeename"))
                .and("eafc_abstract", "=", entityObject.getString("eafc_abstract"))
                // 排除该数据状态的回单
                .and("eafc_data_stauts", "!=", EafcBankReceiptConstant.DataStauts.VAR_9.getValue());
        // Only the id column is loaded; the result is one matching row or null when nothing
        // matches.
        DynamicObject bankReceiptEntity = BusinessDataServiceHelper.loadSingle(bankReceiptEntityName, "id", repeatFilter.toArray());
        return bankReceiptEntity;
    }

    /**
     * 保存单张识别后的回单
     *
     * @param recognizeDetail 识别后的返回的json数据
     * @param collectInfoParam 采集参数 包含组织、账簿类型等
     */
    public Object saveSingleBankReceipt(JSONObject recognizeDetail, NodeFileDto nodeFileDto, JSONObject collectInfoParam) {
        // 计算 uniqueID
        String uniqueId = this.getUniqueId(recognizeDetail);
        // Saves a single already-recognized detail. Passing null json makes the file entry use the
        // original file's name, url and size. Unlike the batch paths, a duplicate is turned back
        // into the existing Long id and inspection is started for it as well; for example
        // "repeat_123" becomes 123L.
        Object saveResult = this.saveInsideBankReturn(recognizeDetail, uniqueId, nodeFileDto, collectInfoParam, null);
        // String.valueOf(null) yields "null", which does not contain the prefix, so a failed save
        // reaches the null check below unchanged.
        if (String.valueOf(saveResult).contains(REPEAT_ID_PREFIX)) {
            saveResult = Long.valueOf(saveResult.toString().replace(REPEAT_ID_PREFIX, ""));
        }
        // 发起四性检测
        DynamicObject baseBillObj = saveResult == null ? null : BusinessDataServiceHelper.loadSingle(saveResult, "eafc_base_bill");
        if (baseBillObj != null) {
            AbstractFourInspect.startHandleInspect(baseBillObj, null);
        }
        return saveResult;
    }

    /**
     * Maps HTTP recognition keys prefixed with f onto a new receipt. entityObject supplies
     * bookType, storeForm, orgId and arcorg, and json, when non-null, supplies the per-page file
     * details. The method returns the new primary key, "repeat_" plus an existing id, or null when
     * the save operation fails.
     */
    public Object saveInsideBankReturn(JSONObject recognizeDetail, String uniqueId, NodeFileDto nodeFileDto,
                                       JSONObject entityObject, JSONObject json) {
        DynamicObject mainDynamicObject = BusinessDataServiceHelper.newDynamicObject(bankReceiptEntityName);
        String ftradeId = recognizeDetail.getString("ftradeId");
        mainDynamicObject.set("eafc_tradeid", ftradeId);
        // 收款银行
        mainDynamicObject.set("eafc_payeebank", recognizeDetail.getString("fpayeeBank"));
        mainDynamicObject.set("eafc_abstract", recognizeDetail.getString("fabstract"));
        // 收款人账号
        mainDynamicObject.set("eafc_payeeaccount", recognizeDetail.getString("fpayeeAccount"));
        // 收款人户名
        mainDynamicObject.set("eafc_payeename", recognizeDetail.getString("fpayeeName"));
        // 付款人账号
        mainDynamicObject.set("eafc_paymentaccount", recognizeDetail.getString("fpaymentAccount"));

        // 交易金额
        String famount = StringUtil.trim(recognizeDetail.getString("famount"));
        // Amount and date are trimmed before the completeness check below uses them.
        String ftradeDate = StringUtil.trim(recognizeDetail.getString("ftradeDate"));


        // The status pair depends on completeness. An amount such as "1,200.00" with any non-empty
        // date gives status "2" and delete flag "1". An empty amount, an empty date or "0E-10"
        // (BigDecimal's text for zero at scale 10) gives "11" and "0". Other zero spellings such
        // as "0.00" count as complete.
        if (famount != null && !famount.isEmpty() && !"0E-10".equals(famount) &&
                ftradeDate != null && !ftradeDate.isEmpty()) {

            mainDynamicObject
                    .set("eafc_data_stauts", "2");
            mainDynamicObject.set("eafc_delete", "1");
        } else {
            mainDynamicObject
                    .set("eafc_data_stauts", "11");
            mainDynamicObject.set("eafc_delete", "0");
        }

        // Commas are removed, so "1,200.00" is stored as "1200.00"; the duplicate query later
        // converts this string to a decimal.
        if (famount != null) {
            mainDynamicObject.set("eafc_amount", famount.replaceAll(",", ""));
        }

        // 交易日期
        mainDynamicObject.set("eafc_tradedate", ftradeDate);
        // The raw string is stored as well as the parsed date, and the duplicate query compares
        // the raw string.
        Date tradeDateDate = DateUtils.parseDate(ftradeDate);
        mainDynamicObject.set("eafc_tradedate_date", tradeDateDate);
        // 期间
        if (tradeDateDate != null) {
            // The period is the first day of the trade month; it is left unset when the date
            // cannot be parsed.
            mainDynamicObject.set("eafc_period", DateUtils.getFirstDateOfMonth(tradeDateDate));
        }

        // 账簿类型
        mainDynamicObject.set("eafc_book_type", BusinessDataServiceHelper.loadSingle(entityObject.getLongValue("bookType"), "eafc_book_type"));


        // Java string concatenation turns a null date into the text "null" ahead of the fixed
        // suffix.
        mainDynamicObject.set("eafc_file_sign", ftradeDate + "\u94f6\u884c\u56de\u5355");

        //付款行
        mainDynamicObject.set("eafc_paymentbank", recognizeDetail.getString("fpaymentBank"));
        //业务参考号
        mainDynamicObject.set("eafc_bank_no", recognizeDetail.getString("ftradeNumber"));
        //交易类型
        mainDynamicObject.set("eafc_tradetype", recognizeDetail.getString("ftradeType"));
        //付款户名
        mainDynamicObject.set("eafc_paymentname", recognizeDetail.getString("fpaymentName"));
        //实体状态
        if (StringUtils.isNotEmpty(recognizeDetail.getString("eafc_entity_status"))) {
            // Entity status precedence: a value in the recognition detail wins, then the caller's
            // storeForm, then the default "1".
            mainDynamicObject.set("eafc_entity_status", recognizeDetail.getString("eafc_entity_status"));
        } else if (StringUtils.isNotEmpty(entityObject.getString("storeForm"))) {
            mainDynamicObject.set("eafc_entity_status", entityObject.getString("storeForm"));
        } else {
            mainDynamicObject.set("eafc_entity_status", "1");
        }
        //实物类型
        mainDynamicObject.set("eafc_basedatafield", VolumeUtil.getBusinessIdByNumber("PZ").get(0));
        //业务动作
        mainDynamicObject.set("eafc_business", VolumeUtil.getBusinessIdByNumber("HD").get(0));
        //唯一标识
        mainDynamicObject.set("eafc_uniqueid", uniqueId);
        //来源系统
        mainDynamicObject.set("eafc_source_system", "\u624b\u5de5");

        //fpy识别类型 单增
        mainDynamicObject.set("fpy_recognition_type", EafcBankReceiptConstant.FpyRecognitionType.VAR_1.getValue());

        // 组织信息
        mainDynamicObject.set("org", QueryUtil.getDynamicObjectOrId("bos_org", entityObject.getLongValue("orgId")));
        // fastjson's getLongValue returns 0 when arcorg is absent, and that value is also used as
        // the org condition in the duplicate query.
        mainDynamicObject.set("eafc_arcorg", entityObject.getLongValue("arcorg"));

        // 币种
        String fcurrency = recognizeDetail.getString("fcurrency");
        // The currency text matches either a currency number or a currency name. When nothing
        // matches, the field stays unset and the duplicate query compares against that unset
        // value.
        DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency",
                "id", new QFilter("number", "=", fcurrency).or("name", "=", fcurrency).toArray());
        if (currencyObject != null) {
            mainDynamicObject.set("eafc_currencyfield", currencyObject.get("id"));
        }

        // 采集服务字段
        long id = mainDynamicObject.getLong("id");
        // A new object that carries no id gets a generated one here, so eafc_file_code can hold
        // the same value before the save.
        if (id == 0) {
            id = ID.genLongId();
            mainDynamicObject.set("id", id);
        }
        mainDynamicObject.set("eafc_file_code", id);

        // 查询是否存在重复回单
        DynamicObject dynamicObject = getBankReceiptEntity(mainDynamicObject);
        // The duplicate check comes after every field is set because getBankReceiptEntity reads
        // its conditions from this object; returning early discards the generated id unsaved.
        if (dynamicObject != null) {
            logger.info("\u56de\u5355\u5df2\u5b58\u5728id\uff1a{}", dynamicObject.getPkValue());
            return REPEAT_ID_PREFIX + dynamicObject.getPkValue();
        }
        // 文件分录
        DynamicObjectCollection objectCollection = mainDynamicObject.getDynamicObjectCollection("eafc_entryfile");

        // Clearing guarantees exactly one file entry on the receipt.
        objectCollection.clear();
        DynamicObjectType objectType = objectCollection.getDynamicObjectType();
        DynamicObject fileDynamicObject = new DynamicObject(objectType);
        fileDynamicObject.set("eafc_filetype", 1);
        fileDynamicObject.set("eafc_file_createtime", new Date());
        fileDynamicObject.set("eafc_file_updatetime", new Date());
        fileDynamicObject.set("eafc_filehash", "");
        // This size is overwritten in both branches below.
        fileDynamicObject.set("eafc_decimalfield", nodeFileDto.getFileSize());

        // With json the entry points at the uploaded page (url, name and size added in awsAnalyze
        // or newupload); without it, at the original file.
        if (json != null) {
            fileDynamicObject.set("eafc_filename", json.getString("itemFileName"));
            fileDynamicObject.set("eafc_fileurl", json.getString("itemUrl"));
            fileDynamicObject.set("eafc_decimalfield", json.getString("itemFileSize"));
        } else {
            fileDynamicObject.set("eafc_filename", nodeFileDto.getFileName());
            fileDynamicObject.set("eafc_fileurl", nodeFileDto.getFileUrl());
            fileDynamicObject.set("eafc_decimalfield", nodeFileDto.getFileSize());
        }

        DateUtils.getDate("yyyyMMdd");
        // 新增文件分录实体
        objectCollection.add(fileDynamicObject);
        // The save runs through the save operation, and the new primary key is returned only when
        // that operation reports success.
        OperationResult operateResult = SaveServiceHelper.saveOperate(bankReceiptEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
        if (operateResult != null && operateResult.isSuccess()) {
            return mainDynamicObject.getPkValue();
        }
        // A null operation result is logged as a null message instead of being dereferenced.
        logger.error("\u63d2\u5165\u94f6\u884c\u56de\u5355\u4e3b\u8868{}\u5931\u8d25:{}", bankReceiptEntityName,
                operateResult == null ? null : operateResult.getMessage());
        return null;
    }

    /**
     * aws银行回单识别,保存
     */
    public Object saveAwsBankReturn(JSONObject recognizeDetail, String uniqueId, NodeFileDto nodeFileDto,
                                    JSONObject collectInfoParam, JSONObject json) {
        // Same mapping as saveInsideBankReturn, with keys tradeId, payeeBank, summary, amount,
        // tradeDate, recieptNum and currency, and recognition type VAR_2. json must be non-null
        // because the file entry reads from it without a check.
        DynamicObject mainDynamicObject = BusinessDataServiceHelper.newDynamicObject(bankReceiptEntityName);
        mainDynamicObject.set("eafc_tradeid", recognizeDetail.getString("tradeId"));
        // 收款银行
        mainDynamicObject.set("eafc_payeebank", recognizeDetail.getString("payeeBank"));
        mainDynamicObject.set("eafc_abstract", recognizeDetail.getString("summary"));
        // 收款人账号
        mainDynamicObject.set("eafc_payeeaccount", recognizeDetail.getString("payeeAccount"));
        // 收款人户名
        mainDynamicObject.set("eafc_payeename", recognizeDetail.getString("payeeName"));
        // 付款人账号
        mainDynamicObject.set("eafc_paymentaccount", recognizeDetail.getString("paymentAccount"));

        // 交易金额
        String amount = StringUtil.trim(recognizeDetail.getString("amount"));
        String tradeDate = StringUtil.trim(recognizeDetail.getString("tradeDate"));


        // Same completeness rule as the HTTP path: a non-empty amount other than "0E-10" together
        // with a non-empty date gives "2"/"1", otherwise "11"/"0".
        if (amount != null && !amount.isEmpty() && !"0E-10".equals(amount) &&
                tradeDate != null && !tradeDate.isEmpty()) {

            mainDynamicObject
                    .set("eafc_data_stauts", "2");
            mainDynamicObject.set("eafc_delete", "1");
        } else {
            mainDynamicObject
                    .set("eafc_data_stauts", "11");
            mainDynamicObject.set("eafc_delete", "0");
        }


        // Commas are removed here too, for example "3,500" becomes "3500".
        if (amount != null) {
            mainDynamicObject.set("eafc_amount", amount.replaceAll(",", ""));
        }

        // 交易日期
        mainDynamicObject.set("eafc_tradedate", tradeDate);
        // A date that does not parse leaves eafc_period unset.
        Date tradeDateDate = DateUtils.parseDate(tradeDate);
        mainDynamicObject.set("eafc_tradedate_date", tradeDateDate);
        // 期间
        if (tradeDateDate != null) {
            mainDynamicObject.set("eafc_period", DateUtils.getFirstDateOfMonth(tradeDateDate));
        }

        // 账簿类型
        mainDynamicObject.set("eafc_book_type", BusinessDataServiceHelper.loadSingle(collectInfoParam.getLongValue("bookType"), "eafc_book_type"));


        // A null tradeDate produces the text "null" followed by the suffix.
        mainDynamicObject.set("eafc_file_sign", tradeDate + "\u94f6\u884c\u56de\u5355");

        //付款行
        mainDynamicObject.set("eafc_paymentbank", recognizeDetail.getString("paymentBank"));
        //业务参考号
        mainDynamicObject.set("eafc_bank_no", recognizeDetail.getString("recieptNum"));
        //交易类型
        mainDynamicObject.set("eafc_tradetype", recognizeDetail.getString("tradeType"));
        //付款户名
        mainDynamicObject.set("eafc_paymentname", recognizeDetail.getString("paymentName"));
        //实体状态
        if (StringUtils.isNotEmpty(recognizeDetail.getString("eafc_entity_status"))) {
            // Entity status precedence matches the HTTP path: detail value, then storeForm, then
            // "1".
            mainDynamicObject.set("eafc_entity_status", recognizeDetail.getString("eafc_entity_status"));
        } else if (StringUtils.isNotEmpty(collectInfoParam.getString("storeForm"))) {
            mainDynamicObject.set("eafc_entity_status", collectInfoParam.getString("storeForm"));
        } else {
            mainDynamicObject.set("eafc_entity_status", "1");
        }
        //实物类型
        mainDynamicObject.set("eafc_basedatafield", VolumeUtil.getBusinessIdByNumber("PZ").get(0));
        //业务动作
        mainDynamicObject.set("eafc_business", VolumeUtil.getBusinessIdByNumber("HD").get(0));
        //唯一标识
        mainDynamicObject.set("eafc_uniqueid", uniqueId);
        //来源系统
        mainDynamicObject.set("eafc_source_system", "\u624b\u5de5");

        //fpy识别类型 aws
        mainDynamicObject.set("fpy_recognition_type", EafcBankReceiptConstant.FpyRecognitionType.VAR_2.getValue());

        // 组织信息
        mainDynamicObject.set("org", QueryUtil.getDynamicObjectOrId("bos_org", collectInfoParam.getLongValue("orgId")));
        // Missing arcorg becomes 0 through getLongValue and then takes part in the duplicate
        // match.
        mainDynamicObject.set("eafc_arcorg", collectInfoParam.getLongValue("arcorg"));

        // 币种
        String currency = recognizeDetail.getString("currency");
        // The currency is looked up by number or name; the field is left unset when there is no
        // match.
        DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency",
                "id", new QFilter("number", "=", currency).or("name", "=", currency).toArray());
        if (currencyObject != null) {
            mainDynamicObject.set("eafc_currencyfield", currencyObject.get("id"));
        }

        // 采集服务字段
        long id = mainDynamicObject.getLong("id");
        // An id is generated only when the new object has none, and eafc_file_code mirrors it.
        if (id == 0) {
            id = ID.genLongId();
            mainDynamicObject.set("id", id);
        }
        mainDynamicObject.set("eafc_file_code", id);

        // 查询是否存在重复回单
        DynamicObject bankEntity = getBankReceiptEntity(mainDynamicObject);
        // A match returns the prefixed existing id, and the caller then skips inspection for it.
        if (bankEntity != null) {
            logger.info("AWS\u94f6\u884c\u56de\u5355\u5df2\u5b58\u5728id\uff1a{}", bankEntity.getPkValue());
            return REPEAT_ID_PREFIX + bankEntity.getPkValue();
        }
        // 文件分录
        DynamicObjectCollection objectCollection = mainDynamicObject.getDynamicObjectCollection("eafc_entryfile");


        // Cleared so that the receipt ends up with exactly one file entry.
        objectCollection.clear();
        DynamicObjectType objectType = objectCollection.getDynamicObjectType();
        DynamicObject fileDynamicObject = new DynamicObject(objectType);
        fileDynamicObject.set("eafc_filetype", 1);
        // The item keys were added by awsAnalyze for the page this ticket came from.
        fileDynamicObject.set("eafc_filename", json.getString("itemFileName"));
        fileDynamicObject.set("eafc_fileurl", json.getString("itemUrl"));
        fileDynamicObject.set("eafc_file_createtime", new Date());
        fileDynamicObject.set("eafc_file_updatetime", new Date());
        fileDynamicObject.set("eafc_filehash", "");
        fileDynamicObject.set("eafc_decimalfield", json.getString("itemFileSize"));


        // 新增文件分录实体
        objectCollection.add(fileDynamicObject);
        // Returns the primary key on success; otherwise the failure is logged and null is
        // returned.
        OperationResult operateResult = SaveServiceHelper.saveOperate(bankReceiptEntityName, new DynamicObject[]{mainDynamicObject}, OperateOption.create());
        if (operateResult != null && operateResult.isSuccess()) {
            return mainDynamicObject.getPkValue();
        }
        logger.error("aws\u63d2\u5165\u94f6\u884c\u56de\u5355\u4e3b\u8868{}\u5931\u8d25:{}", bankReceiptEntityName,
                operateResult == null ? null : operateResult.getMessage());
        return null;
    }

    /**
     * 共享数据识别银行回单
     */
    public List<JSONObject> ocrBankEntity(NodeFileDto nodeFileDto) {
        // Reloads configuration on every call, so a change to the endpoint or keys takes effect on
        // the next recognition. The request URL is the base URL followed by the bank OCR path. Any
        // exception is caught and logged, and null is returned; newupload itself never returns
        // null.
        List<JSONObject> result = null;
        try {
            this.initParam();
            String url = this.jyjBaseUrl + this.bankOcrUrl;

            //共享与数据
            result = this.newupload(url, nodeFileDto, null);

            // Logs the whole per-page response list, including the upload url added for each page.
            logger.info("\u94f6\u884c\u56de\u5355\u67e5\u9a8c\u670d\u52a1\u8fd4\u56de\uff1a" + result);
            if (result == null) {
                logger.error("\u94f6\u884c\u56de\u5355\u8bc6\u522b\u5f02\u5e38");
            }
        } catch (Exception e) {
            logger.error("\u94f6\u884c\u56de\u5355\u8bc6\u522b\u51fa\u9519", e);
        }
        return result;
    }

    /**
     * 银行回单识别,aws识别
     */
    private JSONArray awsAnalyze(NodeFileDto nodeFileDto) {
        // Downloads the file, splits it into pages when possible, sends each page to
        // AwsInvoiceUtil.analyzeBankReceipt, uploads the page and records its url, name and size
        // on the response. The temporary directory is removed in finally on every exit.
        logger.info("AWS\u94f6\u884c\u56de\u5355\u8bc6\u522b fileUrl={}", nodeFileDto.getFileUrl());
        JSONArray result = new JSONArray();
        // A random UUID directory keeps concurrent calls from writing into the same folder.
        String tmpDir = APP_NUMBERPATH + File.separator + UUID.randomUUID();
        File tmpDirFile = FileUtils.createNewFile(tmpDir);
        try {
            String fileUrl = nodeFileDto.getFileUrl();
            // The MIME type is derived from the stored suffix and used for every page sent.
            String contentType = ContentTypeEnum.getByExtension(nodeFileDto.getFileSuffix()).getMimeType();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            if (contentType == null) {
                logger.error("\u6587\u4ef6contentType\u4e3a\u7a7a");
                return result;
            }
            // The stream is closed by createLocalFile, including when it rejects the file name.
            InputStream inputStream = fileService.getInputStream(fileUrl);
            logger.info("\u6587\u4ef6contentType\uff1a{}", contentType);
            File localFile = createLocalFile(inputStream, nodeFileDto, tmpDirFile);
            // When splitting yields no pages, for example for a file that is not a PDF, the
            // downloaded file itself is sent as the only page.
            List<File> files = PDFToImageUtil.pdfSplitPages(localFile);
            if (files == null || files.isEmpty()) {
                files = new ArrayList<>();
                files.add(localFile);
            }
            for (File file : files) {
                // One response per page; the item keys added below are read by saveAwsBankReturn
                // when it builds the file entry.
                JSONObject jsonObject = AwsInvoiceUtil.analyzeBankReceipt(file, contentType);
                String fileUrlItem = this.upload(file);
                jsonObject.put("itemUrl", fileUrlItem);
                jsonObject.put("itemFileName", file.getName());
                jsonObject.put("itemFileSize", file.length());
                result.add(jsonObject);
            }
        } catch (IOException e) {
            // Only IOException is caught, so pages processed before the failure stay in the
            // returned array.
            logger.error("AWS\u94f6\u884c\u56de\u5355\u8bc6\u522b\u63a5\u53e3\u8c03\u7528\u5f02\u5e38", e);
        } finally {
            // Only entries directly inside the directory are deleted before the directory itself;
            // File.delete returns false rather than throwing, so leftovers are not reported.
            File[] files = tmpDirFile.listFiles();
            if (files != null) {
                Arrays.stream(files).forEach(file -> file.delete());
            }
            tmpDirFile.delete();
        }
        logger.info("aws\u94f6\u884c\u56de\u5355\u8bc6\u522b\u8fd4\u56de\u6570\u91cf={}", result.size());
        return result;
    }

    /**
     * Stores the file under the prefix, a random UUID and the file name, with creation of a new
     * file allowed when the path exists. It returns the url from FileService, or null after
     * logging an IOException; try-with-resources closes the input stream in both cases.
     */
    private String upload(File file) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream flieIn = Files.newInputStream(file.toPath())) {
            String attachmentUrl = fileserver_save_path + UUID.randomUUID().toString() + "/" + file.getName();
            FileItem fileItem = new FileItem(file.getName(), attachmentUrl, flieIn);
            fileItem.setCreateNewFileWhenExists(true);
            String url = fileService.upload(fileItem);
            return url;
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        return null;
    }


    /**
     * Posts each page as a multipart part to httpUrl and parses each response body as JSON. The
     * page's upload url, name and size are added before the response joins the list, which is
     * returned even when an IOException stops the loop early.
     */
    private List<JSONObject> newupload(String httpUrl, NodeFileDto nodeFileDto, String requestParams) {
        // A null part name falls back to "requestFile", the only value ocrBankEntity ends up
        // using.
        if (null == requestParams) {
            requestParams = "requestFile";
        }
        List<JSONObject> result = new ArrayList<>();
        // A per-call random directory, removed in finally, holds the downloaded file.
        String tmpDir = APP_NUMBERPATH + File.separator + UUID.randomUUID().toString();
        File tmpDirFile = FileUtils.createNewFile(tmpDir);
        try {
            HttpPost httppost = new HttpPost(httpUrl);
            // 150000 ms, that is 150 seconds, for both connecting and waiting on the socket.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(150000)
                    .setSocketTimeout(150000).build();
            httppost.setConfig(requestConfig);
            // 文件原始 url 及按后缀取得的contentType
            String fileUrl = nodeFileDto.getFileUrl();
            // Content type comes from the file suffix and is applied to the multipart body of
            // every page.
            String contentType = ContentTypeEnum.getByExtension(nodeFileDto.getFileSuffix()).getMimeType();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // This return happens inside try, so the finally block still removes the temporary
            // directory.
            if (contentType == null) {
                logger.info("\u6587\u4ef6contentType\u4e3a\u7a7a");
                return result;
            }
            InputStream inputStream = fileService.getInputStream(fileUrl);
            logger.info("\u6587\u4ef6contentType\uff1a{}", contentType);
            // A file name that would resolve outside the temporary directory makes createLocalFile
            // throw, which ends in the IOException handler below.
            File localFile = createLocalFile(inputStream, nodeFileDto, tmpDirFile);
            // Without split pages, the whole downloaded file is posted once.
            List<File> files = PDFToImageUtil.pdfSplitPages(localFile);
            if (files == null || files.isEmpty()) {
                files = new ArrayList<>();
                files.add(localFile);
            }
            for (File file : files) {
                // A new signature is requested for each page so that each request carries its own
                // timestamp and nonce headers.
                JSONObject signJson = CheckSignYjyUtil.getSign(this.checkKey, this.bankOcrUrl, this.checkClientId);
                FileBody fileBody = new FileBody(file, ContentType.create(contentType, "utf-8"));
                // One HttpPost is reused for every page; setEntity and setHeader replace the
                // previous page's body and headers instead of adding to them.
                HttpEntity reqEntity = MultipartEntityBuilder.create().addPart(requestParams, fileBody)
                        .build();
                httppost.setEntity(reqEntity);
                httppost.setHeader("Accept", "application/json;charset=UTF-8");
                httppost.setHeader("X-Api-ClientID", signJson.getString("checkClientId"));
                httppost.setHeader("X-Api-Auth-Version", "2.0");
                httppost.setHeader("X-Api-TimeStamp", signJson.getString("xApiTimeStamp"));
                httppost.setHeader("X-Api-Nonce", signJson.getString("xApiNonce"));
                httppost.setHeader("X-Api-SignHeaders", "X-Api-TimeStamp,X-Api-Nonce");
                httppost.setHeader("X-Api-Signature", signJson.getString("signature"));
                String entityStr;
                // A new client is built per page and closed, together with its response, before
                // parsing.
                try (CloseableHttpClient httpClient = HttpClients.custom().build();
                     CloseableHttpResponse response = httpClient.execute(httppost)) {
                    HttpEntity entity = response.getEntity();
                    entityStr = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                }
                // The upload runs after recognition, so a page is stored even when its response
                // later fails the errorCode check.
                JSONObject jsonObject = JSON.parseObject(entityStr);
                String fileUrlItem = this.upload(file);
                jsonObject.put("itemUrl", fileUrlItem);
                jsonObject.put("itemFileName", file.getName());
                jsonObject.put("itemFileSize", file.length());
                result.add(jsonObject);
            }
        } catch (IOException e) {
            // Pages already processed are returned, and the finally block still runs before the
            // method returns.
            logger.error("\u94f6\u884c\u56de\u5355\u8bc6\u522b\u63a5\u53e3\u8c03\u7528\u5f02\u5e38", e);
            return result;
        } finally {
            // Deletes the files directly inside the directory, then the directory; failures are
            // silent.
            File[] files = tmpDirFile.listFiles();
            if (files != null) {
                Arrays.stream(files).forEach(file -> file.delete());
            }
            tmpDirFile.delete();
        }
        return result;
    }

    /**
     * 初始化参数
     */
    private void initParam() {
        // All four values are read again on every call; ocrBankEntity concatenates jyjBaseUrl and
        // bankOcrUrl, and newupload uses the other two for signing.
        this.bankOcrUrl = ConfigHelper.getValue("bank_ocr_url");
        this.checkClientId = ConfigHelper.getValue("jyj_check_clientId");
        this.checkKey = ConfigHelper.getValue("jyj_check_key");
        this.jyjBaseUrl = ConfigHelper.getValue("jyj_base_url");
    }


    /**
     * 计算 uniqueID
     */
    private String getUniqueId(JSONObject recongnizeDetail) {
        // Appends every value without separators and returns the MD5 of the result.
        // {"a":"12","b":"3"} and {"a":"1","b":"23"} therefore both hash "123" and share an id;
        // null values are appended as "null".
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : recongnizeDetail.keySet()) {
            stringBuilder.append(recongnizeDetail.get(key));
        }
        return MD5Sign.md5(stringBuilder.toString());
    }

    private static String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        } else {
            return "2";
        }
    }

    /**
     * Copies the stream to a file named after the stored file name inside tmpDirFile and returns
     * that file. A name that resolves outside the directory, such as "../x.pdf", closes the stream
     * and throws IOException before anything is written.
     */
    private File createLocalFile(InputStream inputStream, NodeFileDto nodeFileDto, File tmpDirFile) throws IOException {
        BufferedOutputStream bout = null;
        BufferedInputStream bin = null;
        String tmpDir = tmpDirFile.getPath();
        String localPath = tmpDir + File.separator + nodeFileDto.getFileName();
        String basePath = tmpDirFile.getCanonicalPath();
        String targetPath = new File(localPath).getCanonicalPath();
        // Comparing canonical paths with a trailing separator also rejects a name that resolves to
        // the directory itself.
        if (!targetPath.startsWith(basePath + File.separator)) {
            inputStream.close();
            throw new IOException("Invalid file name: " + nodeFileDto.getFileName());
        }
        File downLoadFile = FileUtils.createNewFile(localPath);
        try {
            // Makes sure the directory exists before the file is created in it.
            tmpDirFile.mkdirs();
            downLoadFile.createNewFile();
            bin = new BufferedInputStream(inputStream);
            bout = new BufferedOutputStream(Files.newOutputStream(downLoadFile.toPath()));
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8 * 1024];
            int len = 0;
            while ((len = bin.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
        } finally {
            try {
                // Closing bin also closes the wrapped file service stream; a close failure is
                // printed and not rethrown, so the file is still returned.
                if (bin != null) {
                    bin.close();
                }
                if (bout != null) {
                    bout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return downLoadFile;
    }
}
