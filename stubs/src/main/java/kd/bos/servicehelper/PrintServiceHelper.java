// Stand-in for the host platform's print service: prints bills with a template (stubs.host.Prints) and hands back the output.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.print.PrintJob;
import stubs.host.Prints;

public final class PrintServiceHelper {
    private PrintServiceHelper() {
    }

    /** Prints the jobs into one file and returns its temp file URL. */
    public static String createPdfUrl(List<PrintJob> jobs) {
        return Prints.printToUrl(jobs);
    }

    /** Prints one bill of formId with the template numbered templateNumber and returns the temp file URL. */
    public static String createPdfUrl(String pageId, String formId, String templateNumber, Object pkId) {
        return Prints.printToUrl(Collections.singletonList(job(pageId, formId, templateNumber, pkId)));
    }

    /** Prints one bill of formId with the template numbered templateNumber and returns the file's bytes. */
    public static byte[] createSinglePdf(String pageId, String formId, String templateNumber, Object pkId) {
        return Prints.print(Collections.singletonList(job(pageId, formId, templateNumber, pkId)));
    }

    private static PrintJob job(String pageId, String formId, String templateNumber, Object pkId) {
        PrintJob job = new PrintJob(pageId, formId);
        job.setTemplateId(MetadataDao.getIdByNumber(templateNumber, MetaCategory.Form));
        job.setBillIds(Collections.singletonList(pkId));
        return job;
    }
}
