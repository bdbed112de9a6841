/*
 * Builds one GET query for service addresses and turns the reply into a ServerAddress, by
 * overriding the request and response hooks of AbstractHttpRequest. getRequest adds the sid,
 * device fields encoded with LDSCodecV1, the SIM country, the OS locale and an optional app locale
 * to ldsDefault plus the path. handleSuccess parses the body into serverAddr, which callers read
 * with getServerAddress. handleError logs or throws depending on the status code. setLdsDefault
 * only takes effect if called before getRequest.
 */
package com.lenovo.lsf.lds;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lenovo.lsf.common.Device;
import com.lenovo.lsf.http.AbstractHttpRequest;
import com.lenovo.lsf.http.RequestFailedException;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * 用于查询服务地址的http请求
 * 模板Method模式: 负责具体实现http请求的构造以及解析相应信息.
 * 本对象是一次性对象示例，仅用于一次性拉取服务地址
 */
public class QueryAddressRequest extends AbstractHttpRequest {
    private static final String TAG = "QueryAddressRequest";
    private static final String URL_LDS_PATH_21 = "addr/2.1/query?";

    /**
     * Base URL; it must end with "/" because the path is appended without a separator, and a null
     * value is written as "null".
     */
    private String ldsDefault = "http://lds.lenovomm.com/";
    private Context context = null;
    private ServerAddress serverAddr = null;
    private long serverDate = 0;
    private String sid = null;
    private String mLocStr = null;

    public QueryAddressRequest(HttpClient client, Context context, String sid, String locStr) {
        super(client);
        this.context = context;
        this.sid = sid;
        mLocStr = locStr;
    }

    public ServerAddress getServerAddress() {
        return serverAddr;
    }

    public void setServerAddress(ServerAddress serverAddress) {
        serverAddr = serverAddress;
    }

    /**
     * 模版方法实现：
     * 构造URL路径
     */
    @Override
    public HttpUriRequest getRequest() {
        final String METHOD_NAME = TAG + ".getRequest";
        StringBuilder sb = new StringBuilder(String.valueOf(ldsDefault));
        sb.append(URL_LDS_PATH_21);
        sb.append("sid=").append(sid);

        // The device block is added only if all four lookups and encodings succeed. Any exception
        // drops all four fields, is logged, and the URL is still built.
        try {
            String deviceidType = Device.getDeviceidType(context);
            String deviceid = Device.getDeviceId(context);
            String model = Device.getModel(context);
            String manufacturer = Device.getManufacture(context);

            StringBuilder urlCommon = new StringBuilder();
            urlCommon.append("&")
                    .append("didt").append("=").append(LDSCodecV1.encode(deviceidType))
                    .append("&").append("did").append("=").append(LDSCodecV1.encode(deviceid))
                    .append("&").append("dm").append("=").append(LDSCodecV1.encode(model))
                    .append("&").append("dv").append("=").append(LDSCodecV1.encode(manufacturer));
            sb.append(urlCommon);
        } catch (Exception e) {
            Log.e(METHOD_NAME, e.toString());
        }

        // 获取国家信息
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simcountry = tm.getSimCountryIso();
        if (simcountry != null && simcountry.length() > 0) {
            sb.append("&simcountry=").append(simcountry.toUpperCase());
        }

        // 获取操作系统locale
        Locale loc = Locale.getDefault();
        // Appended in Locale.toString form, such as en_US, without encoding.
        sb.append("&oslocale=").append(loc);

        // 获取应用程序的当前locale
        if ( mLocStr != null && mLocStr.length() > 0) {
            sb.append("&locale=").append(mLocStr);
        }

        Log.d(METHOD_NAME, "url=" + sb.toString());
        return generateGetRequest(sb.toString());
    }

    public String getLdsDefault() {
        return ldsDefault;
    }

    public void setLdsDefault(String ldsDefault) {
        this.ldsDefault = ldsDefault;
    }

    /**
     * 解析服务器返回内容：
     * 可能是成功的信息，也可能是错误通知信息
     */
    @Override
    protected void handleSuccess(HttpResponse response) throws RequestFailedException {
        try {
            // parse yields null when the body has no Address element, so serverAddr can be null
            // even after a successful response.
            serverAddr = ServerAddress.parse(EntityUtils.toString(response.getEntity()));
            return;
        } catch (ParseException pe) {
            throw new RequestFailedException("ParseException", pe);
        } catch (IOException io) {
            throw new RequestFailedException("IOException", io);
        }
    }

    public long getServerDate() {
        return serverDate;
    }

    /**
     * 解析服务器返回错误信息
     */
    @Override
    protected void handleError(HttpResponse response) throws RequestFailedException {
        int statusCode = response.getStatusLine().getStatusCode();
        // Bitwise test, true when bits 256, 128 and 16 are all set. 400, 404 and 500
        // (256+128+64+32+16+4) are only logged, leaving serverAddr as it was, while 302 masks to
        // 256 and throws.
        if ((statusCode & 400) == 400) {
            Log.e(TAG, "Bad request. Response=" + response);
        } else {
            throw new RequestFailedException("Unknow Exception:" + response.getStatusLine().toString());
        }
    }

}
