// Stand-in for the host platform's bill web-API plug-in contract (custom service called with the request parameters).
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
