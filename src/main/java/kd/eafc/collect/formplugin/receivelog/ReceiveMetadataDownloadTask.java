/*
 * Runs as a scheduled task that gathers the metadata XML files of one archive batch, zips them,
 * uploads the zip to the attachment file service and records progress in a download-management
 * record. execute saves that record before any file work starts. It then loads the archive log
 * named by PARAM_LOGID and every inspect-batch row with the same batch number, and passes those
 * rows to saveFile. saveFile copies the XMLs into a per-run temporary folder, zips and uploads
 * them, and returns the upload URL. The finally block of execute reloads the record by its id and
 * writes either that URL or the error message, chosen by downloadAtom.
 */
package kd.eafc.collect.formplugin.receivelog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.ZipUtils;

import org.apache.commons.lang.StringUtils;

public class ReceiveMetadataDownloadTask extends AbstractTask {
    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Read from the thread's RequestContext when the task object is built, not from the context
     * passed to execute, so the local temp paths below carry the tenant current at construction.
     */
    private final String tenant_code = RequestContext.get().getTenantCode();
    private final String BIZ_APPNUMBER = tenant_code + File.separator + "EAFC";
    /**
     * Local working root under the user's home; saveFile adds a random UUID folder beneath it on
     * each run, so separate runs do not share temp files.
     */
    private final String APP_NUMBERPATH = USER_HOME + File.separator + "KINGDEE_EAFC_DOWNLOAD" + File.separator
                                          + BIZ_APPNUMBER + File.separator + "METADATA_DOWNLOAD";
    /**
     * Prefix of the upload URL; saveFile appends a UUID and "/" directly, so any separator between
     * them must come from this value.
     */
    private final String fileserver_save_path = EafcUtil.getInvoiceDir("METADATA_DOWNLOAD");
    private static final String TEMP_FILE_PATH = "TEMP_FILE_PATH";
    private static final String TEMP_ZIP_PATH = "TEMP_ZIP_PATH";
    private static Log logger = LogFactory.getLog(ReceiveMetadataDownloadTask.class);
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    
    public static final String PARAM_LOGID = "PARAM_LOGID";
    public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";
    public static final String DOWNLOAD_MAG_ID = "eafc_download_mag";
    public static final String FILE_URL = "FILE_URL";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String ENTRY_FILE = "eafc_entryfile";
    // 归档元数据下载
    public static final String OUTPUT_TYPE = "归档元数据下载";
    
    
    private static final String DOWNLOAD_MAG = "eafc_download_mag";
    
    private String downMagId;
    
    /**
     * Success flag read by the finally block of execute: it starts true on each run and only the
     * catch block sets it false, which selects the status and message written to the record.
     */
    private AtomicBoolean downloadAtom;
    
    /**
     * Operating user loaded from bos_user; it stays null when PARAM_OPTUSERID is empty or matches
     * no user, and is stored on the record as it is.
     */
    private DynamicObject userOptDyObj;
    

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String tmpFileZip = null;
        String errMsg = null;
        
        
        try {
            downloadAtom = new AtomicBoolean(true);
            Object logId = map.get(PARAM_LOGID);
            String userOptId = (String)map.get(PARAM_OPTUSERID);
            if (StringUtils.isNotEmpty(userOptId)){
                // A non-numeric id throws NumberFormatException here, which the catch below
                // handles like any other failure.
                Long userOptIdLong = Long.parseLong(userOptId);
                DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user", "id,name,number",
                        new QFilter("id", "=", userOptIdLong).toArray());
                if (tmpObjs != null && tmpObjs.length > 0){
                    userOptDyObj = tmpObjs[0];
                }
            }
            
            Date date = new Date();
            String nowDateStr = DateUtils.formatDate(date,new Object[]{"yyyy-MM-dd"});
            // 当天内已过的毫秒数
            long dayTime = date.getTime() % 86400000L;
            String rootName = OUTPUT_TYPE + "_" + nowDateStr + "_" + dayTime; // 根文件夹名称
            
            // 生成一条下载任务
            DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_MAG);
            // taskId is inherited from AbstractTask and ties the record to this run; status "1"
            // with progress "0%" stays until the finally block overwrites them.
            magDyObj.set("billno", taskId);
            magDyObj.set("eafc_name", rootName);
            magDyObj.set("createtime", new Date());
            magDyObj.set("modifytime", new Date());
            magDyObj.set("eafc_opt_user", userOptDyObj);
            magDyObj.set("eafc_taskprocess", "0%");
            magDyObj.set("eafc_taskstatus", "1");
            magDyObj.set("eafc_operation_time", 1);
            magDyObj.set("eafc_des_status", "文件生成中");
            
            SaveServiceHelper.save(new DynamicObject[] {magDyObj});
            
            // The id only exists once the save has assigned it, and the finally block needs it to
            // reload and update this same record.
            downMagId = magDyObj.getString("id");
            
            DynamicObject archiveLog = BusinessDataServiceHelper.loadSingle(logId, "eafc_archive_log");
            
            // Rows are matched on the log's batch number and loaded with all fields; an empty
            // result becomes a business exception, so the record ends with the failure status and
            // that message.
            DynamicObject[] inspectBatch =
                BusinessDataServiceHelper.load("eafc_inspect_batch",
                    EafcUtil.getAllFieldSql("eafc_inspect_batch"), new QFilter[]{
                        new QFilter("eafc_batch_num", "=", archiveLog.get("eafc_batch_num"))});
            if (inspectBatch.length == 0){
                throw new KDBizException("没有可下载的元数据");
            }
            logger.info("开始保存文件,batch:{}", archiveLog.get("eafc_batch_num"));
            tmpFileZip = saveFile(inspectBatch);
        } catch (Exception e) {
            downloadAtom.set(false);
            logger.error("下载元数据失败", e);
            errMsg = e.getMessage();
        } finally {
            try {
                // The record is reloaded instead of reusing magDyObj; any error here is only
                // logged, so it cannot replace the outcome of the main block.
                DynamicObject downloadMag = BusinessDataServiceHelper.loadSingle(downMagId, DOWNLOAD_MAG_ID);
                downloadMag.set("eafc_taskprocess", "100%");
                // On success the upload URL from saveFile becomes the download link with status
                // "2"; on failure the exception message is stored with status "3"; both paths set
                // progress to 100%.
                if (downloadAtom.get()){
                    downloadMag.set("eafc_downloadurl", tmpFileZip);
                    downloadMag.set("eafc_taskstatus", "2");
                    downloadMag.set("eafc_des_status", "文件已生成");
                }else{
                    downloadMag.set("eafc_errmsg", errMsg);
                    downloadMag.set("eafc_taskstatus", "3"); 
                    downloadMag.set("eafc_des_status", "文件生成失败");
                }
                SaveServiceHelper.save(new DynamicObject[] {downloadMag});
            } catch (Exception e) {
                String eMsg = EafcUtil.collectExceptionStackMsg(e);
                logger.info(eMsg);
            }
        }
    }
    
    /**
     * TEMP_FILE_PATH and TEMP_ZIP_PATH sit side by side under one UUID folder, so the finally
     * block removes both, zip included, with one directory delete. The zip takes its name from the
     * first row's batch number, which all rows share because of the query in execute.
     */
    private String saveFile(DynamicObject[] inspectBatch) throws Exception{
        String uuid = UUID.randomUUID().toString();
        String fileName = inspectBatch[0].getString("eafc_batch_num") + ".zip";
        
        String tmpDirPath = APP_NUMBERPATH + File.separator + uuid;
        String tempFilePath = tmpDirPath + File.separator + TEMP_FILE_PATH;
        File tempFilePathDir = FileUtils.createNewFile(tempFilePath);
        tempFilePathDir.mkdirs();
        
        String tempZipPath = tmpDirPath + File.separator + TEMP_ZIP_PATH;
        File tempZipPathDir = FileUtils.createNewFile(tempZipPath);
        tempZipPathDir.mkdirs();
        
        File tmpDir = FileUtils.createNewFile(tmpDirPath);
        
        InputStream zipIn = null;
        try {
            for (DynamicObject batch : inspectBatch) {
                // Rows whose XML path is not in the file service are skipped without error, so the
                // zip can hold fewer files than there are rows.
                if (fileService.exists(batch.getString("eafc_xml_path"))) {
                    String xmlName = batch.getString("eafc_xml_name");
                    // Without a stored name, the last "/"-separated segment of the resolved path
                    // is used; two rows that give the same name write to one temp file, and the
                    // later copy replaces the earlier one.
                    if (StringUtil.isEmpty(xmlName)) {
                        xmlName =
                            StringUtil.substringAfterLast(FileUtils.getRealPath(batch.getString("eafc_xml_path")),
                                "/");
                    }
                    File tempFile = new File(tempFilePathDir, xmlName);
                    tempFile.createNewFile();
                    try (InputStream inputStream = fileService.getInputStream(batch.getString("eafc_xml_path"))) {
                        org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, tempFile);
                    }
                }
            }
            
            String zipFilePath = tempZipPath + File.separator + fileName;
            
            ZipUtils.zipFiles(tempFilePathDir.getAbsolutePath(), zipFilePath);
            File zipFile = FileUtils.createNewFile(zipFilePath);
            long maxUploadSize = fileService.maxUploadSize();
            // Both checks run before any stream is opened, so on failure only the temp folder is
            // left for the finally block to remove.
            if (!zipFile.exists()) { // 如果生成的zip文件不存在，抛出异常
                throw new EafcFileException("zip 生成失败");
            }
            if (zipFile.length() > maxUploadSize) { // 如果zip文件大小超过限制，则抛出异常
                throw new EafcFileException("最大上传文件大小为:" + maxUploadSize + " b,不能超过该大小,建议分批上传!");
            }
            
            zipIn = Files.newInputStream(zipFile.toPath());
            // A fresh UUID folder in the URL keeps repeated uploads of the same batch off one
            // path; setCreateNewFileWhenExists asks the service to create a new file if one
            // already exists there.
            String attachmentUrl = fileserver_save_path + UUID.randomUUID().toString() + "/" + zipFile.getName();
            FileItem fileItem = new FileItem(zipFile.getName(), attachmentUrl, zipIn);
            fileItem.setCreateNewFileWhenExists(true);
            String upload = fileService.upload(fileItem);
            return upload;
        } finally {
            // The stream is closed before the directory delete, so the zip is no longer held open
            // when it is removed.
            if (zipIn != null){
                zipIn.close();
            }
            if (tmpDir.exists()){
                org.apache.commons.io.FileUtils.deleteDirectory(tmpDir);
            }
        }
    }
    
}
