/*
 * Declares large-file upload: a whole upload or a single chunk taken from JSON, plus a merge
 * selected by file name and fileSub, each returning a result map.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * @Description : 大文件上传接口
 */
public interface UploadBigFileService {

    Map<String, Object> uploadBigFile(JSONObject jsonObject);

    Map<String, Object> uploadChunk(JSONObject jsonObject);

    Map<String, Object> mergeFile(String fileName, String fileSub);
}
