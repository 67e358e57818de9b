// Stand-in for the host platform's item of a list operation column (operation key, caption, visibility).
package kd.bos.form.operatecol;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem implements Serializable {
    private String operationKey;
    private LocaleString operationName;
    private boolean visible = true;
    private boolean locked;

    public OperationColItem() {
    }

    public OperationColItem(String operationKey, LocaleString operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public LocaleString getOperationName() { return operationName; }
    public void setOperationName(LocaleString operationName) { this.operationName = operationName; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
}
