/*
 * Resolves print template numbers to form metadata ids and renders one bill through a template
 * into a temporary PDF.
 */
package kd.eafc.common.util;

import java.util.Collections;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.print.PrintJob;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.PrintServiceHelper;

/**
 * 套打（新打印）工具
 */
public class NewPrintUtil {

    private NewPrintUtil() {
    }

    /**
     * 打印模板编码 -> 模板 id
     */
    public static String getTplId(String tplNumber) {
        if (StringUtil.isBlank(tplNumber)) {
            return null;
        }
        // Looked up in the Form metadata category.
        return MetadataDao.getIdByNumber(tplNumber, MetaCategory.Form);
    }

    /**
     * 按模板打印一张单据为 PDF，返回的附件信息 filePath 为临时文件地址
     */
    public static PrtAttach.AttachDetail newPrintById(String tplId, Object pk) {
        PrintJob printJob = new PrintJob();
        printJob.setTemplateId(tplId);
        // One print job with exactly one bill id; the print service returns a URL for the
        // generated PDF.
        printJob.setBillIds(Collections.singletonList(pk));
        String tempUrl = PrintServiceHelper.createPdfUrl(Collections.singletonList(printJob));
        // Only filePath is filled in; the detail's other fields keep their defaults.
        PrtAttach.AttachDetail detail = new PrtAttach.AttachDetail();
        detail.setFilePath(tempUrl);
        return detail;
    }
}
