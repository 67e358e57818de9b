// Stand-in for the host platform's delete operation type (the store delete itself runs in stubs.host.Operations).
package kd.bos.entity.operate;

public class Delete {
}
