/*
 * Restricts a list to the files of one volume, whose id is passed in the form's custom parameters.
 */
package kd.eafc.collect.formplugin.archivenum;

import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.util.StringUtil;

public class FileListPlugin extends AbstractListPlugin {

    /**
     * 按案卷设置列表过滤条件，未传案卷时不显示数据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams.get("volumeId")) {
            Long volumeId = Long.valueOf(customParams.get("volumeId").toString());
            // When a mode is set, rows are also limited to the business whose number equals
            // bus_type.
            if (StringUtil.isNotEmpty(customParams.get("mode"))) {
                String bus_type = customParams.get("bus_type").toString();
                e.addCustomQFilter(new QFilter("eafc_eafc_business.number", "=", bus_type));
            }
            e.addCustomQFilter(new QFilter("eafc_volume_relationid", "=", volumeId));
        } else {
            // Without volumeId, matching id 0 returns no rows, so the list opens empty.
            e.addCustomQFilter(new QFilter("id", "=", 0L));
        }
    }
}
