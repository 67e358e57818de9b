/*
 * Lists the names of the methods a class declares, looking the class up by its name through
 * reflection.
 */
package kd.eafc.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 反射工具
 */
public class ClazzUtil {

    private ClazzUtil() {
    }

    /**
     * 类声明的方法名；类不存在时返回提示
     */
    public static List<String> getMethodListByClazzName(String className) {
        List<String> result = new ArrayList<>();
        try {
            // The name is trimmed before lookup, and getDeclaredMethods returns only the class's
            // own methods, not inherited ones.
            Class<?> clazz = Class.forName(className.trim());
            for (Method method : clazz.getDeclaredMethods()) {
                result.add(method.getName());
            }
        } catch (ClassNotFoundException e) {
            result.add("类不存在:" + className);
        }
        return result;
    }
}
