/*
 * Provides the raw body I/O shared by the servlet controllers: getPostData reads the whole request
 * stream as UTF-8 text, and writeData sends a string back as UTF-8 with a JSON content type.
 */
package kd.eafc.collect.openapi.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.IOUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.io.IOUtils;

public class ArchiveServlet {

    /**
     * 以字符串的方式获取数据
     */
    public String getPostData(HttpServletRequest request) {
        try {
            InputStream inputStream = request.getInputStream();
            String text = IOUtils.toString(inputStream, "UTF-8");
            return text;
        } catch (IOException e) {
            // The IOException is printed and turned into null, which the calling servlets replace
            // with an empty JSON object.
            e.printStackTrace();
            return null;
        }
    }

    public void writeData(String data, HttpServletResponse response) {
        OutputStream outputStream = null;
        try{
            // When StringUtil.isEmpty holds, a zero-length body is sent, the output stream is
            // never opened and no content type is set.
            if (StringUtil.isEmpty(data)) {
                response.setContentLength(0);
            } else {
                outputStream = response.getOutputStream();
                response.setContentType("application/json;charset=UTF-8");
                outputStream.write(data.getBytes("UTF-8"));
                outputStream.flush();
            }

        }catch (IOException ex)
        {
            // A write failure becomes an OpenApiException with HTTP_INTERNAL_ERROR, so it
            // propagates to the platform instead of being swallowed.
            throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR, ex.getMessage(), new Object[0]);
        }
        finally
        {
            // Runs on both branches; outputStream is still null when nothing was written.
            IOUtil.closeQuietly(outputStream);
        }

    }
}
