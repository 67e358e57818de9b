/*
 * Builds directory and file requests for a remote file center and posts them as JSON. The public
 * methods derive a directory path from FileCenterConfig.applicationName, clientId and bizNo, plus
 * optional sub-folder names. Most of them stamp the body with a requestId and timestamp taken from
 * the current time. They then hand the serialized body to sendHttp. sendHttp posts it to an
 * endpoint under FileCenterConfig.docBaseUrl, turns a failed request or empty reply into a
 * KDBizException, and parses the reply into a FileCenterResult.
 */
package kd.eafc.collect.filecenter.service;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.filecenter.bo.Dir;
import kd.eafc.collect.filecenter.bo.DirAssBatchFile;
import kd.eafc.collect.filecenter.bo.DirAssFile;
import kd.eafc.collect.filecenter.bo.DirAssFileTree;
import kd.eafc.collect.filecenter.bo.DirAssFiles;
import kd.eafc.collect.filecenter.bo.DocDirOperation;
import kd.eafc.collect.filecenter.config.CustomConfiguration;
import kd.eafc.collect.filecenter.config.FileCenterConfig;
import kd.eafc.collect.filecenter.utils.MD5Sign;
import kd.eafc.collect.filecenter.vo.DocTreeVo;
import kd.eafc.collect.filecenter.vo.FileCenterResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class FileCenterService {
	protected static final Log log = LogFactory.getLog(FileCenterService.class);

	/**
	 * 清理单据的目录
	 * @param clientId
	 * @param bizNo
	 * @param dirName
	 * @return
	 */
	public FileCenterResult<String> destroyBizNo(String clientId, String bizNo, String... dirName) {
		// Clears one document's directory through /directory/destroy/child; the path is both the
		// target and the requestId prefix, e.g. "/app/c1/B7" at time 123 gives requestId
		// "/app/c1/B7123".
		log.info("destroyBizNo clientId:{} bizNo:{} dirName:{}", clientId, bizNo, dirName);
		String parentDirPath = getAllDirPath(clientId, bizNo, dirName);
		long currentTimeMillis = System.currentTimeMillis();
		String requestId = parentDirPath + currentTimeMillis;
		DocDirOperation docDirOperation = new DocDirOperation();
		docDirOperation.setRequestId(requestId);
		docDirOperation.setTimestamp(currentTimeMillis);
		docDirOperation.setParentDirPath(parentDirPath);
		log.info("destroyBizNo docDirOperation:{}", docDirOperation);
		String url = FileCenterConfig.docBaseUrl + "/directory/destroy/child";
		FileCenterResult result = sendHttp(url, JSONObject.toJSONString(docDirOperation),
				"application/json;charset=utf-8");
		log.info("destroyBizNo clientId:{} bizNo:{} parentDirPath:{} result:{}", clientId, bizNo, parentDirPath,
				result);
		return result;
	}

	/**
	 * 批量清理单据的目录
	 * @param clientId
	 * @param bizNoList
	 * @param dirName
	 * @return
	 */
	public FileCenterResult<String> batchDestroyBizNoList(String clientId, List<String> bizNoList,
			String... dirName) {
		log.info("batchDestroyBizNoList clientId:{} bizNoList:{} dirName:{}", clientId, bizNoList, dirName);
		// A null or empty list returns an empty FileCenterResult without any HTTP call, which also
		// keeps bizNoList.get(0) below from failing.
		if (null == bizNoList || bizNoList.size() == 0) {
			return new FileCenterResult<>();
		}
		List<String> parentDirPathList = new ArrayList<>();
		// Each bizNo gets its own full path with the same dirName suffix, so one request covers
		// them all; duplicate bizNo values are sent as duplicate paths.
		for (String bizNo : bizNoList) {
			String parentDirPath = getAllDirPath(clientId, bizNo, dirName);
			parentDirPathList.add(parentDirPath);
		}
		long currentTimeMillis = System.currentTimeMillis();
		// Only the first bizNo, not a path, seeds the requestId, e.g. "B7" at time 123 gives
		// "B7123".
		String requestId = bizNoList.get(0) + currentTimeMillis;
		DocDirOperation docDirOperation = new DocDirOperation();
		docDirOperation.setRequestId(requestId);
		docDirOperation.setTimestamp(currentTimeMillis);
		docDirOperation.setParentDirPathList(parentDirPathList);
		log.info("batchDestroyBizNoList docDirOperation:{}", docDirOperation);
		// Unlike destroyBizNo, the body carries parentDirPathList rather than a single
		// parentDirPath.
		String url = FileCenterConfig.docBaseUrl + "/directory/destroy/batchChild";
		FileCenterResult result = sendHttp(url, JSONObject.toJSONString(docDirOperation),
				"application/json;charset=utf-8");
		log.info("batchDestroyBizNoList clientId:{} bizNo:{} parentDirPath:{} result:{}", clientId, bizNoList,
				parentDirPathList, result);
		return result;
	}
	/**
	 * 调用文件中心目录树结构
	 * @param clientId
	 * @param bizNo
	 * @param dirName
	 * @return
	 */
	public FileCenterResult<DocTreeVo> docTree(String clientId, String bizNo, String... dirName) {
		log.info("docTree clientId:{} bizNo:{} dirName：{}", clientId, bizNo, dirName);
		String allDirPath = getAllDirPath(clientId, bizNo, dirName);
		Dir dir = new Dir();
		// The tree request names exactly one root folder, the full path including any dirName
		// segments, and carries no requestId or timestamp.
		dir.setRootFoldPath(new String[] { allDirPath });
		String url = FileCenterConfig.docBaseUrl + "/doc/tree/view";
		FileCenterResult result = sendHttp(url, JSONObject.toJSONString(dir),
				"application/json;charset=utf-8");
		// sendHttp parses against the raw FileCenterResult class, so its payload is not bound to
		// DocTreeVo; writing the result back to JSON and parsing it with a TypeReference binds the
		// payload, nested childNode lists included, as DocTreeVo.
		return JSONObject.parseObject(JSONObject.toJSONString(result),
				new TypeReference<FileCenterResult<DocTreeVo>>() {});
	}

	/**
	 * 批量复制文件到客户组件目录下
	 * @param fileFdList
	 * @param clientId
	 * @param bizNo
	 * @param bizType
	 * @param dirName
	 * @return
	 */
	public FileCenterResult<String> docCpBatchFile(List<String> fileFdList, String clientId, String bizNo,
			String bizType,
			String... dirName) {
		log.info("docCpBatchFile clientId:{} bizNo:{} fileFdList:{}", clientId, bizNo, fileFdList);
		// Unlike the destroy and remove methods, the path here stops at bizNo; dirName is not
		// appended but travels separately as foldArr.
		String dirPath = getRootDirPath(clientId, bizNo);
		long currentTimeMillis = System.currentTimeMillis();
		String requestId = dirPath + currentTimeMillis;
		DirAssBatchFile dirAssBatchFile = new DirAssBatchFile();
		dirAssBatchFile.setRequestId(requestId);
		dirAssBatchFile.setTimestamp(currentTimeMillis);
		dirAssBatchFile.setFileFdList(fileFdList);
		dirAssBatchFile.setRootDirPath(dirPath);
		dirAssBatchFile.setFoldArr(dirName);
		dirAssBatchFile.setBizType(bizType);
		dirAssBatchFile.setBizNo(bizNo);
		String url = FileCenterConfig.docBaseUrl + "/directory/associated/batch/file";
		FileCenterResult result = sendHttp(url, JSONObject.toJSONString(dirAssBatchFile),
				"application/json;charset=utf-8");
		return result;
	}

	/**
	 * 批量复制树结构到客户组件目录下
	 * @param clientId
	 * @param bizNo
	 * @param bizType
	 * @param dirAssFilesList
	 * @return
	 */
	public FileCenterResult<String> docCpBatchFileTree(String clientId, String bizNo,
			String bizType, List<DirAssFiles> dirAssFilesList) {
		log.info("docCpBatchFileTree clientId:{} bizNo:{} dirAssFilesList:{}", clientId, bizNo, dirAssFilesList);
		// The root path without sub-folders is used, since no dirName is taken; any folder
		// structure has to come from dirAssFilesList.
		String dirPath = getRootDirPath(clientId, bizNo);
		long currentTimeMillis = System.currentTimeMillis();
		String requestId = dirPath + currentTimeMillis;
		DirAssFileTree dirAssFileTree = new DirAssFileTree();
		dirAssFileTree.setRootDirPath(dirPath);
		dirAssFileTree.setBizNo(bizNo);
		dirAssFileTree.setBizType(bizType);
		dirAssFileTree.setDirAssFilesList(dirAssFilesList);
		dirAssFileTree.setRequestId(requestId);
		dirAssFileTree.setTimestamp(currentTimeMillis);
		String url = FileCenterConfig.docBaseUrl + "/directory/associated/fileTree";
		FileCenterResult result = sendHttp(url, JSONObject.toJSONString(dirAssFileTree),
				"application/json;charset=utf-8");
		return result;
	}

	/**
	 * 批量删除文件
	 * @param fileFdList
	 * @param clientId
	 * @param bizNo
	 * @param dirName
	 * @return
	 */
	public FileCenterResult<String> docRmFile(List<String> fileFdList, String clientId, String bizNo, String... dirName) {
		String dirPath = getAllDirPath(clientId, bizNo, dirName);
		log.info("docRmFile fileFdList:{} dirPath:{}", fileFdList, dirPath);
		// docRmFile and docRmDir send the same DirAssFile shape under the same parent path; this
		// one fills fileFdList, while docRmDir fills foldList.
		DirAssFile dirAssFile = new DirAssFile();
		long currentTimeMillis = System.currentTimeMillis();
		String requestId = dirPath + currentTimeMillis;
		dirAssFile.setRequestId(requestId);
		dirAssFile.setTimestamp(currentTimeMillis);
		dirAssFile.setFileFdList(fileFdList);
		dirAssFile.setParentDirPath(dirPath);
		String url = FileCenterConfig.docBaseUrl + "/directory/file/batchRm";
		FileCenterResult result = sendHttp(url, JSONObject.toJSONString(dirAssFile), "application/json;charset=utf-8");
		return result;
	}

	/**
	 * 批量删除目录
	 * @param deleteFoldList
	 * @param clientId
	 * @param bizNo
	 * @param dirName
	 * @return
	 */
	public FileCenterResult<String> docRmDir(List<String> deleteFoldList, String clientId, String bizNo, String... dirName) {
		String dirPath = getAllDirPath(clientId, bizNo, dirName);
		log.info("docRmDir deleteFold:{} dirPath:{}", deleteFoldList, dirPath);
		// Here only foldList is filled, so the entries in deleteFoldList are the folders to remove
		// under dirPath.
		DirAssFile dirAssFile = new DirAssFile();
		long currentTimeMillis = System.currentTimeMillis();
		String requestId = dirPath + currentTimeMillis;
		dirAssFile.setRequestId(requestId);
		dirAssFile.setTimestamp(currentTimeMillis);
		dirAssFile.setFoldList(deleteFoldList);
		dirAssFile.setParentDirPath(dirPath);
		String url = FileCenterConfig.docBaseUrl + "/directory/dir/batchRm";
		FileCenterResult result = sendHttp(url, JSONObject.toJSONString(dirAssFile),
				"application/json;charset=utf-8");
		return result;
	}

	/**
	 * Root of one document's space, e.g. applicationName "app", clientId "c1" and bizNo "B7" give
	 * "/app/c1/B7"; a null argument appears as the text "null".
	 */
	private String getRootDirPath(String clientId, String bizNo) {
		return "/" + FileCenterConfig.applicationName + "/" + clientId + "/" + bizNo;
	}

	/**
	 * Appends each dirName element in order as another segment, so {"inv","2"} on "/app/c1/B7"
	 * gives "/app/c1/B7/inv/2"; a null or empty varargs array leaves the root path unchanged.
	 */
	private String getAllDirPath(String clientId, String bizNo, String... dirName) {
		String rootFoldPath = getRootDirPath(clientId, bizNo);
		if (null != dirName && dirName.length > 0) {
			for (int i = 0; i < dirName.length; i++) {
				rootFoldPath += "/" + dirName[i];
			}
		}
		return rootFoldPath;
	}

	private FileCenterResult sendHttp(String url, String json, String contentType) {
		// This requestId is only written to the log and is separate from the requestId inside the
		// request body.
		String requestId = MD5Sign.md5(json) + System.currentTimeMillis();
		log.info("sendHttp json:{},requestId:{},url:{}", json, requestId, url);
		String result = null;
		// A client is built for each call on the configured connection manager and request
		// settings; DefaultHttpRequestRetryHandler(0, false) turns off automatic retries, so a
		// failed attempt is not repeated.
		CloseableHttpClient httpClient = HttpClients.custom()
				.setConnectionManager(CustomConfiguration.getPoolingHttpClientConnectionManager())
				.setDefaultRequestConfig(CustomConfiguration.getRequestConfig())
				.setRetryHandler(new DefaultHttpRequestRetryHandler(0, false)).build();

		CloseableHttpResponse response = null;
		HttpPost httpPost = new HttpPost(url);
		try {
			// A null or blank body sends the POST with no entity at all.
			if (json != null && 0 < json.trim().length()) {
				StringEntity stringEntity = new StringEntity(json, "UTF-8");
				// The given content type string replaces the one StringEntity derived from the
				// charset.
				stringEntity.setContentType(contentType);
				httpPost.setEntity(stringEntity);
			}
			response = httpClient.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity != null) {
				// The reply is read as UTF-8; a response without an entity leaves result null.
				result = EntityUtils.toString(responseEntity, Charset.forName("UTF-8"));
			}

		} catch (IOException e) {
			// Exceptions are logged here, not rethrown; result stays null and the check below
			// turns that into a KDBizException.
			log.error("httpToOssService IOException fail :{}", e);
		} catch (Exception e) {
			log.error("httpToOssService Exception fail :{}", e);
		}
		log.info("requestToOssService url:{},requestId:{} result:{}", url, requestId, result);
		// A null or empty body ends in KDBizException instead of a parsed result.
		if (StringUtils.isEmpty(result)) {
			throw new KDBizException("请求上传服务失败");
		}
		// Parsing uses the raw class, so callers get the payload in whatever form fastjson picks
		// for an unbound generic field.
		return JSONObject.parseObject(result, FileCenterResult.class);
	}

}
