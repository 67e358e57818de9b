// Stand-in for the host platform's client proxy: records the client-side actions a plug-in sends.
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String methodName, Object... args);
}
