// Stand-in for the host platform's URL service (domain URL from system property domain.contextUrl or the request context).
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {

    public static String getDomainContextUrl() {
        String url = System.getProperty("domain.contextUrl");
        if (url == null || url.isEmpty()) {
            url = RequestContext.get().getClientFullContextPath();
        }
        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
