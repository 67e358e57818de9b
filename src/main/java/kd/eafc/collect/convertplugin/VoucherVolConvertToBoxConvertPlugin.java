/*
 * A conversion plugin whose field-mapping hook passes straight to the base class. A private helper
 * checks whether a box number is already known, first in a supplied set and then in the
 * eafc_voucher_soft_box entity.
 */
package kd.eafc.collect.convertplugin;

import java.util.Set;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherVolConvertToBoxConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Answers from the set first, which avoids a database query. Only when the set misses does it
     * check for a stored record with that eafc_box_num.
     */
    private boolean isBoxExist(Set<String> boxnumSet, String boxnum) {
        if(boxnumSet.contains(boxnum)){
            return true;
        }
        return QueryServiceHelper.exists("eafc_voucher_soft_box", new QFilter("eafc_box_num","=",boxnum).toArray());
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
    }
}
