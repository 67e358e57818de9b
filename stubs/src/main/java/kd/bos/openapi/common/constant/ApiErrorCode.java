// Stand-in for the host platform's OpenAPI error codes.
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    HTTP_INTERNAL_ERROR
}
