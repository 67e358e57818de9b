package kd.eafc.collect.model.business;

/**
 * 业务模型基类。ConvertFieldUtil also scans the direct superclass for @DataEntityProperty
 * fields, so fields shared by every business model belong here; none are shared yet.
 */
public abstract class Base {
}
