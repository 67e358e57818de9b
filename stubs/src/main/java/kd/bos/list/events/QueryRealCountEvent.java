// Stand-in for the host platform's event carrying the real row count of a list query.
package kd.bos.list.events;

import java.util.EventObject;

public class QueryRealCountEvent extends EventObject {
    private int realcount;

    public QueryRealCountEvent(Object source, int realcount) {
        super(source);
        this.realcount = realcount;
    }

    public int getRealcount() {
        return realcount;
    }

    public void setRealcount(int realcount) {
        this.realcount = realcount;
    }
}
