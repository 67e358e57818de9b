// Stand-in for the host platform's common filter column on a base-data field.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
