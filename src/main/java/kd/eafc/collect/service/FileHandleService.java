/*
 * Declares the handling steps for collected files, from upload and analysis through repeat-archive
 * checks to status, relation and document-center updates after archiving. Every step passes
 * string-keyed parameter maps, except the connection test, which takes an address string.
 */
package kd.eafc.collect.service;

import java.util.Map;

/**
 * @Description : 收集文件处理
 */
public interface FileHandleService {

    Map<String, Object> upload(Map<String, Object> params);

    Map<String, Object> startAnalysis(Map<String, Object> params);

    Map<String, Object> isRepeatArchive(Map<String, Object> params);

    String testServiceConnect(String serviceAddress);

    void afterArchived(Map<String, Object> paramMap);

    void syncUpdateStatusTask(Map<String, Object> paramMap);

    void updateStatusToNormal(Map<String, Object> paramMap);

    void syncDocCenter(Map<String, Object> paramMap);

    void updateRelation(Map<String, Object> paramMap);

}
