/*
 * Holds the sid, time-to-live and address list of a service, filled either by parsing the XML
 * reply of the address query or by restoring from SharedPreferences, and written back by save.
 * parse reads only children of a Services element, matching names case-insensitively. Each Address
 * element adds to the list, while TTL and SID keep the last value seen. parse returns null when no
 * address was read, and restore returns null when the file holds no address key.
 */
package com.lenovo.lsf.lds;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lsf.common.TimeToLive;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 对服务地址对持久化保存/读取
 */
class ServerAddress {

    // XML元素定义
    private static final String KEY_SERVICES = "Services";
    private static final String KEY_ADDRESS = "Address";
    private static final String KEY_TTL = "TTL";
    private static final String KEY_SID = "SID";
    /**
     * Joins addresses in storage. save puts it after every address, and String.split in restore
     * drops the trailing empty piece, so "a%%b%%" reads back as a and b.
     */
    private static final String SEPERATOR = "%%";

    private String sid = null;
    private TimeToLive ttl = null;
    private List<String> addresses = new ArrayList<String>();

    private ServerAddress() {
    }

    public void setTtl(TimeToLive ttl) {
        this.ttl = ttl;
    }

    public void addAddress(String address) {
        addresses.add(address);
    }

    public List<String> getAddresses() {
        // Returns the field itself, so callers' changes to the list are what save writes.
        return addresses;
    }

    /**
     * Appends to the existing list rather than replacing it.
     */
    public void setAddresses(String[] address) {
        for (String add : address) {
            this.addresses.add(add);
        }
    }

    public String[] getAddress() {
        return addresses.toArray(new String[addresses.size()]);
    }

    public boolean isExpired() {
        // Without a TTL the entry never counts as expired.
        return ttl != null ? ttl.isExpired() : false;
    }

    /**
     * 解析xml格式
     */
    public static ServerAddress parse(String xml) {
        ServerAddress serverAddress = new ServerAddress();
        Reader reader = new StringReader(xml);
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xp = factory.newPullParser();
            xp.setInput(reader);
            int token;
            token = xp.getEventType();
            while (token != XmlPullParser.END_DOCUMENT) {
                if (token == XmlPullParser.START_TAG &&
                        xp.getName().equalsIgnoreCase(KEY_SERVICES)) {
                    // Entered on the Services start tag, so the first test fails and the loop
                    // advances until the matching end tag. nextText consumes each child's text and
                    // its end tag.
                    while (!(token == XmlPullParser.END_TAG &&
                            xp.getName().equalsIgnoreCase(KEY_SERVICES))) {
                        token = xp.next();
                        if (token == XmlPullParser.START_TAG) {
                            if (xp.getName().equalsIgnoreCase(KEY_TTL)) {
                                // A non-numeric TTL text throws NumberFormatException, which is
                                // not caught here.
                                serverAddress.setTtl(new TimeToLive(Integer.parseInt(xp.nextText())));
                            } else if (xp.getName().equalsIgnoreCase(KEY_ADDRESS)) {
                                serverAddress.addAddress(xp.nextText());
                            } else if (xp.getName().equalsIgnoreCase(KEY_SID)) {
                                serverAddress.setSid(xp.nextText());
                            }
                        }
                    }
                }
                token = xp.next();
            }
        } catch (XmlPullParserException xe) {
            // Parse errors are only printed; whatever was read before the error is kept.
            xe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        if (serverAddress.getAddresses().isEmpty()) {
            serverAddress = null;
        }
        return serverAddress;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public TimeToLive getTTL() {
        return ttl;
    }

    /**
     * 保存全局内容
     * 1）sid : 服务名称	
     * 2）Address ：地址内容，若存在多个地址，则地址之间使用 SEPERATOR 字符串来进行分割
     * 3）ttl 存活时间，存活时间来源于TimeToLive对象的保存
     * 
     * @param context - 上下文
     * @param fileName - 当前appId对应的存储文件名
     */
    public void save(Context context, String fileName) {
        // Mode 0 keeps the preferences file private to the app.
        SharedPreferences sMy = context.getSharedPreferences(fileName, 0);
        SharedPreferences.Editor mEditor = sMy.edit();
        // Clearing first removes keys from an earlier save, such as an old TTL when the current
        // one is null.
        mEditor.clear();

        mEditor.putString(KEY_SID, sid);
        StringBuilder sb = new StringBuilder();
        for (String addr : addresses) {
            sb.append(addr).append(SEPERATOR);
        }

        mEditor.putString(KEY_ADDRESS, sb.toString());
        if (null != ttl) {
            ttl.save(mEditor);
        }
        mEditor.commit();
    }

    /**
     * 从本地存储获取 appId 对应的 ServerAddress 对象 如果该 appId 对应的
     * 存储中没有地址信息，则返回 null
     * 
     * @param context - 上下文
     * @param fileName - 标识文件名：当前为当前应用对应的包名, 用于区分不同的应用之间存储数据
     * @return ServerAddress
     */
    public static ServerAddress restore(Context context, String fileName) {
        ServerAddress serverAddr = null;
        SharedPreferences sMy = context.getSharedPreferences(fileName, 0);
        // Presence of the Address key decides whether anything was stored. An empty stored string
        // still yields one empty address, since "".split returns one element.
        if (null != sMy.getString(KEY_ADDRESS, null)) {
            serverAddr = new ServerAddress();
            // 地址信息
            String[] addresses = sMy.getString(KEY_ADDRESS, "").split(SEPERATOR);
            serverAddr.setAddresses(addresses);
            // sid
            serverAddr.setSid(sMy.getString(KEY_SID, ""));
            // TTL
            serverAddr.setTtl(TimeToLive.restore(sMy));
        }
        return serverAddr;
    }
}
