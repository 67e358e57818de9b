/*
 * Names the entity a model class maps to; kept at run time so reflection can read it.
 */
package kd.eafc.common.model.invoice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 模型类对应的实体（或分录）标识
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntity {

    /**
     * Entity key, such as eafc_invoice on Invoice.
     */
    String value();
}
