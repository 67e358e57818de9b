/*
 * Controls a list of files stored in a volume. When opened with a mode parameter, it hides the
 * filter and toolbar panels and shows only that volume's records for one business type.
 */
package kd.eafc.collect.formplugin.archivenum;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.util.StringUtil;

public class StoreVolumeFileListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(StringUtil.isNotEmpty(customParams.get("mode"))){
            getView().setVisible(false,new String[]{"filtercontainerap","toolbarap"});
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both volumeId and mode are required here; if either is missing, filtering on id 0 leaves
        // the list empty.
        if (null != customParams.get("volumeId") && StringUtil.isNotEmpty(customParams.get("mode"))) {
            Long volumeId = Long.valueOf(customParams.get("volumeId").toString());
            String bus_type = customParams.get("bus_type").toString();
            e.addCustomQFilter(new QFilter("eafc_eafc_business.number", "=", bus_type));
            e.addCustomQFilter(new QFilter("eafc_volume_relationid", "=", volumeId));
        } else {
            e.addCustomQFilter(new QFilter("id", "=", 0L));
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs whatever the mode, so these panels are hidden even when filterContainerInit left
        // them visible.
        getView().setVisible(false,new String[]{"toolbarap","filtercontainerap","eafc_baritemap"});
    }
}
