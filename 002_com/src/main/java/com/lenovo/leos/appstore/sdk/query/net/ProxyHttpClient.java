package com.lenovo.leos.appstore.sdk.query.net;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The SDK's HTTP client: an AbstractHttpClient whose close() (AbstractHttpClient's) shuts its
 * connection manager down.
 */
public class ProxyHttpClient extends DefaultHttpClient {
}
