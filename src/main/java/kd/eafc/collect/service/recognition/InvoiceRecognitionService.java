/*
 * Loads the "eafc_collect_tree" records for the given file ids and sends each record's file URL,
 * name and hash to the remote recognition-and-check service. Every invoice in a successful
 * response is saved through InvoiceSaveService. The results are gathered per file id: a list of
 * saved results on success, or null on failure. Failures are logged and do not stop the remaining
 * files.
 */
package kd.eafc.collect.service.recognition;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class InvoiceRecognitionService {

    private static final Log logger = LogFactory.getLog(InvoiceRecognitionService.class);

    private final InvoiceSaveService invoiceSaveService = new InvoiceSaveService();

    /**
     * 识别影像文件并保存识别出的发票
     *
     * @param fileIds 影像文件ID
     * @return 文件ID与保存的发票列表，识别失败时为null
     */
    public Map<Long, List<Object>> recognitionCheck(List<Long> fileIds, JSONObject entityObject) {
        // The result map's keys come from the ids of the records that load returns, not from
        // fileIds directly.
        Map<Long, List<Object>> resultMap = new HashMap<>(8);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("eafc_collect_tree");
        DynamicObject[] objs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[0]), mainEntityType);
        for (DynamicObject obj : objs) {
            Long fileId = obj.getLong("id");
            List<Object> objects = Lists.newArrayList();
            try {
                String fileHash = obj.getString("eafc_file_hash");
                String fileUrl = obj.getString("eafc_original_file_url");
                String fileName = obj.getString("eafc_file_name");
                // Always requests page 1 with notCheck "1"; the overload below does the remote
                // call.
                JSONObject jsonObject = recognitionCheck(fileUrl, fileName, fileHash, 1, "1");
                // A response counts as success only when errcode is exactly "0000". Any exception
                // here, such as a null response or a missing data array, falls to the catch below.
                if ("0000".equals(jsonObject.getString("errcode"))) {
                    JSONArray array = jsonObject.getJSONArray("data");
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject invoice = array.getJSONObject(i);
                        // An invoice with no localUrl of its own gets the source file URL, so the
                        // saved invoice still points at its image.
                        if (StringUtils.isEmpty(invoice.getString("localUrl"))) {
                            invoice.put("localUrl", fileUrl);
                        }
                        // Invoices are saved one by one. If a later save throws, the file's entry
                        // becomes null even though earlier invoices in the same response were
                        // already saved.
                        Object oneInvoice = invoiceSaveService.saveInsideInvoiceFromRec(invoice, entityObject);
                        objects.add(oneInvoice);
                    }
                    resultMap.put(fileId, objects);
                } else {
                    // A null value marks failure, unlike a successful response with zero invoices,
                    // which yields an empty list.
                    resultMap.put(fileId, null);
                    logger.info("影像文件识别失败{},{},{}", fileId,
                            jsonObject.getString("errcode"), jsonObject.getString("description"));
                }
            } catch (Exception exception) {
                resultMap.put(fileId, null);
                logger.error("影像文件识别失败", exception);
            }
        }
        return resultMap;
    }


    /**
     * 调用发票识别查验服务
     *
     * @return 识别结果
     */
    public JSONObject recognitionCheck(String fileUrl, String fileName, String fileHash, int pageNo, String notCheck) {
        Map<String, Object> map = new HashMap<>(5);
        map.put("fileUrl", fileUrl);
        map.put("fileName", fileName);
        map.put("fileHash", fileHash);
        map.put("pageNo", pageNo);
        map.put("notCheck", notCheck);
        long startTime = System.currentTimeMillis();
        // The call is timed so that its duration can be logged.
        Object recognitionResult = DispatchServiceHelper.invokeBizService("imc", "rim",
                "RecognitionService", "recognitionCheck", new Object[]{map});
        logger.info("发票识别查验耗时：{}", System.currentTimeMillis() - startTime);
        // The service result is serialized to JSON and parsed back, so the caller can read
        // errcode, description and data as a fastjson JSONObject whatever type the service
        // returned.
        String json = SerializationUtils.toJsonString(recognitionResult);
        logger.info("影像识别文件名{},url:{},结果:{}", fileName, fileUrl, json);
        return JSONObject.parseObject(json);
    }

}
