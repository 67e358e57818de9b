// Stand-in for the host platform's custom API servlet contract.
package kd.bos.openapi.common.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICustomApiServlet {

    String getInputParameter();

    String getOutputParameter();

    void doAction(HttpServletRequest request, HttpServletResponse response);
}
