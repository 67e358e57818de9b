// Stand-in internals: runs a user's upload through a control's upload listeners (before, upload, after).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

final class Uploads {
    private Uploads() {
    }

    /** Returns false when a listener cancelled the upload. */
    static boolean fire(List<UploadListener> listeners, Control source, Object[] urls, String callbackKey,
                        List<Map<String, Object>> attachInfos) {
        BeforeUploadEvent before = new BeforeUploadEvent(source, attachInfos);
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.beforeUpload(before);
        }
        if (before.isCancel()) {
            return false;
        }
        UploadEvent e = new UploadEvent(source, urls, callbackKey);
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.upload(e);
        }
        if (e.isCancel()) {
            return false;
        }
        UploadEvent after = new UploadEvent(source, urls, callbackKey);
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.afterUpload(after);
        }
        return !after.isCancel();
    }
}
