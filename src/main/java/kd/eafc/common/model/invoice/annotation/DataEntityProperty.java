/*
 * Maps a model field to its entity property; kept at run time and allowed on fields only.
 */
package kd.eafc.common.model.invoice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 模型字段（即报文中的属性名）对应的实体属性标识
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DataEntityProperty {

    /**
     * Entity property key, such as serial_no on serialNo.
     */
    String value();
}
