// Stand-in for the host platform's attachment service: binds already stored files to a bill's attachment
// panel as bos_attachment rows (FInterID = bill pk, FBillType = form id, FAttachmentPanel = panel key).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {

    /**
     * @param attachments maps with url, name, type (extension), size, uid as an attachment panel reports them
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> att : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            row.set("FInterID", String.valueOf(pkId));
            row.set("FBillType", formId);
            row.set("FAttachmentPanel", attachKey);
            row.set("FFileId", att.get("url"));
            row.set("FAttachmentName", att.get("name"));
            row.set("FExtName", att.get("type"));
            Object size = att.get("size");
            row.set("FAttachmentSize", size == null ? 0L : Long.parseLong(String.valueOf(size)));
            row.set("FUID", att.get("uid") == null ? null : String.valueOf(att.get("uid")));
            row.set("FCreateTime", new Date());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
