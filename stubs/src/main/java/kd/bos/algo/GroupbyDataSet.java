// Stand-in for the host platform's algo GroupbyDataSet (group builder: sum, count, finish).
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet count(String alias);

    DataSet finish();
}
