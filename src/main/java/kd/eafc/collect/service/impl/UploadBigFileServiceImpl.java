/*
 * Receives a large file in chunks and assembles it into an archived file. uploadBigFile saves the
 * file's metadata and returns that record's key as uploadId. uploadChunk checks each chunk's MD5,
 * stores the chunk bytes in the attachment file service and saves a chunk record with the stored
 * path. mergeFile loads the chunk records, fetches and joins them in chunk-number order, then
 * stores the result under an archive path or reuses an already stored file with the same SHA-256.
 * It then writes an attachment or XML record and removes the chunks, so the calls must come in
 * that order, and the three service methods report outcomes as errcode "0000" or "10100" maps
 * instead of throwing.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.FileUtils;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.model.GetFileIdDto;
import kd.eafc.collect.model.UploadChunkDto;
import kd.eafc.collect.service.UploadBigFileService;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class UploadBigFileServiceImpl implements UploadBigFileService , Serializable {
    private static final Log log = LogFactory.getLog(UploadBigFileServiceImpl.class);
    /**
     * Shared attachment file service used by mergeFile and the hash lookups; uploadChunk and
     * urlTobyte obtain their own instance from the same factory call.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();



    /**
     * Converts the JSON to a dto and then to a dynamic object, saves it, and returns the saved
     * primary key as data.uploadId. mergeFile later loads this record by that key for the file
     * name, business type, period and account book. Any exception, including a conversion failure,
     * yields errcode 10100 with no data entry.
     */
    @Override
    public Map<String, Object> uploadBigFile(JSONObject getFileIdModel) {
        //返回值
        HashMap<String, Object> result = new HashMap<>();

        try {
            //dto
            GetFileIdDto getFileIdDto = GetFileIdDto.convertToDto(getFileIdModel);
            // dto 转成动态对象
            DynamicObject getFileIdDynObj = getFileIdDto.toDynamicObject();
            //save
            DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[]{getFileIdDynObj});

            //构建返回值
            result.put("errcode", "0000");
            result.put("description", "上传成功");
            HashMap<String, Object> data = new HashMap<>();
            data.put("uploadId", save[0].getPkValue());
            result.put("data", data);

            return result;
        } catch (Exception e) {
            log.error(e);
            result.put("errcode", "10100");
            result.put("description", "上传失败");

            return result;
        }
    }



    /**
     * A chunk whose computed MD5 differs from the one sent by the page triggers a bare
     * RuntimeException, which the catch below turns into 10100, so neither the stored file nor the
     * chunk record is written.
     */
    @Override
    public Map<String, Object> uploadChunk(JSONObject uploadChunkModel) {
        //返回值
        HashMap<String, Object> result = new HashMap<>();
        try {
            //Dto
            UploadChunkDto uploadChunkDto = UploadChunkDto.convertToDto(uploadChunkModel);

            //校验分块文件md5
            String chunkMd5 = uploadChunkDto.getChunkMd5();//页面计算的md5
            byte[] bytes = uploadChunkDto.getBytes();//分块的byte数组
            if (!checkFileMd5(bytes,chunkMd5)) {
                throw new RuntimeException();
            }
            // The stored name is the current time in milliseconds; chunks arriving in the same
            // millisecond get the same name, which setCreateNewFileWhenExists below handles by
            // having the service create a new file.
            String fileName = System.currentTimeMillis() + ".txt";
            FileInputStream fis = bytesToFis(bytes, fileName);
            String path;
            try {
                //地址
                String uploadPath = EafcUtil.getInvoiceDir("bigFile") + fileName;
                FileItem fi = null;
                //构造对象
                fi = new FileItem(fileName, uploadPath, fis);
                //同名文件存在时新建文件
                fi.setCreateNewFileWhenExists(true);
                FileService fs = FileServiceFactory.getAttachmentFileService();
                //上传完成，返回文件路径
                path = fs.upload(fi);
            } finally {
                // bytesToFis returns null when writing the temporary file fails, hence the check;
                // closing the stream also deletes the temporary file through its close override.
                if (fis != null) {
                    fis.close();
                }
            }
            System.getProperty("domain.contextUrl");

            //保存附件对象
            DynamicObject uploadChunkDynObj = uploadChunkDto.toDynamicObject();
            // The path returned by the file service is what mergeFile later reads back to fetch
            // the chunk bytes and then to delete the stored chunk.
            uploadChunkDynObj.set("fpy_server_url", path);
            SaveServiceHelper.save(new DynamicObject[]{uploadChunkDynObj});

            result.put("errcode", "0000");
            result.put("description", "上传成功");
            return result;
        } catch (Exception e) {
            log.error(e);
            result.put("errcode", "10100");
            result.put("description", "上传失败");

            return result;
        }

    }

    /**
     * Chunks are selected by uploadId when it is non-empty, otherwise by the whole-file MD5;
     * fileMd5 serves only as that filter and is not compared with the merged bytes.
     */
    @Override
    public Map<String, Object> mergeFile(String uploadId, String fileMd5) {
        //返回值
        HashMap<String, Object> result = new HashMap<>();
        try {

            //查出所有分块
            String selectFiled = String.join(",", "fpy_total","fpy_uploadid","fpy_chunksize","fpy_current","fpy_bytes","fpy_bytes_tag","fpy_chunkmd5","fpy_filemd5","fpy_server_url","id");
            QFilter filter = null;
            if (StringUtils.isNotEmpty(uploadId)) {
                filter = new QFilter("fpy_uploadid", "=", uploadId);
            } else {
                filter = new QFilter("fpy_filemd5", "=", fileMd5);
            }
            DynamicObject[] chunks = BusinessDataServiceHelper.load("fpy_upload_chunk", selectFiled, filter.toArray());
            // A successful merge deletes all chunk records, so a repeated merge request finds none
            // and still reports success.
            if (chunks.length == 0) {
                //一旦文件合并成功 就删除分块文件 那此时手动请求该接口（合并文件）就没有分块文件了 此时直接return 成功
                result.put("errcode", "0000");
                result.put("description", "合并成功");

                return result;
            }
            //覆盖uploadId
            uploadId = chunks[0].getString("fpy_uploadid");
            ArrayList<byte[]> chunkList=new ArrayList<>();

            //分块文件地址
            for (int i = 1; i < chunks.length+1; i++) {
                int finalI = i;
                DynamicObject curChunk = Arrays.stream(chunks).filter(k -> StringUtils.equals(String.valueOf(finalI), k.getString("fpy_current"))).collect(Collectors.toList()).get(0);
                String serverUrl = curChunk.getString("fpy_server_url");
                chunkList.add(urlTobyte(serverUrl));
            }

            //合并所有分块
            byte[] fileByte = mergeByteArrays(chunkList);
            //获取文件名称
            DynamicObject file = BusinessDataServiceHelper.loadSingle(uploadId, "fpy_get_file_id_model");
            if(file==null){
                log.error("根据uploadId获取到的文件为空!");
                throw new RuntimeException();
            }
            String fileName = file.getString("fpy_filename");
            log.info("fileName:{}",fileName);

            // 根据文件头判断是否为含<docinfo>的xml
            String copyStr = "";
            String fileType = StringUtil.substringAfterLast(fileName, ".");
            if("xml".equalsIgnoreCase(fileType)) {
                byte[] copy = new byte[128];
                if(fileByte.length>=128) {
                    System.arraycopy(fileByte, 0, copy, 0, copy.length);
                }
                copyStr = new String(copy, "utf-8");
            }
            boolean isXml = "xml".equalsIgnoreCase(fileType) && copyStr.contains("<docinfo>") ;

            // The SHA-256 of the merged bytes is the key for finding an earlier stored copy,
            // looked up in the XML table or the attachment table depending on isXml.
            String fileHash = FileUtils.getSha256(new ByteArrayInputStream(fileByte));
            DynamicObject uploadFile;
            if(!isXml) {
                uploadFile = getUploadAttachment(fileHash);
            }else {
                uploadFile = getUploadXml(fileHash);
            }

            String fileUrl = "";
            // No reusable stored file exists, so the merged bytes are written to a new archive
            // path.
            if(uploadFile==null) {
                log.info("businessType:{}",file.get("fpy_businesstype"));
                //3.存盘。 存盘时按 公司 期间 档案类型描述 分层级。可调公共方法获取存盘地址

                //档案类型
                String businesstype = file.getString("fpy_businesstype");
                //单据 由2 改为 1
                if (businesstype.equals("2")) {
                    businesstype = "1";
                }
                //资料改为3
                if (businesstype.equals("4")) {
                    businesstype = "3";
                }
                BusinessTypeDto typeDto = new BusinessTypeConfig().getBusinessObjByBusType(Integer.parseInt(businesstype));
                log.info("typeDto:{}",typeDto);

                Object period = file.get("fpy_period");
                log.info("period:{}",period);

                Object accountbookno = file.get("fpy_accountbookno");
                log.info("accountbookno:{}",accountbookno);

                //获取存盘 路径前缀
                String prefix = EafcUtil.getArchiveDir(DateUtils.format(PeriodUtils.formatPeriod(period + ""), "yyyyMMdd"), accountbookno, typeDto.getBusinessCode());
                //构造
                String path = prefix + baseFileName(fileName);
                log.info("path:{}",path);

                //4。创建地址流对象
                FileItem fi = null;
                FileInputStream fis = bytesToFis(fileByte, fileName);
                try {
                    //5.构造对象
                    fi = new FileItem(fileName, path, fis);
                    //6.同名文件存在时新建文件
                    fi.setCreateNewFileWhenExists(true);
                    //7.上传完成，返回文件路径
                    fileUrl = FILE_SERVICE.upload(fi);
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }

            } else {
                // Reuses the stored location of identical content instead of uploading another
                // copy.
                fileUrl = uploadFile.getString("eafc_fileurl");
            }

            //5.保存到上传附件表
            if(!isXml){
                saveUploadAttachment(file,fileByte.length,fileUrl,fileHash);
            }else if(isXml){
                saveUploadXml(file,fileByte.length,fileUrl,fileHash);
            }

            //6.删除分块文件地址
            for (DynamicObject chunk : chunks) {
                String url = chunk.getString("fpy_server_url");
                FILE_SERVICE.delete(url);
            }
            //删除分块文件表单
            DeleteServiceHelper.delete("fpy_upload_chunk", new QFilter[]{new QFilter("id", "in", Arrays.stream(chunks).map(k -> k.getString("id")).collect(Collectors.toList()))});


            //构建返回值
            result.put("errcode", "0000");
            result.put("description", "合并成功");
            return result;
        } catch (Exception e) {
            log.error(e);
            result.put("errcode", "10100");
            result.put("description", "合并失败");

            return result;
        }

    }

    /**
     * Keeps the text after the last '/' or '\\'; with no separator lastIndexOf gives -1, so +1
     * keeps the whole name. Example: "a/b\\c.pdf" becomes "c.pdf", while "dir/" leaves an empty
     * base and is rejected, as are "." and "..".
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            throw new IllegalArgumentException("invalid file name");
        }
        return base;
    }

    private FileInputStream bytesToFis(byte[] bytes, String fileName) {
        // 将字节数组写入临时文件并返回其FileInputStream
        FileInputStream fis = null;
        try {
            // The bytes go through a temporary file so that FileItem gets a FileInputStream. The
            // file is removed when the stream is closed, or else when the JVM exits.
            File tempFile = File.createTempFile("temp", ".txt");
            // The output stream is closed before the file is reopened for reading so that all
            // bytes are written out first.
            FileOutputStream fos = new FileOutputStream(tempFile);

            fos.write(bytes);
            fos.close();

            fis = new FileInputStream(tempFile) {
                @Override
                public void close() throws IOException {
                    super.close();
                    tempFile.delete(); // 关闭流时删除临时文件
                }
            };
            tempFile.deleteOnExit(); // JVM退出时删除临时文件
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fis;
    }

    /**
     * Two passes: the first sums the lengths, the second copies each chunk at a running offset.
     * Chunks of 3 and 2 bytes give a 5-byte array with the second copied from index 3; an empty
     * list gives a zero-length array, and a total above Integer.MAX_VALUE wraps negative and the
     * allocation throws.
     */
    public byte[] mergeByteArrays(List<byte[]> byteArrayChunks) {
        // 计算合并后的数组长度
        int totalLength = 0;
        for (byte[] chunk : byteArrayChunks) {
            totalLength += chunk.length;
        }

        // 创建合并后的数组
        byte[] mergedArray = new byte[totalLength];

        // 将每个分块的数组内容复制到合并数组中
        int currentIndex = 0;
        for (byte[] chunk : byteArrayChunks) {
            System.arraycopy(chunk, 0, mergedArray, currentIndex, chunk.length);
            currentIndex += chunk.length;
        }

        return mergedArray;
    }


    //从url中获取byte数组
    public byte[] urlTobyte(String urlStr) throws IOException {
        // Reads the stored file in 1024-byte blocks until read returns -1; try-with-resources
        // closes the service stream even when reading fails.
        FileService fs =  FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = fs.getInputStream(urlStr)) {

            // 将InputStream读取为字节数组
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * The digest is formatted as two lowercase hex digits per byte, 32 characters for MD5, and
     * compared case-sensitively, so an uppercase MD5 from the page fails. A null md5 throws, which
     * uploadChunk reports as 10100.
     */
    public boolean checkFileMd5(byte[] bytes, String md5) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] digest = md.digest();

            //计算后的md5
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
        }

        //校验
        if (md5.contentEquals(sb)) {
            return true;
        } else {
            log.error("分块文件/合并后文件md5校验失败!");
            return false;
        }
    }

    /**
     * Takes the newest matching record by descending id, limited to one; null is returned when
     * none exists or its stored file is gone, which makes mergeFile store a fresh copy.
     */
    private DynamicObject getUploadAttachment(String fileHash){
        QFilter qFilter = new QFilter("eafc_filehash", "=", fileHash);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_upload_attachment",
                EafcUtil.getAllFieldSql("eafc_upload_attachment"), qFilter.toArray(), "id desc",1);
        if (dynamicObjects.isEmpty())return null;
        if(!FILE_SERVICE.exists(dynamicObjects.get(0).getString("eafc_fileurl")))return null;
        return dynamicObjects.get(0);
    }

    /**
     * Same newest-record and file-existence checks as getUploadAttachment, applied to the XML
     * table.
     */
    private DynamicObject getUploadXml(String fileHash){
        QFilter qFilter = new QFilter("eafc_filehash", "=", fileHash);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_upload_xml",
                EafcUtil.getAllFieldSql("eafc_upload_attachment"), qFilter.toArray(), "id desc",1);
        if (dynamicObjects.isEmpty())return null;
        if(!FILE_SERVICE.exists(dynamicObjects.get(0).getString("eafc_fileurl")))return null;
        return dynamicObjects.get(0);
    }

    /**
     * Applies the same "2"→"1" and "4"→"3" mapping as mergeFile, so the saved code matches the one
     * used to choose the archive path.
     */
    private void saveUploadAttachment(DynamicObject object,int fileSize,String fileUrl,String fileHash){

        //档案类型
        String businesstype = object.getString("fpy_businesstype");
        //单据 由2 改为 1
        if (businesstype.equals("2")) {
            businesstype = "1";
        }
        //资料改为3
        else if (businesstype.equals("4")) {
            businesstype = "3";
        }
        //5.保存
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_upload_attachment");
        dynamicObject.set("eafc_orgno",object.get("fpy_accountbookno"));
        dynamicObject.set("eafc_period",object.get("fpy_period"));
        dynamicObject.set("eafc_batch_num",object.get("fpy_batchnumber"));
        dynamicObject.set("eafc_businesstype",businesstype);
        dynamicObject.set("eafc_filename",object.get("fpy_filename"));
        dynamicObject.set("eafc_filesize",fileSize);
        dynamicObject.set("eafc_fileurl",fileUrl);
        dynamicObject.set("eafc_createtime",new Date());
        dynamicObject.set("eafc_filehash",fileHash);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
    /**
     * Same fields as saveUploadAttachment, plus eafc_status set to "1" and eafc_current_data set
     * to 0 as initial values for the new XML record.
     */
    private void saveUploadXml(DynamicObject object,int fileSize,String fileUrl,String fileHash){

        //档案类型
        String businesstype = object.getString("fpy_businesstype");
        //单据 由2 改为 1
        if (businesstype.equals("2")) {
            businesstype = "1";
        }
        //资料改为3
        else if (businesstype.equals("4")) {
            businesstype = "3";
        }
        //5.保存
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_upload_xml");
        dynamicObject.set("eafc_orgno",object.get("fpy_accountbookno"));
        dynamicObject.set("eafc_period",object.get("fpy_period"));
        dynamicObject.set("eafc_batch_num",object.get("fpy_batchnumber"));
        dynamicObject.set("eafc_businesstype",businesstype);
        dynamicObject.set("eafc_filename",object.get("fpy_filename"));
        dynamicObject.set("eafc_filesize",fileSize);
        dynamicObject.set("eafc_fileurl",fileUrl);
        dynamicObject.set("eafc_status","1");
        dynamicObject.set("eafc_current_data",0);
        dynamicObject.set("eafc_createtime",new Date());
        dynamicObject.set("eafc_filehash",fileHash);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}
