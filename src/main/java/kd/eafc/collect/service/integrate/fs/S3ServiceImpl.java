/*
 * Downloads objects from one bucket of an S3-compatible store through the AWS SDK. getS3Client
 * builds the client lazily from the FileSystem host, port and credentials and caches it. getObject
 * and testConnect both go through that client. close shuts it down and clears the field, so the
 * next call rebuilds it. Only store type 1 is accepted.
 */
package kd.eafc.collect.service.integrate.fs;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3Object;

import java.io.OutputStream;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

/**
 * minio方式
 */
public class S3ServiceImpl implements FileSystemService {
    private static final Log log = LogFactory.getLog(S3ServiceImpl.class);
    /**
     * Selects how getS3Client builds the client. The one-argument constructor sets 1, and any
     * other value makes getS3Client throw.
     */
    private Integer storeType;//存储方案：1-minio
    private FileSystem fileSystem;
    private AmazonS3 s3Client = null;

    public S3ServiceImpl(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
        storeType = 1;
    }

    public S3ServiceImpl(FileSystem fileSystem,Integer storeType) {
        this.fileSystem = fileSystem;
        this.storeType = storeType;
    }

    @Override
    public void getObject(String filePath, OutputStream out) {
        // try-with-resources closes the S3Object and its content stream after the copy, while the
        // caller's stream stays open.
        try(S3Object o = this.getS3Client().getObject(this.fileSystem.getBucket(),filePath)){
            IOUtils.copy(o.getObjectContent(), out);
        }catch (Exception ex){
            log.error("从桶{}中获取{}异常:{}",fileSystem.getBucket(),filePath,ex);
            throw new KDBizException(String.format("从桶%s中获取%s异常:%s",fileSystem.getBucket(),filePath,ex.getMessage()));
        }
    }

    @Override
    public boolean testConnect() {
        try{
            this.getS3Client();
            // A reachable endpoint is not enough: the configured bucket must also exist for the
            // test to pass.
            if(!s3Client.doesBucketExistV2(this.fileSystem.getBucket())){
                return false;
            }
        } catch (Exception e) {
            return false;
        }finally {
            this.close();
        }
        return true;
    }

    @Override
    public void close() {
        if(null != s3Client){
            s3Client.shutdown();
            s3Client = null;
        }
    }

    private AmazonS3 getS3Client() throws Exception{
        if(null == s3Client){
            if(1 == this.storeType.intValue()) {
                BasicAWSCredentials credentials = new BasicAWSCredentials(fileSystem.getUser(), fileSystem.getPassword());
                ClientConfiguration clientConfiguration = new ClientConfiguration();
                clientConfiguration.setSignerOverride("AWSS3V4SignerType");
                // Path-style access puts the bucket in the URL path rather than in the host name,
                // and US_EAST_1 supplies the region name used for signing.
                s3Client = AmazonS3ClientBuilder
                        .standard()
                        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(this.getUrl(), Regions.US_EAST_1.name()))
                        .withPathStyleAccessEnabled(true)
                        .withClientConfiguration(clientConfiguration)
                        .withCredentials(new AWSStaticCredentialsProvider(credentials))
                        .build();
                log.info("存储方案->minio");
            }else {
                log.error("没有适配到合适的存储方案");
                throw new KDBizException("没有适配到合适的存储方案");
            }
        }
        return s3Client;
    }

    private String getUrl(){
        return String.format(fileSystem.getIp().startsWith("http") ? "%s:%d":"http://%s:%d",fileSystem.getIp(),fileSystem.getPort());
    }
}
