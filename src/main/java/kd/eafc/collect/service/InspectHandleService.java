/*
 * Declares the four-property inspection of collected data: a business check plus completeness,
 * trust, usability and safety checks. Each one returns a Boolean for an InspectInfo and business
 * type, and the completeness check also receives the general JSON payload.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.eafc.collect.model.inspect.InspectInfo;

/**
 * @Description : 收集四性检测处理
 */
public interface InspectHandleService {

    Boolean businessInspect(InspectInfo inspectInfo, String cType);

    Boolean doCompletenessInspect(Map<String, Object> innerMap, InspectInfo inspectInfo, String cType, JSONObject general);

    Boolean doTrustInspect(Map<String, Object> innerMap, InspectInfo inspectInfo, String cType);

    Boolean doUsabilityInspect(Map<String, Object> innerMap, InspectInfo inspectInfo, String cType);

    Boolean doSafetyInspect(Map<String, Object> innerMap, InspectInfo inspectInfo, String cType);
}
