/*
 * Saves invoice data that arrives in a collection message and links it to bills, with the header's
 * operation flag deciding the steps. For delete and update it first removes the stored invoice and
 * its voucher and bill relations. For addnew and update it builds an invoice object, either from
 * the incoming fields or, when few fields arrived, from one lookup source chosen by configuration.
 * It then stamps bookkeeping fields, attaches line items, saves the invoice and links it to bills.
 * Messages from each failure path collect in one StringBuilder, which the finally block hands to
 * saveDetailLog together with the operation flag.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.service.InvoiceService;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.collect.util.XingHanInvoiceUtil;
import kd.eafc.collect.util.XinghanInvOuterUtil;
import kd.eafc.collect.util.XinghanInvoiceTypeEnum;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Collection service for invoice messages; only saveMainData carries logic, and the other
 * overrides do no work.
 */
public class InvoiceServiceImpl extends AbstractBusinessService {

    private final static Log logger = LogFactory.getLog(InvoiceServiceImpl.class);


    /**
     * Used by both the delete step and the save step of saveMainData, and each step's returned
     * JSON decides what happens next through its invoiceId.
     */
    private InvoiceService invoiceService = new InvoiceService();

    /**
     * Reads businessType, businessTypeDto, arcOrg, accountBookNo and period from paramMap, and id,
     * billcode, item-list and refbill-list from xmlDataMap. Results are handed back by writing
     * invoiceId, fileCode and fileSign into xmlDataMap.
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // 加载全局参数中的发票配置

        QFilter qFilter1 = new QFilter("eafc_configkey", "=", "eafc_inv_config");

        BusinessDataServiceHelper.load("eafc_global_params", "eafc_configkey,eafc_configvalue", qFilter1.toArray());
        // 操作标志（新增/更新/删除）
        String rearchflag = xmlHeaderDTO.getRearchflag();
        // Failure paths append a message here instead of rethrowing, and the finally block passes
        // the whole text to saveDetailLog.
        StringBuilder logString = new StringBuilder();

        // These steps run before the try block, so a missing businessType entry ends the method
        // with an exception and writes no detail log.
        DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
        xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
        xmlDataMap.put("business", businessType.get("id"));
        // billid mirrors the message id, so the invoice JSON carries the value under both keys.
        xmlDataMap.put("billid", xmlDataMap.get("id"));

        // Built after the three puts above, so those keys belong to invoiceJson and count toward
        // its size check below.
        JSONObject invoiceJson = new JSONObject(xmlDataMap);

        XinghanInvOuterUtil.defaultSetting();
        // 收到发票查询发票
        String invConfig = ConfigHelper.getValue("eafc_inv_config");
        String invConfigStatus = ConfigHelper.getValue("eafc_inv_status");

        // 开票查询发票
        String issConfig = ConfigHelper.getValue("eafc_iss_config");
        String issConfigStatus = ConfigHelper.getValue("eafc_iss_status");

        BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");


        try {
            // 删除场景处理
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                JSONObject jsonObject = invoiceService.deleteInsideInvoice(invoiceJson);
                // 发票存在删除关系
                if (null != jsonObject.get("invoiceId")) {
                    // For a pure delete these are the old file identifiers; after a successful
                    // update save they are overwritten by the new invoice's values.
                    xmlDataMap.put("fileCode", jsonObject.get("fileCode"));
                    xmlDataMap.put("fileSign", jsonObject.get("fileSign"));
                    // 删除发票、明细
                    QFilter qFilter = new QFilter("eafc_invoiceid", "=", jsonObject.get("invoiceId"));
                    // Both relation entities are cleared with the same invoice id filter.
                    DeleteServiceHelper.delete("eafc_voucher_invoice", qFilter.toArray());
                    DeleteServiceHelper.delete("eafc_bill_invoice", qFilter.toArray());
                } else {
                    logString.append("数据不存在或已归档");
                }
            }

            // 新增、更新场景下运行新增逻辑
            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // 查询aws得发票
                if (invoiceJson.size() < 5) {
                    String invoiceCode = invoiceJson.getString("invoicecode");
                    String invoiceNo = invoiceJson.getString("invoiceno");
                    // Sources are checked in a fixed order: invAws, issAws, issOuter, then
                    // invOuter or invInner, and the first enabled one is used. If none is enabled,
                    // invoiceJson keeps the incoming fields.
                    if ("invAws".equals(invConfig) && "true".equals(invConfigStatus)) {
                        logger.info("saveMainData 开始查询aws发票,参数:{}", invoiceJson);

                        // A serial number alone is enough; without it both invoice code and number
                        // are needed. Otherwise the method returns early, and the finally block
                        // still writes the log.
                        if (StringUtil.isEmpty(invoiceJson.getString("serialNo"))) {
                            if (StringUtil.isEmpty(invoiceCode) || StringUtil.isEmpty(invoiceNo)) {
                                logString.append("发票流水号或发票号码、代码为空;");
                                return;
                            }
                        }

                        JSONArray jsonArray = AwsInvoiceUtil.getInvoiceBySerialNos(invoiceJson.getString("serialNo"), invoiceCode, invoiceNo);
                        // When the received-invoice lookup finds nothing, the issued-invoice AWS
                        // lookup is tried as a fallback if it is enabled.
                        if (CollectionUtils.isEmpty(jsonArray)) {
                            if ("issAws".equals(issConfig) && "true".equals(issConfigStatus)) {
                                jsonArray = AwsInvoiceUtil.getInvoiceBySerialNosOutput(invoiceJson.getString("serialNo"), invoiceCode, invoiceNo);
                            }
                            if (CollectionUtils.isEmpty(jsonArray)) {
                                logString.append("查询aws发票失败，")
                                        .append("流水号：").append(invoiceJson.getString("serialNo")).append("， ")
                                        .append("发票号码：").append(invoiceNo).append("， ")
                                        .append("发票代码：").append(invoiceCode);
                                return;
                            }
                        }
                        // Only the first match is saved, even if several invoices came back.
                        invoiceJson = jsonArray.getJSONObject(0);
                    } else if ("issAws".equals(issConfig) && "true".equals(issConfigStatus)) {
                        logger.info("开始aws开票查询,参数:{}", invoiceJson);
                        // Here missing identifiers are only logged, and the query still runs with
                        // whatever values are present.
                        if (StringUtil.isEmpty(invoiceJson.getString("serialNo"))) {
                            if (StringUtil.isEmpty(invoiceCode) || StringUtil.isEmpty(invoiceNo)) {
                                logger.info("流水号为空且发票号码或发票代码为空");
                            }
                        }
                        JSONArray jsonArray = AwsInvoiceUtil.getInvoiceBySerialNosOutput(invoiceJson.getString("serialNo"), invoiceCode, invoiceNo);
                        if (jsonArray.size() > 0) {
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject invoice = jsonArray.getJSONObject(i);
                                invoice.put("sourceInOut","2"); // 发票来源设置为开票-发票查询
                            }

                        }
                        // Caught below and turned into a log message.
                        if (CollectionUtils.isEmpty(jsonArray)) {
                            throw new Exception("aws开票查询返回为空");
                        }
                        invoiceJson = jsonArray.getJSONObject(0);
                        logger.info("结束查询aws开票查询,返回:{}", invoiceJson);
                    } else if ("issOuter".equals(issConfig) && "true".equals(issConfigStatus)) {
                        JSONObject resultJson = new JSONObject();
                        // The archiving organisation's tax number is sent as the seller tax
                        // number, together with the bill code from the message.
                        DynamicObject arcOrg = (DynamicObject) paramMap.get("arcOrg");
                        String salerTaxNo = arcOrg.getString("eafc_company_tax");
                        String billNo = String.valueOf(xmlDataMap.get("billcode"));
                        JSONArray invoices = XingHanInvoiceUtil.getInvoiceXingHanFpy(billNo, salerTaxNo, invoiceCode, invoiceNo);
                        if (null == invoices || invoices.size() == 0) {
                            throw new Exception("查询星瀚开票发票返回失败");
                        }

                        // 将查询得到的发票结果专为api模式返回的结果集
                        for (int i = 0; i < invoices.size(); i++) {
                            JSONObject invoice = invoices.getJSONObject(i);
                            // The type field is replaced with the value mapped by
                            // XinghanInvoiceTypeEnum.getAWSInoviceType.
                            invoice.put("invoiceType", XinghanInvoiceTypeEnum.getAWSInoviceType(invoice.getString("invoiceType")));
                            invoice.put("sourceInOut","2"); // 发票来源设置为开票-发票查询
                            // 发票的下载地址
                            String pdfUrl = invoice.getString("pdfurl");
                            String snapshotUrl = invoice.getString("snapshotUrl");

                            // pdfurl takes priority over snapshotUrl. A URL with no slash is
                            // ignored, and then no downloadUrl or fileName is set.
                            if (null != pdfUrl && pdfUrl.length() > 0 && pdfUrl.contains("/")) {
                                invoice.put("downloadUrl", pdfUrl);
                                // The substring starts at the last slash, so the slash is kept:
                                // ".../inv/a.pdf" gives "/a.pdf".
                                String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/"), pdfUrl.length());
                                invoice.put("fileName", fileName);
                            } else if (null != snapshotUrl && snapshotUrl.length() > 0 && snapshotUrl.contains("/")) {
                                invoice.put("downloadUrl", snapshotUrl);
                                String fileName = snapshotUrl.substring(snapshotUrl.lastIndexOf("/"), snapshotUrl.length());
                                invoice.put("fileName", fileName);
                            }




                        }
                        // Wrapped under data so the first invoice is read the same way as an API
                        // result.
                        resultJson.put("data", invoices);
                        invoiceJson = resultJson.getJSONArray("data").getJSONObject(0);

                    } else {

                        // 接受入参为字符串
                        String serialNo = invoiceJson.getString("serialNo");
                        // A blank serial number yields an empty list, which sends the invOuter
                        // lookup down the code-and-number path.
                        List<String> serialNos = StringUtil.isEmpty(serialNo) ? new ArrayList<String>() : Arrays.asList(serialNo);
                        logger.info("开始苍穹发票查询,serialNo:{}，invoiceCode:{},invoiceNo:{}", invoiceJson.getString("serialNo"), invoiceCode, invoiceNo);
                        JSONObject param = new JSONObject();
                        param.put("serialNos", serialNos);
                        param.put("invoiceCode", invoiceCode);
                        param.put("invoiceNo", invoiceNo);
                        // 独立部署方式走独立部署
                        if ("invOuter".equals(invConfig) && "true".equals(invConfigStatus)) {
                            logger.info("开始独立收票发票查询,serialNo:{},invoiceCode{},invocieNo{}", serialNos, invoiceCode, invoiceNo);
                            // 发票流水号为空，则按照代码号码进行查询
                            if (CollectionUtils.isEmpty(serialNos)) {
                                logger.info("发票代码号码查询发票,invoiceCode{},invocieNo{}", invoiceCode, invoiceNo);
                                JSONObject resultJson = XinghanInvOuterUtil.getInvoiceByInvocieCodeNo(invoiceCode, invoiceNo);
                                logger.info("结束独立收票发票查询,返回结果{}", resultJson);
                                // Only the first element of data is used. A missing or empty data
                                // array throws here and is recorded below as a save failure.
                                invoiceJson = resultJson.getJSONArray("data").getJSONObject(0);
                                logger.info("星瀚发票独立部署===" + invoiceJson.toJSONString());
                            } else {
                                logger.info("发票流水号查询发票,invoiceCode{},invocieNo{}", invoiceCode, invoiceNo);
                                JSONObject resultJson = XinghanInvOuterUtil.getInvoiceBySerialNos(serialNos);
                                logger.info("结束星瀚独立收票发票查询,serialNo:{},resultJson{}", serialNos, resultJson);
                                invoiceJson = resultJson.getJSONArray("data").getJSONObject(0);
                                logger.info("星瀚发票独立部署===" + invoiceJson.toJSONString());
                            }

                        }
                        // 中台部署方式查询
                        else if ("invInner".equals(invConfig) && "true".equals(invConfigStatus)) {
                            // 查询苍穹发票
                            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "InputService", "queryInvoice", new Object[]{param});
                            // The service result is treated as a JSONObject. An errcode other than
                            // "0000", or an empty data array, triggers the fallback to the
                            // issued-invoice lookup by bill code and seller tax number.
                            logger.info("结束苍穹发票查询,serialNo:{},invoiceCode:{},invoiceNo:{},返回:{}", invoiceJson.getString("serialNo"), invoiceCode, invoiceNo, result);
                            JSONObject resultJson = (JSONObject) result;
                            // 发票查询失败，查询星瀚发票
                            if (!"0000".equals(resultJson.getString("errcode")) || resultJson.getJSONArray("data").size() == 0) {
                                DynamicObject arcOrg = (DynamicObject) paramMap.get("arcOrg");
                                String salerTaxNo = arcOrg.getString("eafc_company_tax");
                                String billNo = String.valueOf(xmlDataMap.get("billcode"));
                                JSONArray invoices = XingHanInvoiceUtil.getInvoiceXingHanFpy(billNo, salerTaxNo, invoiceCode, invoiceNo);
                                if (null == invoices || invoices.size() == 0) {
                                    // Unlike the issOuter branch, an empty fallback here is only
                                    // logged, and the method ends without an exception.
                                    logString.append("查询不到发票;");
                                    return;
                                }

                                // 将查询得到的发票结果专为api模式返回的结果集
                                for (int i = 0; i < invoices.size(); i++) {
                                    JSONObject invoice = invoices.getJSONObject(i);
                                    invoice.put("invoiceType", XinghanInvoiceTypeEnum.getAWSInoviceType(invoice.getString("invoiceType")));

                                    // 发票的下载地址
                                    String pdfUrl = invoice.getString("pdfurl");
                                    String snapshotUrl = invoice.getString("snapshotUrl");

                                    if (null != pdfUrl && pdfUrl.length() > 0 && pdfUrl.contains("/")) {
                                        invoice.put("downloadUrl", pdfUrl);
                                        String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/"), pdfUrl.length());
                                        invoice.put("fileName", fileName);
                                    } else if (null != snapshotUrl && snapshotUrl.length() > 0 && snapshotUrl.contains("/")) {
                                        invoice.put("downloadUrl", snapshotUrl);
                                        String fileName = snapshotUrl.substring(snapshotUrl.lastIndexOf("/"), snapshotUrl.length());
                                        invoice.put("fileName", fileName);
                                    }

                                }

                                // Replaces the failed data array so the line after this block
                                // reads the fallback result the same way.
                                resultJson.put("data", invoices);

                            }
                            invoiceJson = resultJson.getJSONArray("data").getJSONObject(0);
                        }


                    }


                }

                // Applied to whichever invoice object was chosen above, whether incoming or
                // queried.
                invoiceJson.put("eafcCheckStatus", "1");
                invoiceJson.put("delete", "1");
                // The source system is taken from the header's creator.
                invoiceJson.put("sourceSystem", xmlHeaderDTO.getCreater());
                invoiceJson.put("accountBookNo", paramMap.get("accountBookNo"));
                invoiceJson.put("period", paramMap.get("period"));

                // 获取发票明细并组装
                if (StringUtil.isNotEmpty(xmlDataMap.get("item-list"))) {
                    // Items always come from the message, even when the invoice body was queried.
                    insertInvoiceItems(xmlDataMap, invoiceJson);
                }
                // 新增发票
                JSONObject saveInvoiceJson = invoiceService.saveInsideInvoice(invoiceJson);
                // getLongValue yields 0 when invoiceId is absent, so a missing id counts as a
                // failed save.
                if (saveInvoiceJson.getLongValue("invoiceId") != 0) {
                    xmlDataMap.put("invoiceId", saveInvoiceJson.getLongValue("invoiceId"));
                    xmlDataMap.put("fileCode", invoiceJson.get("fileCode"));
                    xmlDataMap.put("fileSign", invoiceJson.get("fileSign"));

                    // 建立单据发票关系
                    if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                        // Runs only after invoiceId has been put into xmlDataMap, and logString is
                        // passed so relation messages join the same detail log.
                        insertBillVoucherInvoiceRelation(xmlDataMap, paramMap, logString);
                    }
                } else {
                    // The message is taken from invoiceJson's logString field and is caught just
                    // below.
                    throw new Exception(invoiceJson.getString("logString"));
                }

            }
        } catch (Exception e) {
            logger.error("保存发票失败", e);
            logString.append(String.format("保存发票失败:%s;", e.getMessage()));
        } finally {
            // Runs after every outcome, including the early returns and caught exceptions.
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }

    }

    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {


    }

    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {

    }

    /**
     * Returns 0 for every input.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }

    /**
     * Normalises the message's item-list into a list under items: item may be an array, or a
     * single object that becomes a one-element list.
     */
    private void insertInvoiceItems(Map<String, Object> xmlDataMap, JSONObject invoiceJson) {
        List<JSONObject> itemList = new ArrayList<>();
        // The JSON round trip turns whatever object sits under item-list into a JSONObject, so its
        // item entry can be type-checked.
        JSONObject itemJson = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("item-list")));
        if (StringUtil.isNotEmpty(itemJson)) {
            if (itemJson.containsKey("item")) {
                if (itemJson.get("item") instanceof JSONArray) {
                    itemList = JSONObject.parseArray(itemJson.get("item").toString(), JSONObject.class);
                } else if (itemJson.get("item") instanceof JSONObject) {
                    JSONObject item = JSONObject.parseObject(JSON.toJSONString(itemJson.get("item")), JSONObject.class);
                    itemList.add(item);
                }
            }
        }
        // Set even when no items were found, in which case items is an empty list.
        invoiceJson.put("items", itemList);
    }
}
