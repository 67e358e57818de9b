/*
 * Asks the EAS system whether the bills in a set of volumes can be archived. isCanArchived loads
 * the base bills of the volumes and groups them by org number, business type and period. Each
 * group becomes one numbered request entry, and report business types also get their currencies
 * added. All entries go out in one API call. The reply's status then decides the result: an empty
 * array when all groups pass, null on request or reply failure, or an array of failed groups, each
 * tagged with its volume ids.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.service.CanArchivedService;
import kd.eafc.common.util.EasApiUtil;
import kd.eafc.common.util.StringUtil;

public class EasCanArchiveServiceImpl implements CanArchivedService {
    private static Log logger = LogFactory.getLog(EasCanArchiveServiceImpl.class);



    /**
     * Returns null, not an empty array, when the call fails, the reply lacks data, the status is
     * not 0, 1 or 2, or anything throws, so callers must tell null apart from empty.
     */
    @Override
    public JSONArray isCanArchived(List<Object> volumeIds) {
        try {
            JSONArray resultArray = new JSONArray();

            // 获取文件list
            QFilter filterFile = new QFilter("eafc_volume_relationid", "in", volumeIds);
            DynamicObjectCollection files = QueryServiceHelper.query("eafc_base_bill", "id,eafc_volume_relationid,eafc_arcorg.name,eafc_arcorg.number,eafc_period_new,eafc_business.eafc_businesstype", filterFile.toArray());

            // 对list进行分组
            Map<String, List<DynamicObject>> fileMap = files.stream().collect(Collectors.groupingBy(file ->
                    file.get("eafc_arcorg.number") + "-"
                            + file.get("eafc_business.eafc_businesstype") + "-"
                            + file.get("eafc_period_new")));
            JSONArray dataJsonArray = new JSONArray();
            JSONArray dataReqArray = new JSONArray();
            // Numbers groups from 1 in map iteration order; the number only serves to link reply
            // errors back to their group.
            AtomicInteger i = new AtomicInteger();
            // The volumes holding each group's files, by seq, so that a failing group can name them.
            Map<String, List<Long>> seqVolumeIds = new HashMap<>();
            fileMap.forEach((key, value) ->{
                JSONObject questData = createRequestData(value, i.incrementAndGet());
                seqVolumeIds.put(questData.getString("seq"), value.stream().map(file -> file.getLong("eafc_volume_relationid")).distinct().collect(Collectors.toList()));
                dataJsonArray.add(questData);
            });
            // The request body is an array that holds one array of entries.
            dataReqArray.add(dataJsonArray);

            JSONObject response = getIsCanArchived(dataReqArray);

            // Only a reply with errCode 0 and a data string goes on to the status checks.
            if (null == response || 0 != response.getLong("errCode") || null == response.getString("data")) {
                return null;
            }
            JSONObject dataStr = JSONObject.parseObject(response.getString("data"));
            JSONObject result = JSONObject.parseObject(dataStr.getString("result"));
            String status = result.getString("status");

            if("0".equals(status)){
                // OK
                return resultArray;
            }

            // 进入错误处理
            if(null == result.getString("data") || !("2".equals(status) || "1".equals(status))) {
                return null;
            }

            JSONArray errorDatas = JSONArray.parseArray(result.getString("data"));

            // Errors are matched to requests by seq. Entries with status "0" are dropped, and seq
            // values not in the request are ignored. Each error kept gets its group's volume ids.
            errorDatas.forEach(errorData -> {
                    JSONObject errorDataJson = (JSONObject) JSON.toJSON(errorData);
                    dataJsonArray.forEach(requestData -> {
                        JSONObject requestDataJson = (JSONObject) JSON.toJSON(requestData);
                        if (requestDataJson.getString("seq").equals(errorDataJson.getString("seq")) && !"0".equals(errorDataJson.getString("status"))) {
                            // 这个是错误了
                            errorDataJson.put("volumeIds", seqVolumeIds.get(errorDataJson.getString("seq")));
                            resultArray.add(errorDataJson);
                        }
                    });
             });
            return resultArray;
            } catch(Exception e){
                logger.error(e.getMessage());
                return null;
            }

    }

    /**
     * Builds one request entry from the first bill of the group, which shares its org, business
     * type and period with the rest; empty fields are left out.
     */
    private JSONObject createRequestData(List<DynamicObject> value, int i) {
        JSONObject data = new JSONObject();
        data.put("seq", i + "");

        if(StringUtil.isNotEmpty(value.get(0).get("eafc_arcorg.number"))){
            data.put("orgNo",value.get(0).get("eafc_arcorg.number"));
        }

        if(StringUtil.isNotEmpty(value.get(0).get("eafc_arcorg.name"))){
            data.put("orgName",value.get(0).get("eafc_arcorg.name"));
        }

        if(StringUtil.isNotEmpty(value.get(0).get("eafc_period_new"))){
            // Dashes, the letter T and the year and period characters are stripped from the period
            // text before it is sent.
            data.put("period",value.get(0).getString("eafc_period_new")
                    .replace("-","")
                    .replace("T","")
                    .replace("年","")
                    .replace("期",""));
        }

        if(StringUtil.isNotEmpty(value.get(0).get("eafc_business.eafc_businesstype"))) {
            data.put("businessType", value.get(0).get("eafc_business.eafc_businesstype") + "");
        }

        // Business types 10, 11, 14 and 12 are reports, and each reads currency and report type
        // from its month, quarter, half-year or year report entity; other types send no currency
        // list.
        switch(data.getString("businessType")){
            case "10":
                reportTypeCurrency(data, value, "eafc_report_month");
                break;
            case "11":
                reportTypeCurrency(data, value, "eafc_report_quarter");
                break;
            case "14":
                reportTypeCurrency(data, value, "eafc_report_half_year");
                break;
            case "12":
                reportTypeCurrency(data, value, "eafc_report_year");
                break;
            default:
                break;
        }

        return data;
    }

    private void reportTypeCurrency(JSONObject data, List<DynamicObject> value, String entityName) {
        // The base bill ids are used as the ids to look up in the report entity.
        List<Long> billIds = value.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        // 获取文件list
        QFilter filterFile = new QFilter("id", "in", billIds);
        DynamicObjectCollection reports = QueryServiceHelper.query(entityName, "id,eafc_currency.name,eafc_type", filterFile.toArray());

        // 对list进行分组
        Map<String, List<DynamicObject>> fileMap = reports.stream().collect(Collectors.groupingBy(file ->
                file.get("eafc_currency.name") + "-" + file.get("eafc_type")));

        JSONArray reportJsons = new JSONArray();
        fileMap.forEach((key, list) -> {
            DynamicObject report = list.get(0);
            JSONObject reportJson = new JSONObject();
            reportJson.put("currency", report.get("eafc_currency.name"));
            reportJson.put("reportType", report.get("eafc_type"));
            reportJsons.add(reportJson);
        });

        data.put("reportTypeCurrency", reportJsons);
    }

    private JSONObject getIsCanArchived(JSONArray data) {
        JSONObject requestData = new JSONObject();
        // The API name selects the archive completion status query in EAS, and EasApiUtil sends
        // the request and returns the parsed reply.
        requestData.put("api", "ElrecOpenAPIFacade-getArchiveCompleteStatue");
        requestData.put("data", data);
        return EasApiUtil.getEasData(requestData);
    }
}
