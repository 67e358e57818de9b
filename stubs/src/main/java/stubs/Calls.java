// Stand-in for the host's inbound call routes: a caller's call of an own service (by name), an open-API controller method, or a custom API servlet with a body.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;

import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.servicehelper.DispatchServiceHelper;

final class Calls {

    private Calls() {
    }

    /** "Service#method" goes through the host dispatcher; "pkg.Class#method" is called on a new instance, JSON args cast to its parameter types. */
    static Object call(String target, List<Object> args) throws Exception {
        String cls = target.substring(0, target.indexOf('#'));
        String name = target.substring(target.indexOf('#') + 1);
        Object[] raw = args == null ? new Object[0] : args.toArray();
        if (!cls.contains(".")) {
            return DispatchServiceHelper.invokeBizService("eafc", "collect", cls, name, raw);
        }
        Object instance = Class.forName(cls).newInstance();
        for (Method m : instance.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == raw.length) {
                Object[] values = new Object[raw.length];
                for (int i = 0; i < raw.length; i++) {
                    // parsed from the posted text, as the host reads a request body
                    values[i] = JSON.parseObject(JSON.toJSONString(raw[i]), m.getGenericParameterTypes()[i]);
                }
                return m.invoke(instance, values);
            }
        }
        throw new NoSuchMethodException(target);
    }

    /** Posts the body to the servlet's doAction; returns what it wrote (parsed when JSON). */
    static Object servlet(String cls, String body) throws Exception {
        final ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ServletInputStream sin = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener l) {
            }
        };
        final ServletOutputStream sout = new ServletOutputStream() {
            public void write(int b) {
                out.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener l) {
            }
        };
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Calls.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> "getInputStream".equals(m.getName()) ? sin : "getMethod".equals(m.getName()) ? "POST" : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(Calls.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class},
                (p, m, a) -> "getOutputStream".equals(m.getName()) ? sout : null);
        ((ICustomApiServlet) Class.forName(cls).newInstance()).doAction(request, response);
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return text.isEmpty() ? null : JSON.parse(text);
    }
}
