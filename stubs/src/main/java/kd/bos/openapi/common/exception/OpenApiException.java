// Stand-in for the host platform's OpenAPI exception.
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message, Object... args) {
        super(args == null || args.length == 0 ? message : String.format(message, args), cause);
    }
}
