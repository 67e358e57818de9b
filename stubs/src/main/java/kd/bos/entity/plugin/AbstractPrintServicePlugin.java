// Stand-in for the host platform's print-service plug-in base.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

public abstract class AbstractPrintServicePlugin {

    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    }
}
