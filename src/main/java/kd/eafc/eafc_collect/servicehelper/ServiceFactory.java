/*
 * Resolves a short service name to a fully qualified class name, then asks TypesContainer for that
 * class's singleton instance.
 */
package kd.eafc.eafc_collect.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {
    private static Map<String, String> getEafcServiceMap(){
    	Map<String, String> serviceMap =new HashMap<>();
    	//文件处理服务
    	serviceMap.put("FileHandleService", "kd.eafc.collect.service.impl.FileHandleServiceImpl");
    	//档案系统身份认证service
    	serviceMap.put("ArchiveAuthTokenService","kd.eafc.collect.service.ArchiveAuthTokenService");
    	//大文件上传
    	serviceMap.put("UploadBigFileService","kd.eafc.collect.service.impl.UploadBigFileServiceImpl");
    	return serviceMap;    	
    }
    
    public static Object getService(String serviceName) {
    	// The map is rebuilt on every lookup, and a name outside its three keys yields a null
    	// class name.
    	String className = getEafcServiceMap().get(serviceName);

        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
