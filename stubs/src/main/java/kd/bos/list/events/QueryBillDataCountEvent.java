// Stand-in for the host platform's event carrying the bill count of a list query.
package kd.bos.list.events;

import java.util.EventObject;

public class QueryBillDataCountEvent extends EventObject {
    private int billDataCount;

    public QueryBillDataCountEvent(Object source, int billDataCount) {
        super(source);
        this.billDataCount = billDataCount;
    }

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }
}
