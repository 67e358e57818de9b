// Stand-in for the host platform's bill conversion plug-in base.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }
}
