/*
 * Answers archive-status queries. For each request item it checks the required fields, builds a
 * parameter map from the business type, account book, period and optional filters, then loads
 * matching bills to report whether formally archived data exists. getArchiveStatus drives the loop
 * and turns each internal result map, keyed by operationCode and operationRes, into an
 * ArchiveRecordDataResult. checkArchiveStatus chooses one of two query paths: matching by
 * descriptive fields, or matching the given bill unique ids against eafc_base_bill. On the
 * descriptive path the entity is picked from BUSINESS_TYPE_MAP, and report entities also filter on
 * a currency that setCurrency normalizes and on report type.
 */
package kd.eafc.collect.service.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.openapi.v2.data.ArchiveRecordDataResult;
import kd.eafc.collect.openapi.v2.model.ArchiveReqItemModel;
import kd.eafc.collect.service.ArchiveRecordService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 归档相关服务实现类
 */
public class ArchiveRecordServiceImpl implements ArchiveRecordService {

    private Log log = LogFactory.getLog(ArchiveRecordServiceImpl.class);
    /**
     * 业务类型到实体标识的映射
     */
    private static final Map<String, String> BUSINESS_TYPE_MAP;

    static {
        // Keys are business type numbers as returned by the business type config, not the raw
        // request codes. Any number not listed falls back to eafc_base_bill when the map is read.
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put("YB", "eafc_report_month");
        tempMap.put("NB", "eafc_report_year");
        tempMap.put("BNB", "eafc_report_half_year");
        tempMap.put("JB", "eafc_report_quarter");
        // Wrapped read-only, so any later put on BUSINESS_TYPE_MAP throws
        // UnsupportedOperationException.
        BUSINESS_TYPE_MAP = Collections.unmodifiableMap(tempMap);
    }

    /**
     * 获取档案归档状态/是否存在正式归档数据
     *
     * @param archiveitems 接口请求参数集合
     * @return 批次校验结果集合
     */
    @Override
    public List<ArchiveRecordDataResult> getArchiveStatus(List<ArchiveReqItemModel> archiveitems) {
        Map<String, String> xmlDataMap = new HashMap<>();
        List<ArchiveRecordDataResult> dataResult = new ArrayList<>();
        for (ArchiveReqItemModel item : archiveitems) {
            Map<String, Object> operationResult = checkArchiveStatus(item);
            // Internal codes map to the returned status. 0 (archived data found), -1 (missing
            // fields) and -2 (bad bill ids) all give "1". Code 1 (no archived data) gives "0", and
            // -3 (nothing found) gives an empty status. The message text is passed through
            // unchanged.
            if (operationResult.get("operationCode") == "0") {
                dataResult.add(new ArchiveRecordDataResult(item.getRecordId(),
                        "1", operationResult.get("operationRes").toString()));
            } else if (operationResult.get("operationCode") == "-1") {
                dataResult.add(new ArchiveRecordDataResult(item.getRecordId(),
                        "1", operationResult.get("operationRes").toString()));
            } else if (operationResult.get("operationCode") == "-2") {
                dataResult.add(new ArchiveRecordDataResult(item.getRecordId(),
                        "1", operationResult.get("operationRes").toString()));
            } else if (operationResult.get("operationCode") == "1") {
                dataResult.add(new ArchiveRecordDataResult(item.getRecordId(),
                        "0", operationResult.get("operationRes").toString()));
            } else if (operationResult.get("operationCode") == "-3") {
                dataResult.add(new ArchiveRecordDataResult(item.getRecordId(),
                        "", operationResult.get("operationRes").toString()));
            }
        }

        return dataResult;

    }

    /**
     * 校验是否存在正式数据
     *
     * @param archiveItem 归档信息
     * @return 校验结果
     */
    private Map<String, Object> checkArchiveStatus(ArchiveReqItemModel archiveItem) {
        Map<String, Object> result = Maps.newHashMap();
        this.log.info("开始校验接口参数：{}", archiveItem);
        // Account book, business type and period must all be non-blank; otherwise -1 is returned
        // before any lookup or parsing.
        if (!isValidArchiveItem(archiveItem)) {
            result.put("operationCode", "-1");
            result.put("operationRes", "必填参数缺失");
            return result;
        }
        Map<String, Object> params = new HashMap<>();

        BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
        // The business type must be numeric text, since parseInt throws NumberFormatException on
        // anything else and nothing here catches it. The request code is then replaced by the
        // type's number, which the filters and BUSINESS_TYPE_MAP key on.
        BusinessTypeDto typeDto = businessTypeConfig.getBusinessObjByBusType(Integer.parseInt(archiveItem.getBusinessType()));
        // The period is normalized by PeriodUtils before it is stored, because it is matched
        // exactly against eafc_period_new.
        String periodStr = PeriodUtils.formatPeriodNew(archiveItem.getPeriod());
        params.put("accountBookNo", archiveItem.getAccountBookNo());
        params.put("businessType", typeDto.getNumber());
        params.put("period", periodStr);
        // Optional fields are put only when non-blank, so the later null checks on the map decide
        // which extra filters apply.
        if (StringUtils.isNotBlank(archiveItem.getInstitutionIssuesNo())) {
            params.put("institutionIssuesNo", archiveItem.getInstitutionIssuesNo());
        }
        if (StringUtils.isNotBlank(archiveItem.getDataSource())) {
            params.put("dataSource", archiveItem.getDataSource());
        }
        if (StringUtils.isNotBlank(archiveItem.getCurrency())) {
            params.put("currency", archiveItem.getCurrency());
        }
        if (StringUtils.isNotBlank(archiveItem.getReportType())) {
            params.put("reportType", archiveItem.getReportType());
        }
        // A null or empty list, or one holding only empty strings, takes the descriptive path. A
        // single non-empty id switches to the id path, and the whole list is used there.
        if (isBillIdsEmpty(archiveItem)) {
            result = checkArchiveStatusByItem(archiveItem, params);
        } else {
            result = this.checkArchiveStatusByBillUniId(archiveItem.getBillids(), params);
        }

        return result;
    }

    /**
     * 判断billIds是否为空
     */
    private boolean isBillIdsEmpty(ArchiveReqItemModel archiveItem) {
        List<String> billIds = archiveItem.getBillids();
        return billIds == null || billIds.isEmpty() || billIds.stream().allMatch(given0 -> "".equals(given0));
    }

    /**
     * 验证归档项目是否有效
     */
    private boolean isValidArchiveItem(ArchiveReqItemModel archiveItem) {
        return StringUtils.isNotBlank(archiveItem.getAccountBookNo()) &&
                StringUtils.isNotBlank(archiveItem.getBusinessType()) &&
                StringUtils.isNotBlank(archiveItem.getPeriod());
    }

    /**
     * 依据基本信息校验正式数据
     *
     * @param archiveItem 归档信息
     * @param params      校验参数
     * @return 校验结果
     */
    private Map<String, Object> checkArchiveStatusByItem(ArchiveReqItemModel archiveItem, Map<String, Object> params) {
        List<QFilter> qFilters = new ArrayList<>();
        Map<String, Object> result = Maps.newHashMap();
        // Example: a business type number of "NB" loads from eafc_report_year, while an unlisted
        // number such as "PZ" loads from eafc_base_bill.
        String entityType = this.BUSINESS_TYPE_MAP.getOrDefault(params.get("businessType").toString(), "eafc_base_bill");
        QFilter qFilter1 = new QFilter("eafc_business.number", "=", params.get("businessType"));
        QFilter qFilter2 = new QFilter("eafc_arcorg.number", "=", params.get("accountBookNo"));
        QFilter qFilter3 = new QFilter("eafc_period_new", "=", params.get("period"));
        qFilters.add(qFilter1);
        qFilters.add(qFilter2);
        qFilters.add(qFilter3);

        if (params.get("institutionIssuesNo") != null) {
            QFilter qFilter4 = new QFilter("eafc_book_type.number", "=", params.get("institutionIssuesNo"));
            qFilters.add(qFilter4);
        }
        if (params.get("dataSource") != null) {
            // The data source is uppercased before matching, so "erp" in the request matches a
            // stored "ERP".
            QFilter qFilter5 = new QFilter("eafc_source_system", "=", params.get("dataSource").toString().toUpperCase());
            qFilters.add(qFilter5);
        }
        // Currency and report type become filters only for the report entities; base bills ignore
        // them even when they are supplied.
        if (!"eafc_base_bill".equals(entityType)) {
            //增加货币和报表类型
            setCurrency(params);
            if (params.get("currency") != null) {
                QFilter qFilter6 = new QFilter("eafc_currency.number", "=", params.get("currency"));
                qFilters.add(qFilter6);
            }
            if (params.get("reportType") != null) {
                QFilter qFilter7 = new QFilter("eafc_type", "=", params.get("reportType"));
                qFilters.add(qFilter7);
            }
        }
        // Only id and the status field are loaded, which is all the archived check needs.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityType, "id,eafc_data_stauts", qFilters.toArray(new QFilter[0]));

        if (bills == null || bills.length == 0) {
            result.put("operationCode", "-3");
            result.put("operationRes", "未查询到数据，请检查入参");
            return result;
        }

        // A single bill in the VAR_5 status is enough. For example, three matched bills with one
        // in VAR_5 give code 0, and none in VAR_5 give code 1.
        boolean hasArchivedData = Arrays.stream(bills)
                .anyMatch(bill -> EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(bill.getString("eafc_data_stauts")));

        if (hasArchivedData) {
            result.put("operationCode", "0");
            result.put("operationRes", "存在正式归档数据");
        } else {
            result.put("operationCode", "1");
            result.put("operationRes", "不存在正式归档数据");
        }

        return result;
    }

    /**
     * 依据单据唯一标识校验正式数据
     *
     * @param billIds 单据唯一标识
     * @param params  校验参数
     * @return 校验结果
     */
    private Map<String, Object> checkArchiveStatusByBillUniId(List<String> billIds, Map<String, Object> params) {
        List<QFilter> qFilters = new ArrayList<>();
        Map<String, Object> result = Maps.newHashMap();

        QFilter qFilter1 = new QFilter("eafc_business.number", "=", params.get("businessType"));
        QFilter qFilter2 = new QFilter("eafc_arcorg.number", "=", params.get("accountBookNo"));
        QFilter qFilter3 = new QFilter("eafc_period_new", "=", params.get("period"));
        qFilters.add(qFilter1);
        qFilters.add(qFilter2);
        qFilters.add(qFilter3);

        if (params.get("institutionIssuesNo") != null) {
            QFilter qFilter4 = new QFilter("eafc_book_type.number", "=", params.get("institutionIssuesNo"));
            qFilters.add(qFilter4);
        }
        if (params.get("dataSource") != null) {
            QFilter qFilter5 = new QFilter("eafc_source_system", "=", params.get("dataSource").toString().toUpperCase());
            qFilters.add(qFilter5);
        }
        // Every supplied id goes into one "in" filter. This path always reads eafc_base_bill and
        // never applies the currency or report-type filters.
        QFilter qFilter6 = new QFilter("eafc_uniqueid", "in", billIds.toArray());
        qFilters.add(qFilter6);

        DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_data_stauts", qFilters.toArray(new QFilter[0]));

        if (bills == null || bills.length == 0) {
            result.put("operationCode", "-3");
            result.put("operationRes", "未查询到数据，请检查入参");
            return result;
        }

        // The loaded count must equal the list size. For example, three ids matching only two
        // bills give -2. A list that repeats an id also loads fewer bills than its size, so it
        // gets -2 as well.
        if (bills.length != billIds.size()) {
            result.put("operationCode", "-2");
            result.put("operationRes", "存在错误的单据唯一标识,请检查billIds");
            return result;
        }

        boolean hasArchivedData = Arrays.stream(bills)
                .anyMatch(bill -> EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(bill.getString("eafc_data_stauts")));

        if (hasArchivedData) {
            result.put("operationCode", "0");
            result.put("operationRes", "存在正式归档数据");
        } else {
            result.put("operationCode", "1");
            result.put("operationRes", "不存在正式归档数据");
        }

        return result;
    }

    /**
     * Mutates the given map in place. A non-blank currency is uppercased and looked up in
     * bd_currency by number or by name.
     */
    public void setCurrency(Map<String, Object> xmlDataMap) {
        if (xmlDataMap.get("currency") != null && StringUtil.isNotBlank(xmlDataMap.get("currency").toString())) {
            String currency = xmlDataMap.get("currency").toString().toUpperCase();
            // 按编码或名称获取币种
            DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id,number",
                    new QFilter("number", "=", currency)
                            .or("name", "=", currency).toArray());
            // On a match the map gets the currency's number. Otherwise the original value stays as
            // given, not uppercased.
            if (currencyObject != null) {
                xmlDataMap.put("currency", currencyObject.get("number"));
            }
        }
    }
}
