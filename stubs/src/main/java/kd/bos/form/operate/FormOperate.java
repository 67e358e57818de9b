// Stand-in for the host platform's form operation (its key, entity and option), the source of operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private String entityId;
    private OperateOption option = OperateOption.create();
    private transient IFormView view;

    public FormOperate() {
    }

    public FormOperate(String operateKey, String entityId, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.entityId = entityId;
        if (option != null) {
            this.option = option;
        }
        this.view = view;
    }

    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
}
