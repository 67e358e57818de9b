// Stand-in for the host platform's result of a list query (the rows of the current page and the total count).
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

public class QueryResult {
    private DynamicObjectCollection collection = new DynamicObjectCollection();
    private int dataCount;
    private NumberFormatProvider numberFormatProvider;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection == null ? new DynamicObjectCollection() : collection;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public NumberFormatProvider getNumberFormatProvider() {
        return numberFormatProvider;
    }

    public void setNumberFormatProvider(NumberFormatProvider numberFormatProvider) {
        this.numberFormatProvider = numberFormatProvider;
    }
}
