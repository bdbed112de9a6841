package com.lenovo.lsf.lds;

import android.content.Context;

/**
 * 提供外部调用的接口 -- 获取PS的服务地址
 */
public class PsServerInfo {

    /**
     * 获取PS服务的URL
     * 
     * @param sid - 服务名ID
     * @return URL
     */
    public static String queryServerUrl(Context context, String sid) {
        return ServerAddressManager.getServerAddress(context, sid);
    }
}
