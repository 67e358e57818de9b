// Stand-in for the host platform's base of an operation exposed as a web API (an import may name its save one; plain holder).
package kd.bos.form.operate.webapi;

public abstract class AbstractOperateWebApi {
}
