/*
 * Validator registered by QuickArchiveOpPlugin that reads the operation key and branches on
 * quick_volume_archive.
 */
package kd.eafc.collect.opplugin;

import kd.bos.entity.validate.AbstractValidator;

public class QuickArchiveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = this.getOperateKey();

        // 卷快速归档校验
        if ("quick_volume_archive".equals(opKey)) {
        }
    }

    private void checkSave() {
    }
}
