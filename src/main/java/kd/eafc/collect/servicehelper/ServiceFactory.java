/*
 * Maps three service keys to fully qualified class names and returns the TypesContainer instance
 * for the matching class; an unmapped key throws KDBizException naming the key.
 */
package kd.eafc.collect.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDBizException;

public class ServiceFactory {
    /**
     * Rebuilt on each call; a new service becomes resolvable by adding one entry here.
     */
    private static Map<String, String> getEafcServiceMap() {
        Map<String, String> serviceMap = new HashMap<>();
        //文件处理
        serviceMap.put("FileHandleService", "kd.eafc.collect.service.impl.FileHandleServiceImpl");
        //档案服务
        serviceMap.put("ArchiveAuthTokenService", "kd.eafc.collect.service.ArchiveAuthTokenService");
        //上传大文件
        serviceMap.put("UploadBigFileService", "kd.eafc.collect.service.impl.UploadBigFileServiceImpl");
        return serviceMap;
    }

    public static <T> T getService(Class<T> clazz) {
        // Keyed by the class's simple name, so that name must equal a map key; the returned object
        // is cast to T unchecked.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 获取实现类的实例
     * @param serviceName 服务类名
     * @return 实现类的实例
     */
    public static Object getService(String serviceName) {
        String className = getEafcServiceMap().get(serviceName);
        if (className == null) {
            throw new KDBizException(String.format("[%s]对应的服务实现未找到", serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
