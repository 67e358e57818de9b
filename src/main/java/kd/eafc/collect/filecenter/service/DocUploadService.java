/*
 * Uploads files to a file-center HTTP service and downloads them by fd. Each upload method reads
 * its whole file or stream into a byte array and passes it to httpToDocService, which sends a
 * multipart POST to docBaseUrl plus "/file/upload" and parses the JSON reply into a
 * FileCenterResult whose data is the new fd. The OnBizNo variants then pass that fd to the shared
 * FileCenterService's docCpBatchFile to link it to a business number, type and directories, and
 * they return the fd only when that call reports ErrorCode.SUCCESS. Downloads send a GET request
 * to docBaseUrl plus "/doc/fileInfo/view/" plus the fd and return the body stream.
 */
package kd.eafc.collect.filecenter.service;

import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.filecenter.config.CustomConfiguration;
import kd.eafc.collect.filecenter.config.ErrorCode;
import kd.eafc.collect.filecenter.config.FileCenterConfig;
import kd.eafc.collect.filecenter.vo.FileCenterResult;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class DocUploadService {

	protected static final Log log = LogFactory.getLog(DocUploadService.class);

	/**
	 * One static instance that is shared by every DocUploadService, used only by the two OnBizNo
	 * methods to record uploaded fds against business data.
	 */
	private static FileCenterService fileCenterService = new FileCenterService();

	// 档案调用第三方服务
	private static final String DOC_UPLOAD_URL = "/file/upload";
	/**
	 * The fd is appended after a "/", so the fd "abc" is requested at docBaseUrl +
	 * "/doc/fileInfo/view/abc".
	 */
	private static final String DOC_VIEW_URL = "/doc/fileInfo/view";

	public InputStream docDownload(String fileFd){
		long currentTimeMillis = System.currentTimeMillis();
		// The request id is the fd followed by the current milliseconds, so fd "abc" at millis
		// 1234 gives "abc1234".
		String requestId = fileFd + currentTimeMillis;
		log.info("ossView fileFd:{}, requestId:{}" ,fileFd ,requestId );
		return download(fileFd,requestId);
	}

	/**
	 * Reads the whole file into memory and returns the data of the upload result. Because the
	 * catch takes every Exception, a KDBizException thrown by httpToDocService is also rewrapped
	 * with its stack message.
	 */
	public String docUpload(String clientId, String filePath) {
		log.info("docUpload clientId={}, filePath={}", clientId, filePath);
		InputStream fileInputStream = null;
		try {
			File file = FileUtils.createNewFile(filePath);
			fileInputStream = Files.newInputStream(file.toPath());
			String fileName = file.getName();
			byte[] bytes = IOUtils.toByteArray(fileInputStream);
			FileCenterResult<String> fileCenterResult = this.httpToDocService(clientId, fileName, bytes);
			return fileCenterResult.getData();
		} catch (Exception e) {
			String errMsg = EafcUtil.collectExceptionStackMsg(e);
			throw new KDBizException("上传文件失败！" + errMsg);
		} finally {
			// Runs on success and on failure. Close logs its own IOException instead of throwing
			// it, so it cannot replace the exception that is already on its way out.
			close(fileInputStream);
		}
	}

	/**
	 * 上传本地文件并关联到业务
	 * @param filePath 本地存储路径
	 * @param bizNo 业务编号
	 * @param bizType 业务类型
	 */
	public String docUploadFilePathOnBizNo(String clientId, String filePath, String bizNo, String bizType, String... dirName) {
		// Uploads a local file and then links its fd to the business number and type. It returns
		// the fd only when both steps succeed. If the link step fails or returns null, the method
		// returns null even though the file was already uploaded.
		log.info("docUploadFilePathOnBizNo filePath clientId={}, filePath={}", clientId, filePath);
		InputStream fileInputStream = null;
		try {
			File file = FileUtils.createNewFile(filePath);
			fileInputStream = Files.newInputStream(file.toPath());
			String fileName = file.getName();
			byte[] bytes = IOUtils.toByteArray(fileInputStream);
			FileCenterResult<String> fileCenterUpload = this.httpToDocService(clientId, fileName, bytes);
			// The KDBizException thrown here is not an IOException, so it reaches the caller
			// without the "上传文件失败" wrapper.
			if(null == fileCenterUpload.getData()){
				throw new KDBizException("docUploadOnBizNo filePath fail");
			}
			String fileFd = fileCenterUpload.getData();
			// 上传台账
			FileCenterResult<String> fileCenterResult = fileCenterService.docCpBatchFile(Arrays.asList(fileFd),
					clientId,bizNo, bizType, dirName);
			if(null != fileCenterResult && fileCenterResult.getErrcode().equals(ErrorCode.SUCCESS)){
				return fileFd;
			}
		} catch (IOException e) {
			throw new KDBizException("上传文件失败！\n" + EafcUtil.collectExceptionStackMsg(e));
		} finally {
			close(fileInputStream);
		}
		return null;
	}

	/**
	 * Like the file-path variant, but it takes over the caller's stream and closes it in every
	 * case except the null check. A null or empty fileName still reads and closes the stream but
	 * skips the upload and returns null.
	 */
	public String docUploadStreamOnBizNo(String clientId, String fileName, InputStream fileInputStream,
						String bizNo, String bizType, String... dirName) {
		log.info("docUploadStreamOnBizNo fileInputStream clientId={} fileName:{}", clientId, fileName);
		if (fileInputStream == null) {
			return null;
		}
		try {
			byte[] bytes = IOUtils.toByteArray(fileInputStream);
			if (null != fileName && !"".equals(fileName)) {
				FileCenterResult<String> fileCenterResult = this.httpToDocService(clientId, fileName, bytes);
				if (null == fileCenterResult.getData()) {
					throw new KDBizException("上传文件失败!");
				}
				String fileFd = fileCenterResult.getData();
				// 上传台账
				FileCenterResult<String> fileCenterUpload = fileCenterService.docCpBatchFile(Arrays.asList(fileFd),
						clientId, bizNo, bizType, dirName);
				if (null != fileCenterUpload && fileCenterUpload.getErrcode().equals(ErrorCode.SUCCESS)) {
					return fileFd;
				}
			}
		} catch (IOException e) {
			throw new KDBizException("上传文件失败！\n" + EafcUtil.collectExceptionStackMsg(e));
		} finally {
			close(fileInputStream);
		}
		return null;
	}

	/**
	 * 上传文件
	 *
	 * @param fileInputStream fileInputStream
	 * @return string
	 */
	public String docUpload(String clientId, String fileName, InputStream fileInputStream) {
		// Returns the upload result's data without any business link. A null stream returns null
		// before anything is read. A null or empty fileName consumes and closes the stream and
		// returns null.
		log.info("docUpload fileInputStream clientId={}", clientId);
		if (fileInputStream == null) {
			return null;
		}
		try {
			byte[] bytes = IOUtils.toByteArray(fileInputStream);
			if (null != fileName && !"".equals(fileName)) {
				FileCenterResult<String> fileCenterResult = this.httpToDocService(clientId, fileName, bytes);
				return fileCenterResult.getData();
			}
		} catch (IOException e) {
			throw new KDBizException("上传文件失败！\n" + EafcUtil.collectExceptionStackMsg(e));
		} finally {
			close(fileInputStream);
		}
		return null;
	}

	/**
	 * 调用第三方服务
	 *
	 * @param user     用户
	 * @param fileName 文件名称
	 * @param fileByte 文件
	 * @return {@link FileCenterResult}<{@link String}>
	 */
	private FileCenterResult<String> httpToDocService(String user, String fileName, byte[] fileByte) {
		// RandomUtils.nextInt excludes the upper bound, so the prefix is a number from 10000 to
		// 99998. The prefix 12345 with millis 678 gives "12345678".
		String requestId = String.valueOf(RandomUtils.nextInt(10000, 99999)) + System.currentTimeMillis();
		String ossServiceUrl = FileCenterConfig.docBaseUrl + DOC_UPLOAD_URL;
		log.info("httpToDocService url:{},user:{},requestId:{}" ,ossServiceUrl,user,requestId);
		String result = null;
		// A new client is built on each call but shares the pooled connection manager and request
		// config from CustomConfiguration. The retry handler allows zero retries, so a failed POST
		// is never sent again.
		CloseableHttpClient httpClient = HttpClients.custom()
				.setConnectionManager(CustomConfiguration.getPoolingHttpClientConnectionManager())
				.setDefaultRequestConfig(CustomConfiguration.getRequestConfig())
				.setRetryHandler(new DefaultHttpRequestRetryHandler(0, false)).build();
		// 声明响应
		CloseableHttpResponse httpResponse = null;
		HttpPost httpPost = new HttpPost(ossServiceUrl);
		try {
			String timestamp = System.currentTimeMillis() + "";
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// A UTF-8 charset with browser-compatible mode makes file names with non-ASCII
			// characters go out as UTF-8 in the part headers.
			builder.setCharset(Charset.forName("UTF-8"));
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The service receives five parts: the file bytes under "file", then requestId, user,
			// appGroup (the applicationName, "archive") and timestamp as UTF-8 text.
			builder.addBinaryBody("file", fileByte, ContentType.DEFAULT_BINARY, fileName);
			builder.addPart("requestId", new StringBody(requestId, ContentType
					.create("text/plain", Consts.UTF_8)));
			builder.addPart("user", new StringBody(user, ContentType
					.create("text/plain", Consts.UTF_8)));
			builder.addPart("appGroup", new StringBody(FileCenterConfig.applicationName, ContentType
					.create("text/plain", Consts.UTF_8)));
			builder.addPart("timestamp", new StringBody(timestamp, ContentType
					.create("text/plain", Consts.UTF_8)));
			HttpEntity entity = builder.build();
			httpPost.setEntity(entity);
			httpResponse = httpClient.execute(httpPost);
			// Any status other than 200 becomes an error result with errcode C0001 instead of an
			// exception. Callers that only read getData then see whatever data that new result
			// holds.
			if (200 != httpResponse.getStatusLine().getStatusCode()) {
				FileCenterResult<String> fileCenterResult = new FileCenterResult<>();
				fileCenterResult.setErrcode("C0001");
				fileCenterResult.setDescription("调用第三方服务出错");
				close(httpResponse);
				return fileCenterResult;
			}
			HttpEntity resultEntity = httpResponse.getEntity();
			if (resultEntity != null) {
				result = EntityUtils.toString(resultEntity, Charset.forName("UTF-8"));
			}
		} catch (IOException e) {
			log.error("httpToDocService IOException fail :{}",e);
			FileCenterResult<String> fileCenterResult = new FileCenterResult<>();
			fileCenterResult.setErrcode("C0001");
			fileCenterResult.setDescription(e.getMessage());
			return fileCenterResult;
		}  catch (Exception e) {
			log.error("httpToDocService Exception fail :{}",e);
			FileCenterResult<String> fileCenterResult = new FileCenterResult<>();
			fileCenterResult.setErrcode("C0001");
			fileCenterResult.setDescription(e.getMessage());
			return fileCenterResult;
		}
		log.info("requestToOssService url:{},user:{},requestId:{} result:{}",ossServiceUrl,user,requestId,result);
		// Checked outside the try block, so a 200 reply with no body or an empty body throws
		// KDBizException to the caller. A body that fails to parse as JSON also propagates from
		// the next line.
		if (StringUtils.isEmpty(result)) {
			throw new KDBizException("请求上传服务失败");
		}
		// Parsing uses the raw FileCenterResult class, so the type of data is not checked here.
		// Callers read it as the fd string.
		return JSONObject.parseObject(result, FileCenterResult.class);
	}

	/**
	 * doc文件下载
	 *
	 * @param fileFd fileFd
	 * @param requestId requestId
	 * @return InputStream
	 */
	private InputStream download(String fileFd, String requestId){
		// 设置超时时间
		CloseableHttpClient httpClient = HttpClients.custom()
				.setConnectionManager(CustomConfiguration.getPoolingHttpClientConnectionManager())
				.setDefaultRequestConfig(CustomConfiguration.getRequestConfig())
				.setRetryHandler(new DefaultHttpRequestRetryHandler(0, false)).build();
		// 声明响应
		CloseableHttpResponse response = null;
		String ossServiceUrl = FileCenterConfig.docBaseUrl + DOC_VIEW_URL
				+ "/"+fileFd;
		HttpGet httpGet = new HttpGet(ossServiceUrl);
		httpGet.addHeader("requestId",requestId);
		try {
			response = httpClient.execute(httpGet);
			int httpCode = response.getStatusLine().getStatusCode();
			// Returns the live entity stream while the response stays open. The caller must read
			// and close the stream, which releases the pooled connection.
			if(httpCode == 200){
				return response.getEntity().getContent();
			}else{
				log.error("下载文件失败：httpCode：{}",httpCode);
				close(response);
			}
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so null is returned both for a non-200 status
			// and for a failed request.
			log.error("下载文件失败！",e);
		}
		return null;
	}

	/**
	 * 关闭
	 * @param closeable
	 */
	private void close(Closeable closeable){
		// A null argument is ignored, and an IOException from close is logged, never thrown.
		try {
			if (closeable != null){
				closeable.close();
			}
		} catch (IOException e) {
			log.error("",e);
		}
	}
}
