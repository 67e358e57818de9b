// Stand-in for the host platform's algo JoinDataSet (join builder: on, select, finish).
package kd.bos.algo;

public interface JoinDataSet {

    /** Adds an equality key: left field = right field. */
    JoinDataSet on(String leftField, String rightField);

    /** Fields looked up on the left side first, then on the right. */
    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
