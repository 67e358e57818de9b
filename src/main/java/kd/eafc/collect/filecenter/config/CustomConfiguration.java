/*
 * Holds one lazily created pooled connection manager and one fixed RequestConfig for the file
 * center HTTP clients. Every call of getPoolingHttpClientConnectionManager returns the same
 * manager, so the clients built on it share at most 200 connections, 50 per route.
 */
package kd.eafc.collect.filecenter.config;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Shared HTTP settings for the file center clients: one connection pool for the whole process and
 * the request timeouts.
 */
public class CustomConfiguration {

	private static final int MAX_TOTAL = 200;

	private static final int MAX_PER_ROUTE = 50;

	private static final int CONNECT_TIMEOUT = 10_000;

	private static final int SOCKET_TIMEOUT = 60_000;

	private static final int CONNECTION_REQUEST_TIMEOUT = 10_000;

	/**
	 * volatile lets the double-checked creation below publish a fully configured manager to other
	 * threads.
	 */
	private static volatile PoolingHttpClientConnectionManager connectionManager;

	/**
	 * Times are in milliseconds: 10 s to connect, 60 s of socket inactivity, and 10 s waiting for
	 * a free pooled connection.
	 */
	private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
			.setConnectTimeout(CONNECT_TIMEOUT)
			.setSocketTimeout(SOCKET_TIMEOUT)
			.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
			.build();

	private CustomConfiguration() {
	}

	public static PoolingHttpClientConnectionManager getPoolingHttpClientConnectionManager() {
		if (connectionManager == null) {
			synchronized (CustomConfiguration.class) {
				if (connectionManager == null) {
					PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
					manager.setMaxTotal(MAX_TOTAL);
					manager.setDefaultMaxPerRoute(MAX_PER_ROUTE);
					// Assigned only after both limits are set, so no thread sees the manager with
					// its default limits.
					connectionManager = manager;
				}
			}
		}
		return connectionManager;
	}

	public static RequestConfig getRequestConfig() {
		return REQUEST_CONFIG;
	}
}
