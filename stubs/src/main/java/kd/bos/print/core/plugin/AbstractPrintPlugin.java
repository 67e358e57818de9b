// Stand-in for the host platform's print template plug-in base (hooks around loading the template's data sources).
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {
    private MainDataVisitor mainDataVisitor;

    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public MainDataVisitor getMainDataVisitor() {
        return mainDataVisitor;
    }

    public void setMainDataVisitor(MainDataVisitor mainDataVisitor) {
        this.mainDataVisitor = mainDataVisitor;
    }
}
