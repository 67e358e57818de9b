// Stand-in for the host platform's event before a page of list rows is formatted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent extends EventObject {
    private final DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source == null ? "" : source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() { return pageData; }
}
