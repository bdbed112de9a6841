/*
 * Sends HTTP GET requests, POST requests with a form or gzip body, and POST requests that upload a
 * file, using an Apache HttpClient built fresh for each call. Each call reports its outcome as an
 * HttpReturn holding the status code, reason text, body bytes and the parsed Expires and Date
 * times. Each execute method first parses the URL and returns 400 if that fails. It then creates a
 * client with a timeout that depends on the network type, sets a common group of headers that
 * includes a hand-built Cookie string, and runs the request against the shared static HttpContext,
 * whose cookie store keeps server cookies across calls. The client is closed in a finally block.
 * On a 200 response the body is read through a gzip-aware stream and its size is added to a static
 * byte counter, and exceptions are turned into codes 803, -1 or -2 instead of being thrown.
 */
package com.lenovo.leos.appstore.sdk.query.net;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lenovo.leos.appstore.sdk.query.utils.LogHelper;
import com.lenovo.leos.appstore.sdk.query.utils.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class NetworkHttpRequest {
    private static final String TAG = "NetworkHttpRequest";
    private static final int DEFAULT_TIMEOUT = 15000;  //默认超时， 15s
    private static final int DEFAULT_POST_TIMEOUT = 30000; //POST增加15s延迟
    private static final int DEFAULT_IMG_TIMEOUT = 30 * 1000; //图片读取增加15s延迟
    /**
     * 15000 * 4 = 60000 ms. On a 2G network this single value replaces the GET, POST and image
     * timeouts, and it is used for both the connect and socket timeouts.
     */
    private static final int DEFAULT_2G_TIMEOUT = DEFAULT_TIMEOUT * 4; //2g网络，默认读取时间=1分钟
    /**
     * Counts response bytes for every request in the process until resetTotalBytes is called. Only
     * 200 responses add to it, through the parse helpers.
     */
    private volatile static Long totalBytes = 0L; //总下载字节
    private static AtomicInteger networkRequestCount = new AtomicInteger(0);; //网络请求总数

    /**
     * Cookie jar for the whole process. The override keeps the normal storage behaviour and adds
     * one debug log line for each cookie a response sets.
     */
    private static final CookieStore cookieStore = new BasicCookieStore() {
        @Override
        public synchronized void addCookie(Cookie cookie) {
            super.addCookie(cookie);
            LogHelper.d("Cookie", "addCookie:" + cookie.toString());
        }
    };
    /**
     * One context shared by every request. Since each call builds a new client, cookies survive
     * between calls only because they live here and not in the client.
     */
    private static volatile HttpContext httpContext = new BasicHttpContext();
    
    static {
    	// Binds the cookie store to the shared context. Without this binding, each per-call client
    	// would use its own empty store, and cookies set by one response would not be sent on the
    	// next one.
    	httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }
    
    public static long getTotalBytes(){
        return totalBytes;
    }
    
    public static void resetTotalBytes(){
        totalBytes = 0L;
    }
    
    /**
     * Both callers pass only positive lengths, so the counter never goes down except through
     * resetTotalBytes.
     */
    public static void addTotalBytes(long value){
        totalBytes += value;
    }

    private static boolean isIdleNetwork(){
        return networkRequestCount.get() > 0;
    }

    /**
     * Used by executeHttpGet: 15000 ms normally or 60000 ms on 2G. createHttpClient applies it to
     * both the connect and the read timeout.
     */
    private static int getTimeout(){
        return Tool.is2GNetWork() ? DEFAULT_2G_TIMEOUT : DEFAULT_TIMEOUT;
    }

    /**
     * Used by executeHttpPost and executeHttpSend: 30000 ms normally or 60000 ms on 2G.
     */
    private static int getPostTimeout(){
        return Tool.is2GNetWork() ? DEFAULT_2G_TIMEOUT : DEFAULT_POST_TIMEOUT;
    }
    
    private static int getImgTimeout(){
        return Tool.is2GNetWork() ? DEFAULT_2G_TIMEOUT : DEFAULT_IMG_TIMEOUT;
    }
    
    /**
     * 启用系统缓存
     * @param appContext
     */
    static void enableHttpResponseCache(Context appContext){
        // 10 * 1024 * 1024 = 10485760 bytes, stored under the app cache directory in the "http"
        // folder. HttpResponseCache is reached through reflection and invoked with a null receiver
        // because install is static. Each of the four checked failures is only logged, so the
        // method always returns normally for them. The installed cache serves HttpURLConnection
        // traffic, not the Apache client used by the execute methods.
        long httpCacheSize = 10 * 1024 * 1024; // 10 MB
        File httpCacheDir = new File(appContext.getCacheDir(), "http");
        try {
            Class.forName("android.net.http.HttpResponseCache").getMethod("install",File.class, long.class).invoke(null, httpCacheDir, httpCacheSize);
        } catch (IllegalAccessException e) {
            LogHelper.e(TAG, "Faild to enableHttpResponseCache.", e);
        } catch (InvocationTargetException e) {
            LogHelper.e(TAG, "Faild to enableHttpResponseCache.", e);
        } catch (NoSuchMethodException e) {
            LogHelper.e(TAG, "Faild to enableHttpResponseCache.", e);
        } catch (ClassNotFoundException e) {
            LogHelper.e(TAG, "Faild to enableHttpResponseCache.", e);
        }
    }

    /**
     * Reads the stream in 4 KB chunks until it reaches end of stream, then closes it. For example,
     * a 10000-byte body is read as 4096, 4096 and 1808 bytes. On an IOException any partial data
     * is dropped and an empty array is returned, so callers never receive null from this method.
     */
    private static byte[] unzipData(InputStream gzis){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            byte[] buffer = new byte[4096];
            int len;
            while ((len = gzis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            gzis.close();
            return baos.toByteArray();
        } catch (IOException e) {
            LogHelper.e(TAG, "gzip error:", e);
            return new byte[0];
        }finally {
            try {
                baos.close();
            } catch (IOException e) {
                LogHelper.e(TAG, "gzip close stream error:", e);
            }
        }
    }
    
    /**
     * Wraps the stream in a GZIPInputStream only when the entity's Content-Encoding value contains
     * "gzip", so a value such as "x-gzip" also matches. A null stream, a missing header or a null
     * header value returns the raw stream. The GZIPInputStream constructor reads the gzip header
     * at once, so a body that is not really gzip throws IOException here.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
    	InputStream responseStream = entity.getContent();
    	if (responseStream == null) {
    		return responseStream;
    	} else {
    		Header header = entity.getContentEncoding();
    		if (header == null) {
    			return responseStream;
    		} else {
    			String contentEncoding = header.getValue();
    			if (contentEncoding == null) {
    				return responseStream;
    			} else {
    				if (contentEncoding.contains("gzip")) {
						return new GZIPInputStream(responseStream);
					}
    			}
    		}
    	}
    	return responseStream;
    }

    /**
     * Despite its name, this handles bodies both with and without compression. It returns the
     * decoded bytes, or an empty array when the entity has no content or reading fails.
     */
    private static byte[] unzipData(HttpEntity entity){
        try{
            InputStream respStream = getUngzippedContent(entity);
            if(respStream != null)
                return unzipData(respStream);
            return new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }
    
    /**
     * Applies the same "gzip" substring rule to an HttpURLConnection. There is no null check here,
     * because getInputStream either returns a stream or throws.
     */
    public static InputStream getUngzippedContent(HttpURLConnection urlConn) throws IOException{
        InputStream responseStream = urlConn.getInputStream();
        String contentEncoding = urlConn.getContentEncoding();
        if( contentEncoding != null && contentEncoding.contains("gzip")) {
        	responseStream = new GZIPInputStream(responseStream);
        }
        return responseStream;
    }
    
    
      
    /**
     * Encodes the text with the given charset and falls back to UTF8 if that charset is not
     * supported. The whole payload is compressed in memory. Closing the zipper before calling
     * toByteArray is required, because close writes the gzip trailer and without it the body would
     * be truncated.
     */
    private static AbstractHttpEntity getGZipEntity(String uncompressedData, String Charset) throws IOException{
        byte[] data;
        try {
            data = uncompressedData.getBytes(Charset);
        } catch (UnsupportedEncodingException e) {
            data = uncompressedData.getBytes("UTF8");
        }
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        OutputStream zipper = new GZIPOutputStream(arr);
        zipper.write(data);
        zipper.close();

        AbstractHttpEntity entity = new ByteArrayEntity(arr.toByteArray());
        entity.setContentEncoding("gzip");

        return entity;
    }

    /**
     * 构造httpClient
     * @param timeOut
     * @return
     */
    private static AbstractHttpClient createHttpClient(int timeOut){
        AbstractHttpClient httpClient = new ProxyHttpClient();

        // The same value is used as the connect timeout and the socket (read) timeout, so a 15000
        // ms GET can wait up to 15 s to connect and then up to 15 s between reads.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeOut);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeOut);

        //空闲等待20秒清理空闲链接
        httpClient.getConnectionManager().closeExpiredConnections();
        // Evicts expired connections and those idle for more than 20 seconds from this client's
        // connection manager.
        httpClient.getConnectionManager().closeIdleConnections(20L, TimeUnit.SECONDS);
        // Retries failed requests up to 5 times. The false flag stops retries once the request has
        // been fully sent, so a POST body that has already gone out is not sent twice.
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(5, false));
        return httpClient;
    }

    /**
     * 关闭httpClient
     * @param httpClient
     */
    private static void closeHttpClient(AbstractHttpClient httpClient){
        // httpClient is null when createHttpClient threw before assigning it. Every other client
        // must be closed here, because each call owns its own connection manager.
        if(httpClient != null){
            if(httpClient instanceof ProxyHttpClient){
                ((ProxyHttpClient)httpClient).close();
            }else{
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

	private static String getPackageName(Context context) {
		return context.getPackageName();
	}
    
    /**
     * Always returns a non-null HttpReturn. The code is the HTTP status, 308 when a 200 body
     * carries the marker title, 400 for a bad URL, 803 for UnknownHostException, -1 for other IO
     * errors, or -2 for anything else.
     */
    public static HttpReturn executeHttpGet(Context context, String clientId, String lpsust, String urlString, String referer) {
    	HttpReturn ret = new HttpReturn();

        // One monotonic timestamp serves as the ct header, the seqno cookie value, the log tag and
        // the start point of the cost measurement.
        long startTime = SystemClock.elapsedRealtime();

        int timeOut = getTimeout();
        URI url; 
		try {
			// A malformed URL returns before any client is created, so nothing needs closing on
			// this path.
			url = new URI(urlString);
		} catch(Exception e) {
			ret.code = HttpStatus.SC_BAD_REQUEST; //请求异常
			ret.err = e.getMessage();
			return ret;
		}

        AbstractHttpClient httpClient = null;
        try {
            httpClient = createHttpClient(timeOut);
            HttpGet httpget = new HttpGet(url);
            // Asking for gzip matches the decoding in getUngzippedContent, which unwraps the body
            // when the server honours the request.
            httpget.setHeader("Accept-Encoding", "gzip");
            httpget.setHeader("ct", String.valueOf(startTime));
            httpget.setHeader("nt", ConnectManager.getNetType());
            httpget.setHeader("Referer", referer);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null){
                // Sends the network operator code, or an empty string when it is empty or null.
                httpget.setHeader("no",  TextUtils.isEmpty(tm.getNetworkOperator()) ? "" : tm.getNetworkOperator());
            }
            // Built again on every request from the arguments. The debug log below prints *** in
            // place of lpsust.
            httpget.setHeader("Cookie", "pn=" + getPackageName(context) + ";lpsust=" + lpsust + ";clientid=" + clientId + ";channelid=" + getChId() + ";seqno=" + startTime + ";virtualDeviceId=" + getVdId());
            LogHelper.i(TAG, "HttpGet[" + startTime + "] url:" + url);
            LogHelper.i(TAG, "HttpGet[" + startTime + "] referer:" + referer);
            LogHelper.d(TAG, "HttpGet[" + startTime + "] cookie:" + "channelid=" + getChId() + "&clientid="+clientId+"&lpsust=***" + ";virtualDeviceId=" + getVdId());
            // The shared httpContext is passed so that the cookie store is read and updated.
            HttpResponse response = httpClient.execute(httpget, httpContext);
            ret.code = response.getStatusLine().getStatusCode();
            ret.err = response.getStatusLine().getReasonPhrase();
            // Only a 200 response parses the time headers and adds to totalBytes. Other statuses
            // log every header, and the body is still read into ret.bytes but not counted.
            if (ret.code == HttpStatus.SC_OK) {
                parseResposeInHttpGet(urlString, ret, response);
            } else {
                LogHelper.e(TAG, "NetworkHttpRequest executeHttpGet 2 fail, code:" + ret.code);
                Header[] headers = response.getAllHeaders();
                for (Header h : headers) {
                    LogHelper.e(TAG, h.getName() + " = " + h.getValue());
                }
            	ret.bytes = unzipData(response.getEntity());
        	}
        } catch(UnknownHostException e) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpGet 2 UnknownHostException :" + urlString, e);
            ret.code = 803; //DNS解析失败
            ret.err = e.getMessage();
        } catch (IOException ioe) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpGet 2 IOException urlString :" + urlString, ioe);
            ret.code = -1;
            ret.err = ioe.getMessage();
        } catch (Exception e) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpGet 2 error urlString :" + urlString, e);
            ret.code = -2;
            ret.err = e.getMessage();
        }finally {
            closeHttpClient(httpClient);
        }
        long endTime = SystemClock.elapsedRealtime();
        LogHelper.i(TAG, "HttpGet URL:"+url+", bytes:"+ (ret.bytes!=null?ret.bytes.length:0)  + ", cost:" + (endTime - startTime));
        return ret;
    }

	/**
	 * A parse failure in Expires sets time to now, while a missing or empty header leaves time
	 * untouched. A parse failure in Date sets date to 0. Both values are parsed with the lenient
	 * java.util.Date(String) constructor. The returned length is not used by executeHttpGet.
	 */
	private static long parseResposeInHttpGet(String urlString, HttpReturn ret,
			HttpResponse response) throws UnsupportedEncodingException {
		try{
	        Header header = response.getLastHeader("Expires");
	        if(header != null){
	            String expireValue = header.getValue();
	            if(!TextUtils.isEmpty(expireValue)){
	                ret.time = new Date(expireValue).getTime();
	            }
	        }
	    }catch(Exception e){
	    	ret.time = new Date().getTime();
	    }
	    try {
	        Header header = response.getLastHeader("Date");
	        if (header != null) {
	            String dateValue = header.getValue();
	            if (!TextUtils.isEmpty(dateValue)) {
	                ret.date = new Date(dateValue).getTime();
	                LogHelper.i("Header_Date", "Date:" + dateValue + "|url:" + urlString);
	            }
	        }
	    } catch (Exception e) {
	        ret.date = 0;
	    }

        HttpEntity entity = response.getEntity();
        long contentLength = entity.getContentLength();
        // Content-Length is read before decoding, so the counter uses the wire size when it is
        // known. For example, a gzip body with Content-Length 2000 that inflates to 5000 bytes
        // adds 2000. With a length of -1 (unknown, as with chunked transfer), the decoded size of
        // 5000 is added instead.
        ret.bytes = unzipData(entity);
    	if(ret.bytes != null){
    		if(contentLength < 0)
    			contentLength = ret.bytes.length;
    		if(contentLength > 0)
    			addTotalBytes(contentLength);
			// A 200 response whose UTF-8 text contains "<title>308</title>" is reported with code
			// 308, even though the HTTP status was 200.
			if (ret.bytes.length > 0 && new String(ret.bytes, "UTF-8").contains("<title>308</title>")) {
				ret.code = 308;
			}
    	}
		return contentLength;
	}
	
	/**
	 * Parses Expires and Date the same way as the GET helper. It counts only a positive
	 * Content-Length and never falls back to the decoded size, and it has no 308 check.
	 */
	private static void parseResposeInHttpPost(String urlString,
			HttpReturn ret, HttpResponse response) {
		try{
            Header header = response.getLastHeader("Expires");
            if (header != null) {
                String expireValue = header.getValue();
                if (!TextUtils.isEmpty(expireValue)) {
                    ret.time = new Date(expireValue).getTime();
                }
            }
        }catch(Exception e){
            ret.time = new Date().getTime();
        }
        try {
            Header header = response.getLastHeader("Date");
            if (header != null) {
                String dateValue = header.getValue();
                if (!TextUtils.isEmpty(dateValue)) {
                    ret.date = new Date(dateValue).getTime();
                    LogHelper.i("Header_Date", "Date:" + dateValue + "|url:" + urlString);
                }
            }
        } catch (Exception e) {
            ret.date = 0;
        }

        HttpEntity entity = response.getEntity();
        long contentLength = entity.getContentLength();
		if(contentLength > 0)
			addTotalBytes(contentLength);
        ret.bytes = unzipData(entity);
	}
    
    /**
     * A post string that starts with "GZIP:" has that prefix removed, and the rest is sent
     * gzip-compressed. For example, "GZIP:a=1" sends the compressed bytes of "a=1" with
     * Content-Encoding: gzip. Other strings are sent as UTF-8 text. A null post reaches
     * StringEntity, whose IllegalArgumentException is reported as -2.
     */
    public static HttpReturn executeHttpPost(Context context, String clientId, String lpsust, String urlString, String post, String referer) {

        final HttpReturn ret = new HttpReturn();

        long startTime = SystemClock.elapsedRealtime();

        int timeOut = getPostTimeout();

        URI url;
		try {
			url = new URI(urlString);
		} catch(Exception e) {
			ret.code = HttpStatus.SC_BAD_REQUEST; //请求异常
			ret.err = e.getMessage();
			return ret;
		}

        boolean bZipData = false;
        String localPost = post;
        if(!TextUtils.isEmpty(localPost) && localPost.startsWith("GZIP:")){
            bZipData = true;
            localPost = localPost.substring("GZIP:".length());
        }

        AbstractHttpClient httpClient = null;
        try{
            httpClient = createHttpClient(timeOut);
            HttpPost httppost = new HttpPost(url);

            // The headers are set before the entity is attached and the request is executed.
            // processHeaderInHttpPost needs the prefix-stripped payload and the gzip flag for
            // this.
            processHeaderInHttpPost(context, clientId, lpsust, referer, localPost, startTime, url, bZipData, httppost);
            processHttpPost(urlString, localPost, ret, startTime, url, bZipData, httpClient, httppost);

        } catch(UnknownHostException e) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpPost 2 UnknownHostException urlString :" + urlString, e);
            ret.code = 803; //DNS解析失败
            ret.err = e.getMessage();
        } catch (IOException ioe) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpPost 2 IOException urlString :" + urlString, ioe);
            ret.code = -1;
            ret.err = ioe.getMessage();
        } catch (Exception e) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpPost 2 error urlString :" + urlString, e);
            ret.code = -2;
            ret.err = e.getMessage();
        }finally {
            closeHttpClient(httpClient);
        }
        long endTime = SystemClock.elapsedRealtime();
        LogHelper.i(TAG, "HttpPost URL:"+url+", bytes:"+ (ret.bytes!=null?ret.bytes.length:0) + ", cost:" + (endTime - startTime));
        return ret;
    }

	/**
	 * Attaches the body, executes the request and fills ret. A non-200 response only logs its
	 * headers and does not read the body, so ret.bytes is left as it was. The returned length is
	 * ignored by executeHttpPost.
	 */
	private static long processHttpPost(String urlString, String localPost,
			final HttpReturn ret, long startTime, URI url, boolean bZipData,
			AbstractHttpClient httpClient, HttpPost httppost)
			throws IOException {
		if (bZipData) {
		    httppost.setEntity(getGZipEntity(localPost, "UTF-8"));
		} else {
		    httppost.setEntity(new StringEntity(localPost, "UTF-8"));
		}
		long totalLen = 0;
		HttpResponse response = httpClient.execute(httppost, httpContext);
		ret.code = response.getStatusLine().getStatusCode();
		ret.err = response.getStatusLine().getReasonPhrase();
		if (ret.code == HttpStatus.SC_OK) {
		    totalLen = processRetInHttpResponse(urlString, ret, response);
		} else {
		    LogHelper.e(TAG, "NetworkHttpRequest executeHttpPost 2 fail, code:" + ret.code);
		    Header[] headers = response.getAllHeaders();
		    for (Header h : headers) {
		        LogHelper.e(TAG, h.getName() + " = " + h.getValue());
		    }
		}
		return totalLen;
	}
    /**
     * Shared by the POST and file-send paths. It uses the same Expires, Date and byte-counting
     * rules as the GET parser but has no 308 check. ret.bytes is never null afterwards, because
     * unzipData always returns an array.
     */
    private static long processRetInHttpResponse(String urlString, final HttpReturn ret, HttpResponse response) {
    	
    	try{
            Header header = response.getLastHeader("Expires");
            if(header != null){
	            String expireValue = header.getValue();
	            if(!TextUtils.isEmpty(expireValue)){
	                ret.time = new Date(expireValue).getTime();
	            }
            }
        }catch(Exception e){
        	ret.time = new Date().getTime();
        }
        try {
            Header header = response.getLastHeader("Date");
            if(header != null){
                String dateValue = header.getValue();
                if(!TextUtils.isEmpty(dateValue)){
                    ret.date = new Date(dateValue).getTime();
                    LogHelper.i("Header_Date", "Date:"+dateValue+"|url:"+urlString);
                }
            }
        }catch(Exception e){
            ret.date = 0;
        }

        HttpEntity entity = response.getEntity();
        long contentLength = entity.getContentLength();
        ret.bytes = unzipData(entity);
        // -1 means the server gave no length, so the decoded byte count is used in its place.
        if(contentLength < 0)
            contentLength = ret.bytes.length;
        if(contentLength > 0)
        	addTotalBytes(contentLength);
		return contentLength;
    }

	/**
	 * Content-Type is always form-urlencoded, and Content-Encoding: gzip is added only for a
	 * payload that came with the "GZIP:" prefix. The debug log shows the payload after the prefix
	 * is removed.
	 */
	private static void processHeaderInHttpPost(Context context,
			String clientId, String lpsust, String referer, String localPost,
			long startTime, URI url, boolean bZipData, HttpPost httppost) {
		httppost.setHeader("Accept-Encoding", "gzip");
		if(bZipData)
			httppost.setHeader("Content-Encoding", "gzip");
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httppost.setHeader("ct", String.valueOf(startTime));
		httppost.setHeader("nt", ConnectManager.getNetType());
		httppost.setHeader("Referer", referer);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null){
		    httppost.setHeader("no",  TextUtils.isEmpty(tm.getNetworkOperator()) ? "" : tm.getNetworkOperator());
		}
		httppost.setHeader("Cookie", "pn=" + getPackageName(context) + ";lpsust=" + lpsust + ";clientid=" + clientId + ";channelid=" + getChId() + ";seqno=" + startTime + ";virtualDeviceId=" + getVdId());
		LogHelper.i(TAG, "HttpPost[" + startTime + "] url:" + url);
		LogHelper.d(TAG, "HttpPost[" + startTime + "] post:" + localPost);
		LogHelper.i(TAG, "HttpPost[" + startTime + "] referer:" + referer);
		LogHelper.d(TAG, "HttpPost[" + startTime + "] cookie:" + "channelid=" + getChId() + "&clientid="+clientId+"&lpsust=***" + ";virtualDeviceId=" + getVdId());
	}
      
    /**
     * Uploads the file at filePath as the request body, using the same headers and error codes as
     * executeHttpPost but never gzip. A missing or unreadable file fails inside execute with an
     * IOException and gives -1. A non-200 response does not read the body.
     */
    public static HttpReturn executeHttpSend(Context context, String clientId, String lpsust, String urlString, String filePath, String referer){
    	
    	final HttpReturn ret = new HttpReturn();

        long startTime = SystemClock.elapsedRealtime();

        int timeOut = getPostTimeout();

        URI url; 
		try {
			url = new URI(urlString);
		} catch(Exception e) {
    		ret.code = HttpStatus.SC_BAD_REQUEST; //请求异常
    		ret.err = e.getMessage();
    		return ret;
    	}
        
        AbstractHttpClient httpClient = null;
        try{
            httpClient = createHttpClient(timeOut);
            HttpPost httpsend = new HttpPost(url);
            httpsend.setHeader("Accept-Encoding", "gzip");
            httpsend.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpsend.setHeader("ct", String.valueOf(startTime));
            httpsend.setHeader("nt", ConnectManager.getNetType());
            httpsend.setHeader("Referer", referer);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null){
                httpsend.setHeader("no",  TextUtils.isEmpty(tm.getNetworkOperator()) ? "" : tm.getNetworkOperator());
            }
            httpsend.setHeader("Cookie", "pn=" + getPackageName(context) + ";lpsust=" + lpsust + ";clientid=" + clientId + ";channelid=" + getChId() + ";seqno=" + startTime + ";virtualDeviceId=" + getVdId());

            LogHelper.i(TAG, "HttpSend[" + startTime + "] url:" + url);
            LogHelper.d(TAG, "HttpSend[" + startTime + "] file:" + filePath);
            LogHelper.i(TAG, "HttpSend[" + startTime + "] referer:" + referer);
            LogHelper.d(TAG, "HttpSend[" + startTime + "] cookie:" + "channelid=" + getChId() + "&clientid="+clientId+"&lpsust=***" + ";virtualDeviceId=" + getVdId());
            File file = new File(filePath);
            // FileEntity streams the file when the request is sent, so the file is not loaded into
            // memory here.
            FileEntity reqEntity= new FileEntity(file, "binary/octet-stream");
            httpsend.setEntity(reqEntity);
            reqEntity.setContentType("binary/octet-stream");
            HttpResponse response = httpClient.execute(httpsend, httpContext);
            ret.code = response.getStatusLine().getStatusCode();
            ret.err = response.getStatusLine().getReasonPhrase();
            if(ret.code == HttpStatus.SC_OK){
                processRetInHttpResponse(urlString, ret, response);
            }else {
                LogHelper.e(TAG, "NetworkHttpRequest executeHttpSend 2 fail, code:"+ret.code);
                Header[] headers=response.getAllHeaders();
                for (Header h:headers){
                    LogHelper.e(TAG, h.getName() + " = " + h.getValue());
                }
            }

        } catch(UnknownHostException e) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpSend 2 UnknownHostException urlString :"+urlString, e);
            ret.code=803; //DNS解析失败
            ret.err=e.getMessage();
        } catch (IOException ioe) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpSend 2 IOException urlString :"+urlString, ioe);
            ret.code=-1;
            ret.err=ioe.getMessage();
        } catch (Exception e) {
            LogHelper.e(TAG, "NetworkHttpRequest executeHttpSend 2 error urlString :"+urlString, e);
            ret.code=-2;
            ret.err=e.getMessage();
        }finally {
            closeHttpClient(httpClient);
        }
        long endTime = SystemClock.elapsedRealtime();
        LogHelper.i(TAG, "HttpSend URL:"+url+", bytes:"+ (ret.bytes!=null?ret.bytes.length:0) + ", cost:" + (endTime - startTime));
        return ret;
    }
      
    static long fast2GToastTime;
    

    private static String getChId() {
		return "";
	}
    
    private static String getVdId() {
		return "";
	}
}
