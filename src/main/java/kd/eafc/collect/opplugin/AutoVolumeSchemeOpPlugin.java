/*
 * Wires up the automatic volume scheme operation: before data loads, EafcUtil.addFields adds
 * fields of billEntityType to the prepared properties, and AutoVolumeSchemeValidator is registered
 * to check the records.
 */
package kd.eafc.collect.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.util.EafcUtil;

/**
 * @description: 自动组卷方案操作插件
 */
public class AutoVolumeSchemeOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(AutoVolumeSchemeOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The validator picks its checks from the operation key, so the same instance serves save,
        // audit and enable.
        e.addValidator(new AutoVolumeSchemeValidator());
    }
}
