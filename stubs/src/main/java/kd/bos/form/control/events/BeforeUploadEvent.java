// Stand-in for the host platform's cancellable event before files are uploaded (their attach infos).
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CancelEventArgs;

public class BeforeUploadEvent extends CancelEventArgs {
    private final List<Map<String, Object>> attachInfos;

    public BeforeUploadEvent(Object source, List<Map<String, Object>> attachInfos) {
        super(source);
        this.attachInfos = attachInfos == null ? new ArrayList<Map<String, Object>>() : attachInfos;
    }

    public List<Map<String, Object>> getAttachInfos() { return attachInfos; }
}
