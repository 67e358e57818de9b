/*
 * After a download operation on the inspection batch list, opens the stored XML file of a batch in
 * the browser through the attachment download URL.
 */
package kd.eafc.collect.formplugin.archivenum;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 验收批次列表
 */
public class InspectBatchListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if("download".equals(operateKey)){
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            if (successPkIds == null || successPkIds.isEmpty()) {
                return;
            }
            // Only the first successfully processed record is downloaded, even when several were
            // selected.
            Object pkId = successPkIds.get(0);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "eafc_inspect_batch");
            String url = dynamicObject.getString("eafc_xml_path");
            if(StringUtils.isNotBlank(url)){
                // The URL is opened only if the path is non-blank and the attachment file service
                // reports the file exists; otherwise nothing happens and no message is shown.
                boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
                if (exists) {
                    url = "attachment/download.do?path=" + url;
                    this.getView().openUrl(url);
                }
            }
        }
    }
}
