/*
 * Declares a check that takes collected results and answers, as a JSON array, whether they can be
 * archived.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * @Description : 收集数量查询（是否可归档信息）
 */
public interface CanArchivedService {

    JSONArray isCanArchived(List<Object> resultList);
}
