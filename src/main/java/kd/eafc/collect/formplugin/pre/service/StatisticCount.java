/*
 * Mutable holder for five int counters (all, attach, error, relation and file) that all start at
 * zero. Each counter is read and written only through its own getter and setter. Values are stored
 * exactly as given, with no range checks and no synchronisation, so a caller that counts must read
 * the old value and set the new one itself.
 */
package kd.eafc.collect.formplugin.pre.service;

public class StatisticCount {

    private int allCount;
    private int attachCount;
    private int errorCount;
    private int relationCount;
    private int fileCount;

    public int getAttachCount() {
        return this.attachCount;
    }

    public void setAttachCount(int attachCount) {
        this.attachCount = attachCount;
    }

    public int getErrorCount() {
        return this.errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public int getRelationCount() {
        return this.relationCount;
    }

    public void setRelationCount(int relationCount) {
        this.relationCount = relationCount;
    }

    public int getFileCount() {
        return this.fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public int getAllCount() {
        return this.allCount;
    }

    public void setAllCount(int allCount) {
        this.allCount = allCount;
    }
}
