// Stand-in for the host platform's listener of uploads to a control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(BeforeUploadEvent e) {
    }

    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }

    default void remove(UploadEvent e) {
    }

    default void afterRemove(UploadEvent e) {
    }
}
