// Stand-in for the host platform's attachment panel: holds the attachments shown in it; a user upload fires the upload events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    /** Puts attachments (maps with name/url/...) into the panel, replacing what it showed. */
    public void upload(List<Map<String, Object>> attachments) {
        List<Map<String, Object>> copy = new ArrayList<>(attachments);
        attachmentData.clear();
        attachmentData.addAll(copy);
        showAttachments();
    }

    /** Stand-in: a user uploads files (maps with at least name and url); listeners may cancel. */
    public boolean fireUpload(List<Map<String, Object>> attachments) {
        Object[] urls = attachments.toArray();
        if (!Uploads.fire(uploadListeners, this, urls, null, attachments)) {
            return false;
        }
        attachmentData.addAll(attachments);
        showAttachments();
        return true;
    }

    /** Stand-in: a user removes the attachment of that name; listeners hear remove (may cancel), then afterRemove. */
    public void fireRemove(String name) {
        for (Map<String, Object> a : new ArrayList<>(attachmentData)) {
            if (name.equals(a.get("name"))) {
                UploadEvent e = new UploadEvent(this, new Object[]{a}, null);
                for (UploadListener l : new ArrayList<>(uploadListeners)) {
                    l.remove(e);
                }
                if (e.isCancel()) {
                    return;
                }
                attachmentData.remove(a);
                for (UploadListener l : new ArrayList<>(uploadListeners)) {
                    l.afterRemove(new UploadEvent(this, new Object[]{a}, null));
                }
            }
        }
        showAttachments();
    }

    private void showAttachments() {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> a : attachmentData) {
            names.add(a.get("name"));
        }
        show("attachments", names);
    }
}
