// Stand-in for the host platform's listener called before a list packs its rows for display.
package kd.bos.entity.list.events;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;

public interface BeforePackageDataListener {
    default void beforePackageData(BeforePackageDataEvent e) {
    }
}
