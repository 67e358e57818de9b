package kd.eafc.collect.common.util;

import java.lang.reflect.Method;

/**
 * 枚举工具：按编码取枚举的值。The enum must expose int getCode() and String getValue()
 * (IntegrateEnum.RequestHeaderEnum, IntegrateEnum.RequestTypeEnum).
 */
public class EnumUtils {

    private EnumUtils() {
    }

    /**
     * Returns the value of the constant whose code equals the given code, or null when none does
     * (RequestHeaderEnum: 1 gives "http", 2 gives "https").
     */
    @SuppressWarnings("rawtypes")
    public static String getEnumValue(int code, Class<? extends Enum> enumClass) {
        try {
            Method getCode = enumClass.getMethod("getCode");
            Method getValue = enumClass.getMethod("getValue");
            for (Enum constant : enumClass.getEnumConstants()) {
                Object constantCode = getCode.invoke(constant);
                if (constantCode instanceof Number && ((Number) constantCode).intValue() == code) {
                    Object value = getValue.invoke(constant);
                    return value == null ? null : value.toString();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(enumClass.getName() + " 缺少 getCode/getValue", e);
        }
        return null;
    }
}
