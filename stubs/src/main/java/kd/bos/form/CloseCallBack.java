// Stand-in for the host platform's close callback: which plug-in hears closedCallBack when a shown form closes.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

/**
 * The plug-in field is transient, so after Java serialization only className and actionId remain.
 */
public class CloseCallBack implements Serializable {
    private transient IFormPlugin plugin;
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() { return plugin; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getActionId() { return actionId; }
    public void setActionId(String actionId) { this.actionId = actionId; }
}
