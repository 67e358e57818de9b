package kd.eafc.collect.util;

import com.alibaba.fastjson.JSONObject;

import kd.eafc.collect.common.util.XmlUtils;

/**
 * XML 转 JSON（webservice 返回报文）：element names become keys without their namespace prefix,
 * so a SOAP reply is read as xml2Json(xml).getJSONObject("Envelope").get("Body").
 * Conversion rules: see XmlUtils.
 */
public class XmltoJson {

    private XmltoJson() {
    }

    public static JSONObject xml2Json(String xml) throws Exception {
        return XmlUtils.toJsonObject(xml);
    }
}
