// Stand-in for the host platform's toolbar control (item clicks; uploads from toolbar items).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Stand-in: a user uploads files (their temp urls) through an upload item of this toolbar. */
    public boolean fireUpload(Object[] urls, String callbackKey) {
        return Uploads.fire(uploadListeners, this, urls, callbackKey, null);
    }
}
