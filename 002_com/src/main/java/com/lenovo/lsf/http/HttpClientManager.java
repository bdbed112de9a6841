/*
 * Hands out one Apache HttpClient per package name and calling thread, built lazily and cached in
 * a shared static map. The key is String.valueOf(pkgName) followed by the thread id, so package
 * "com.a" on thread 12 maps to "com.a12" and a null name to "null12". Both public methods are
 * synchronized on the class, so map access is serialized. shutdown rebuilds the same key, so it
 * only closes the calling thread's client, shutting down its connection manager and removing it
 * from the map.
 */
package com.lenovo.lsf.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 管理HttpClient实例
 */
public class HttpClientManager {

    /**
     * Connect timeout of 10 s and socket read timeout of 20 s, in milliseconds as
     * HttpConnectionParams expects.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_SO_TIMEOUT = 20000;
    /**
     * Null until the first getHttpClient call, and reset to null by shutdown once its last client
     * is removed.
     */
    private static Map<String, HttpClient> httpClientMap = null;

    /**
     * @param pkgName - 包名
     * @return - HttpClient实例
     */
    public static synchronized HttpClient getHttpClient(String pkgName) {
        // 每个线程使用独立的实例，键中加入threadId
        pkgName = new StringBuilder(String.valueOf(pkgName)).append(Thread.currentThread().getId()).toString();

        if (httpClientMap == null) {
            httpClientMap = new HashMap<String, HttpClient>();
        }

        HttpClient httpClient = httpClientMap.get(pkgName);

        if (httpClient == null) {
            httpClient = newHttpClient();
            httpClientMap.put(pkgName, httpClient);
        }
        return httpClient;
    }

    /**
     * 关闭HttpClient
     * 
     * @param pkgName - 包名
     */
    public static synchronized void shutdown(String pkgName) {
        // 每个线程使用独立的实例，键中加入threadId
        pkgName = new StringBuilder(String.valueOf(pkgName)).append(Thread.currentThread().getId()).toString();

        if (httpClientMap != null) {
            HttpClient httpClient = httpClientMap.get(pkgName);
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
                httpClientMap.remove(pkgName);
                if (httpClientMap.isEmpty()) {
                    httpClientMap = null;
                }
            }
        }
    }

    /**
     * 创建HttpClient实例
     * 
     * @return HttpClient实例
     */
    private static HttpClient newHttpClient() {
        HttpParams params = new BasicHttpParams();

        // 设置连接超时和 Socket 超时
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_SO_TIMEOUT);

        // 设置重定向
        HttpClientParams.setRedirecting(params, true);

        DefaultHttpClient client = new DefaultHttpClient(params);

        return client;
    }
}
