/*
 * Uses reflection to read DataEntity and DataEntityProperty annotations. It maps a class's field
 * names to the entity property names they declare, and returns the class's own entity name.
 */
package kd.eafc.collect.util;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.lang.reflect.Field;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

//用于转换类属性和字段之间的映射的工具类
public class ConvertFieldUtil {

	/**
	 * Looks at the direct superclass and then the class itself, but not at ancestors further up. A
	 * subclass field with the same name replaces the superclass entry. Two different fields
	 * annotated with the same value make HashBiMap.put throw IllegalArgumentException. A null
	 * class yields an empty map.
	 */
	public static BiMap<String, String> getFieldRelation(Class clazz) {
		BiMap<String, String> map = HashBiMap.create();
		if (clazz != null) {
			Class superClazz = clazz.getSuperclass();
			if (superClazz != null) {
				Field[] arrayOfField = superClazz.getDeclaredFields();
				for (Field f : arrayOfField) {
					DataEntityProperty annotation = f.getDeclaredAnnotation(DataEntityProperty.class);
					String name = f.getName();
					if (annotation != null) {
						map.put(name,annotation.value());
					}
				}
			}
			Field[] fields = clazz.getDeclaredFields();
			for (Field f : fields) {
				DataEntityProperty annotation = f.getDeclaredAnnotation(DataEntityProperty.class);
				String name = f.getName();
				if (annotation != null) {
					map.put(name,annotation.value());
				}
			}
		}
		return map;
	}

	/**
	 * Returns null both for a null class and for a class without the annotation, so callers cannot
	 * tell the two cases apart.
	 */
	public static String getDataEntity(Class clazz) {
		if (clazz != null) {
			DataEntity annotation = (DataEntity)clazz.getAnnotation(DataEntity.class);
			if (annotation != null) {
				return annotation.value();
			}
		}
		return null;
	}
}
