/*
 * Supplies Simplified Chinese text for buttons, device search and contact transfer status, QR code
 * steps and error messages, each under a short key. The constructor fills a table once and every
 * lookup afterwards only reads it, so the set of keys is fixed when the object is built.
 */
package util;

import java.util.Hashtable;

public class Resources_zh_CN extends ResourceBundle{
    /**
     * Raw Hashtable mapping each key to its String text; only the constructor writes to it.
     */
    private Hashtable resources = new Hashtable();
    
    public Resources_zh_CN() {
        resources.put("cancel","取消");
        resources.put("exit","退出");
        resources.put("start","开始");
        resources.put("next","下一步");
        resources.put("rescan","重新扫描");
        resources.put("ok","确定");
        resources.put("app_bt","迁移");
        resources.put("app_qr","QR 码");
        resources.put("bt_start","在您新手机上的下一步骤屏幕上，选择迁移并点按下一步。 "+
                                 "\u00a0当提示将您的新手机设置为可见时，选择允许。 "+
                                 "\u00a0在此手机上，选择开始" );
        resources.put("qr_start","在您新手机上的下一步骤屏幕上，选择QR 码并点按下一步。 "+
                                 "\u00a0在此手机上，选择开始并按照说明操作以查看 QR 码。");
        resources.put("unsupp_app","无法从此手机传输联系人。");
        resources.put("error","错误！");

        resources.put("err_qr","加载图片失败！");
        resources.put("qr_read","正在读取联系人...");
        resources.put("err_export","无法导出联系人");
        resources.put("no_dev","未找到任何设备。  正在重新扫描设备...");
        resources.put("err_rescan","错误！ 正在重新扫描设备...");
        resources.put("err_retry","未发送联系人，请重试。");
        resources.put("err_send","无法发送联系人。");
        resources.put("rescan_msg", "选择重新扫描选项以重新扫描设备。");
        resources.put("transfer_stat","正在传输联系人...");
        resources.put("success","成功！");
        resources.put("success_msg","已成功发送联系人。");
        resources.put("search_msg","正在搜索设备...");
        resources.put("err_serv_search","服务搜索失败");
        resources.put("connect_msg", "正在连接至设备...");
    }
    /**
     * Answers straight from the table, so a key not added above, or one in different case such as
     * "OK", gives null.
     */
    @Override
    public Object handleGetObject(String string) {
      return resources.get(string);
    }
    
}
