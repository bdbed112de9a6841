/*
 * Builds, sends and classifies HTTP requests over an Apache HttpClient handed in by subclasses,
 * which supply the request and handle the response. The public execute call gets a request from
 * the subclass through getRequest and can add a Keep-Alive header. It runs the request on the
 * shared client and sends a 200 response to handleSuccess and any other status to handleError.
 * Transport failures come back as RequestFailedException, and static helpers build urlencoded POST
 * and plain GET requests, split a query string into a map and URL-encode values as UTF-8.
 */
package com.lenovo.lsf.http;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public abstract class AbstractHttpRequest {
	private static final String TAG = "AbstractHttpRequest";
    /**
     * Client shared by every request this instance runs; it is set once by the constructor and
     * must be non-null by the time execute is called.
     */
    private HttpClient httpClient = null;
    private static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded";
    
	protected AbstractHttpRequest(HttpClient httpClient){
		this.httpClient = httpClient;
	}
	
	/**
	 * 方法描述: generatePostRequest
	 * 使用urlencoded模式向web server发送在网络请求。
	 * @param url - 
	 * @param postData -
	 * @return HttpPost （使用apache/http）
	 */
	@SuppressWarnings("unused")
    protected static HttpPost generatePostRequest(String url, String postData){
		HttpPost httppost = new HttpPost(url);
        // The header declares form encoding, so postData should already be in key=value&key=value
        // form, with each value passed through encode.
        httppost.addHeader("Content-Type", CONTENT_TYPE_URLENCODED);
	    // If the body cannot be encoded, the exception is only printed and the POST is still
	    // returned, with no entity.
	    try{
	    	StringEntity entity = new StringEntity(postData);
	    	httppost.setEntity(entity);
	    }catch(UnsupportedEncodingException e){
	    	e.printStackTrace();
	    }
	    return httppost;
	}
	
	/**
	 * 方法描述: generateGetRequest
	 * 
	 * @param url -
	 * @return HttpGet （使用apache/http）
	 */
	protected static HttpGet generateGetRequest(String url){
	    HttpGet httpget = new HttpGet(url);
	    return httpget;
	}
	
	/**
	 * 方法描述: parseParams
	 * 解析网络获取数据中的key value
	 * @param query -
	 * @return Map<String, String> 
	 */
	protected static Map<String, String> parseParams(String query) {
	    // A null query throws NullPointerException here; an empty query yields one empty piece and
	    // so an empty map.
	    String[] params = query.split("&");
	    Map<String, String> map = new HashMap<String,String>();
	    for (String param : params)
	    {
	        String[] array = param.split("=");
	        // Only pieces that split into exactly two parts are kept: for "a=1&b&c=2=3&d=" the
	        // result is {a=1}, since "b" and "d=" split into one part and "c=2=3" into three. A
	        // repeated key keeps its last value.
	        if (array.length == 2) {
	            map.put(array[0], array[1]);
	        }
	    }
	    return map;
	}
	
	 /**
     * 发送HTTP请求
     * 方法描述: execute
     * 
     * @param isKeepAlive -是否具有keep-alive属性
     * @return boolean: true 请求成功，否则，请求失败
     * @throws RequestFailedException
     */
    public final boolean execute(boolean isKeepAlive)
            throws RequestFailedException {
        // getRequest is called once per execute, so a subclass may build a fresh request each
        // time; a null request makes execute return false without touching the client.
        return executeRequest(isKeepAlive, getRequest());
    }
    
    
    /**
     * 方法描述: toHttpRequest
     * 将https 的URL转换为http请求
     * @param request -
     * @return HttpUriRequest
     */
    private final HttpUriRequest toHttpRequest(HttpUriRequest request) {
        HttpUriRequest httpRequest = null;
        String method = request.getMethod();

        URI uri;
        try {
            uri = new URI(request.getURI().toString().replace("https", "http"));
        }
        catch (URISyntaxException e) {
            Log.e(TAG, "Failed to transform https request to http:" + e.getMessage());
            return null;
        }
        
        if ("POST".equalsIgnoreCase(method)) {
            if (request instanceof HttpPost) {
                HttpPost httpPost = (HttpPost) request;
                httpPost.setURI(uri);
                httpRequest = httpPost;
            }
        }
        else if ("GET".equalsIgnoreCase(method)) {
            if (request instanceof HttpGet) {
                HttpGet httpGet = (HttpGet) request;
                httpGet.setURI(uri);
                httpRequest = httpGet;
            }
        }
        else {
            Log.e(TAG, "Not support request method:" + method + "when transforming https request to http!");
        }
        return httpRequest;
    }
    
    /**
     * 方法描述: 执行请求
     * 
     * @param isKeepAlive -是否具有keep-alive属性
     * @param request - HttpUriRequest对象
     * @return boolean:true 请求成功，否则，请求失败
     * @throws RequestFailedException
     */
    private final boolean executeRequest(boolean isKeepAlive, HttpUriRequest request)
            throws RequestFailedException {
        boolean result = false;
        assert (httpClient != null);
        if (request != null) {
            try {
                // Asks the server to hold the connection for up to 20 seconds and 20 requests; the
                // header is added to the request object itself, so running the same request again
                // adds it again.
                if (isKeepAlive) {
                    request.addHeader("Keep-Alive",
                            "timeout=20, max=20");
                }
                Log.d(TAG, "Execute request:" + request.getURI().toString());
                HttpResponse response = httpClient.execute(request);

                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // goes to handleError, and the method returns false unless handleError throws.
                if (response.getStatusLine().getStatusCode() == 200) {
                    handleSuccess(response);
                    result = true;
                }
                else {
                    handleError(response);
                }

            }
            catch (ClientProtocolException e) {
                // Protocol errors are wrapped with the request's ASCII URI, so callers only need
                // to catch RequestFailedException.
                throw new RequestFailedException("ClientProtocolException while excuting request:"
                        + request.getURI().toASCIIString(), e);
            }
            catch (IOException e) {
                // 捕获IOException后，抛出RequestFailedException
                if (!"https".equalsIgnoreCase(request.getURI().getScheme())) {
                    // 非https发起的请求，直接抛出异常
                    throw new RequestFailedException("IOException while excuting request:"
                            + request.getURI().toASCIIString(), e);
                }
                else {
                    // For https requests the failure is also logged as a warning, but both schemes
                    // end with the same RequestFailedException.
                    Log.w(TAG, "IOException (" + e.getMessage() + ") to execute request:" + request.getURI().toString(), e);
                    throw new RequestFailedException("IOException while excuting request:"
                            + request.getURI().toASCIIString(), e);
                }
            }
        }
        return result;
    }
	
	public static String encode(String str){
		// Starts empty so a failed encoding returns "" rather than null; for example "a b&c"
		// encodes to "a+b%26c".
		String s = "";
		try {
			s = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "encode error : " + e);
		}
		return s;
	}

    protected abstract HttpUriRequest getRequest();
    
	/**
	 * Called for every non-200 response; throwing RequestFailedException here propagates out of
	 * execute instead of a false result.
	 */
	protected abstract void handleError(HttpResponse response) throws RequestFailedException;
	
	/**
	 * Called only for status 200, before execute returns true; an exception thrown here means
	 * execute does not return true.
	 */
	protected abstract void handleSuccess(HttpResponse response) throws RequestFailedException;

}
