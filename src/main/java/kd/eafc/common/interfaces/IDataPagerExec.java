package kd.eafc.common.interfaces;

import java.util.List;
import java.util.Map;

/**
 * 分页处理回调：每页数据交给 pageProvideList 处理
 */
public interface IDataPagerExec<T> {

    /**
     * @param pageList 本页数据
     * @param params   各页共享的参数
     * @param start    本页第一条在全部数据中的下标（含）
     * @param end      本页最后一条之后的下标（不含）
     */
    void pageProvideList(List<T> pageList, Map<String, Object> params, int start, int end);
}
