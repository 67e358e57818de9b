/*
 * Splits a list into consecutive pages and hands each page to an IDataPagerExec callback in order,
 * together with the shared parameter map and the page's index bounds.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.eafc.common.interfaces.IDataPagerExec;

/**
 * 分页执行：把数据按 pageSize 分页，逐页交给 IDataPagerExec 处理
 */
public class DataPagerExecHelper<T> {

    private final List<T> dataList;

    private final int pageSize;

    private final Map<String, Object> params;

    public DataPagerExecHelper(List<T> dataList, int pageSize, Map<String, Object> params) {
        this.dataList = dataList == null ? new ArrayList<>() : dataList;
        // A size of zero or less falls back to 1000, which also keeps the loop in execProvidePager
        // from never advancing.
        this.pageSize = pageSize <= 0 ? 1000 : pageSize;
        this.params = params == null ? new HashMap<>() : params;
    }

    /**
     * 逐页执行；回调的两个整数为本页在数据中的起始下标（含）与结束下标（不含）
     */
    public void execProvidePager(IDataPagerExec<T> exec) {
        int total = dataList.size();
        for (int start = 0; start < total; start += pageSize) {
            int end = Math.min(start + pageSize, total);
            // Each page is copied out of subList, so the callback can keep or change it without
            // touching the source list; 2500 items with size 1000 give calls bounded 0-1000,
            // 1000-2000 and 2000-2500.
            exec.pageProvideList(new ArrayList<>(dataList.subList(start, end)), params, start, end);
        }
    }
}
