/*
 * Fills a data-source test form from the parameters it was opened with. On "btnok" it sends one
 * request to the entered URL and writes the reply, or the error text, into "eafc_result". The
 * values that steer the call are read from the opening parameters on each test: dsType,
 * interfaceType, requestType, method, soapType, soapAction and namespace. URL, body and headers
 * come from the editable fields, so on-screen edits are what get sent. REST replies are shown as
 * formatted JSON or as raw text depending on dsType. SOAP replies are converted from XML, and only
 * their Body is kept.
 */
package kd.eafc.collect.formplugin.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.collect.util.XmltoJson;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * @Description: 数据源详情
 */
public class DataSourceTestFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        // Without opening parameters the form stays empty. Param and header are written only when
        // present, so otherwise those fields keep their defaults.
        if (null != params) {
            this.getModel().setValue("eafc_ds_name", params.get("name"));
            this.getModel().setValue("eafc_request_url", params.get("url"));
            if (null != params.get("param")) {
                this.getModel().setValue("eafc_param", params.get("param"));
            }
            if (null != params.get("header")) {
                this.getModel().setValue("eafc_header", params.get("header"));
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        final String operateKey = args.getOperateKey();
        // Runs after the platform has handled the operation; any other key does nothing here.
        if (StringUtil.equals(operateKey, "btnok")) {
            doTest();
        }
    }

    private void doTest() {
        // Every exception raised below, including one from a missing parameter or empty field,
        // lands in the catch at the end and is shown as the result instead of breaking the form.
        try {
            final Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            String dsType = params.get("dsType").toString();
            String interfaceType = params.get("interfaceType").toString();
            String url = this.getModel().getValue("eafc_request_url").toString();
            String param = this.getModel().getValue("eafc_param").toString();
            Map<String, String> headerMap = Maps.newHashMap();
            // The header field must hold a JSON object, and each value is turned into text with +
            // "", so {"n":1} sends header n = "1". When parsing yields null, no headers are sent.
            JSONObject headerObj = JSON.parseObject(this.getModel().getValue("eafc_header").toString());
            if (null != headerObj) {
                headerObj.forEach((key, value) -> headerMap.put(key, value + ""));
            }
            String result = null;
            // 接口类型，1：REST
            if ("1".equals(interfaceType)) {
                // dsType "3" takes the raw-text branch below; any other dsType expects the reply
                // to be a JSON object.
                if (!StringUtil.equals(dsType, "3")) {

                    String requestType = params.get("requestType").toString();
                    // requestType "2" posts param as the body in UTF-8; any other value sends a
                    // GET without a body.
                    if (StringUtil.equals(requestType, "2")) {
                        result = HttpClientUtil.doPostException(url, param,
                                headerMap, "utf-8");
                    } else {
                        result = HttpClientUtil.doHttpsGetException(url, headerMap, "utf-8");
                    }
                    if (null != result) {
                        // The reply is parsed and written back with indentation, keeping keys
                        // whose value is null, and tabs become four spaces. A reply that fastjson
                        // cannot read as an object throws and ends in the failure message.
                        this.getModel().setValue("eafc_result", JSON.toJSONString(JSON.parseObject(result), SerializerFeature.PrettyFormat,
                                SerializerFeature.WriteMapNullValue).replaceAll("\t", "    "));
                    }
                } else {
                    String requestType = params.get("requestType").toString();
                    // post
                    if (StringUtil.equals(requestType, "2")) {
                        InputStream in = null;
                        ByteArrayOutputStream outputStream = null;
                        try {
                            // Try-with-resources closes the response; the entity stream and buffer
                            // are closed afterwards in the finally block. A null response leaves
                            // result null, so the field is not touched.
                            try (CloseableHttpResponse httpResponse = HttpClientUtil.doPostInputException(url, param,
                              headerMap)) {
                                if (null != httpResponse) {
                                    in = httpResponse.getEntity().getContent();
                                    outputStream = new ByteArrayOutputStream();
                                    IOUtils.copy(in, outputStream);
                                    result = new String(outputStream.toByteArray(), "utf-8");
                                }
                            }
                        } finally {
                            if (null != in) {
                                in.close();
                            }
                            if (null != outputStream) {
                                outputStream.close();
                            }
                        }
                        // get
                    } else {
                        ByteArrayOutputStream outputStream = null;
                        try {
                            // The GET for dsType "3" reads the whole stream from getResourceByUrl
                            // into memory and decodes it as UTF-8.
                            try (InputStream in = HttpClientUtil.getResourceByUrl(url, headerMap)) {
                                outputStream = new ByteArrayOutputStream();
                                IOUtils.copy(in, outputStream);
                                result = new String(outputStream.toByteArray(), "utf-8");
                            }
                        } finally {
                            if (null != outputStream) {
                                outputStream.close();
                            }
                        }
                    }
                    if (null != result) {
                        // For dsType "3" the text is stored exactly as received, without JSON
                        // formatting.
                        this.getModel().setValue("eafc_result", result);
                    }
                }

                // 接口类型，2：SOAP
            } else {
                // Any interfaceType other than "1" lands in this branch.
                String method = params.get("method").toString();
                // The SOAP action is soapAction when it is not empty; otherwise it is namespace
                // joined directly to method. For example, namespace "urn:svc:" and method
                // "getData" give "urn:svc:getData". The method is also passed on by itself.
                result = HttpClientUtil.doPostSoap(url, param,
                  params.get("soapType").toString(), StringUtil.isNotEmpty(params.get("soapAction")) ? params.get("soapAction").toString() : params.get("namespace") + method,
                        method, headerMap);
                if (null != result) {
                    // The XML reply is turned into JSON, and only Envelope.Body is stored. A reply
                    // without Envelope makes getJSONObject return null, and the following call
                    // throws into the catch.
                    JSONObject jsonObject = XmltoJson.xml2Json(result);
                    this.getModel().setValue("eafc_result", jsonObject.getJSONObject("Envelope").get("Body"));
                }
            }
        } catch (Exception e) {
            // The message is prefixed with 请求失败 (request failed) and replaces any earlier result.
            this.getModel().setValue("eafc_result", "请求失败:" + e.getMessage());
        }
    }

}
