/*
 * Looks up an implementation class name by key and returns the instance TypesContainer holds for
 * that class; only the key "EAS" is mapped, and an unmapped key throws KDBizException naming it.
 */
package kd.eafc.collect.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDBizException;
import kd.eafc.collect.service.impl.EasCanArchiveServiceImpl;

/**
 * @description: 是否允许归档实现工厂
 */
public class CanArchivedFactory {

	/**
	 * A new map is built on every lookup, so adding an entry here is enough to make a key
	 * resolvable.
	 */
	private static Map<String, String> getEafcServiceMap() {
		Map<String, String> serviceMap = new HashMap<>();
		//EAS是否允许归档的实现
		serviceMap.put("EAS", EasCanArchiveServiceImpl.class.getName());

		return serviceMap;
	}

	public static <T> T getService(Class<T> clazz) {
		// Uses the class's simple name as the key, so this resolves only for a class whose simple
		// name is "EAS" and throws otherwise; the cast to T is unchecked.
		return (T) getService(clazz.getSimpleName());
	}

	/**
	 * 获取实现类的实例
	 *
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
