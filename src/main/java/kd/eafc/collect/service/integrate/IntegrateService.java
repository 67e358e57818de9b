/*
 * Renders a FreeMarker XML template, chosen by the numeric business type, from a JSON object into
 * a temporary file and passes it to the file handling service for upload. The other public methods
 * hand parsing and duplicate checks to the same service. `paramMap` carries state between steps:
 * `createXmlAndUpload` reads `businessType` and adds the rendered file under `file` before
 * `upload` runs.
 */
package kd.eafc.collect.service.integrate;

import com.alibaba.fastjson.JSONObject;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.impl.FileHandleServiceImpl;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;

/**
 * 集成平台业务实现
 *
 */
public class IntegrateService {
    private static final Log logger = LogFactory.getLog(IntegrateService.class);
    private FileHandleService fileHandleService = new FileHandleServiceImpl();

    /**
     * Failures are logged and not thrown, so the caller gets no sign that rendering or upload
     * failed.
     */
    public void createXmlAndUpload(JSONObject jsonObject, Map<String, Object> paramMap) {
        logger.info("开始生成xml文件并上传,fileName:{}", paramMap.get("fileName"));
        File file = null;
        try {
            String businessType = paramMap.get("businessType").toString();
            // `businessType` must be a decimal integer string. Anything else throws
            // `NumberFormatException`, which the catch below logs.
            BusinessTypeDto typeDto = new BusinessTypeConfig().getBusinessObjByBusType(Integer.valueOf(businessType));
            Configuration cfg = new Configuration(Configuration.VERSION_2_3_31);
            // Templates are loaded from the classpath root, so the name resolves under the
            // classpath folder `templates`.
            cfg.setClassForTemplateLoading(getClass(), "/");

            Template template = cfg.getTemplate("templates/" + typeDto.getImTemplate());
            file = File.createTempFile("temp", ".xml");
            // Escaping runs on the serialized JSON text and leaves double quotes alone, so the
            // JSON stays parseable. For example, the value a<b reaches the template as a&lt;b.
            String encodedFilePath = escapeXml(jsonObject.toJSONString());
            try (Writer out = Files.newBufferedWriter(file.toPath())) {
                // The escaped text is parsed back into a `JSONObject`, which serves as the
                // template data model. The try-with-resources block closes the writer before
                // `upload`, so the file content is complete.
                template.process(JSONObject.parseObject(encodedFilePath), out);
            }

            paramMap.put("file", file);
            upload(paramMap);
        } catch (Exception ex) {
            logger.error("生成xml文件并上传失败", ex);
        } finally {
            if (null != file) {
                // This runs after `upload` returns or after any failure. The result of `delete` is
                // ignored.
                file.delete();
            }
        }
    }

    /**
     * 附件上传
     *
     * @param paramMap 参数集
     */
    public void upload(Map<String, Object> paramMap) {
        fileHandleService.upload(paramMap);
    }

    /**
     * 执行解析
     */
    public Map<String, Object> startAnalysis(Map<String, Object> paramMap) {
        return fileHandleService.startAnalysis(paramMap);
    }

    /**
     * 重复探查
     */
    public Map<String, Object> isRepeatArchive(Map<String, Object> paramMap) {
        return fileHandleService.isRepeatArchive(paramMap);
    }

    /**
     * 特殊字符处理
     */
    private String escapeXml(String xmlData) {
        // The ampersand must be replaced first, or the entities added below would be escaped again
        // (&lt; would become &amp;lt;).
        xmlData = xmlData.replace("&", "&amp;");
        xmlData = xmlData.replace("<", "&lt;");
        xmlData = xmlData.replace(">", "&gt;");
        xmlData = xmlData.replace("'", "&apos;");
        // For example, "it's" becomes "it&apos;s".
        return xmlData;
    }

}
