/*
 * Supplies Traditional Chinese text for the same keys as the Simplified Chinese class, covering
 * buttons, device search and contact transfer status, QR code steps and error messages. The
 * constructor fills a table once and each lookup afterwards only reads it, so the key set is fixed
 * once the object exists.
 */
package util;

import java.util.Hashtable;

public class Resources_zh_TW extends ResourceBundle{
    /**
     * Raw Hashtable holding key to String text; nothing but the constructor adds entries.
     */
    private Hashtable resources = new Hashtable();
    
    public Resources_zh_TW() {
        resources.put("cancel","取消");
        resources.put("exit","結束");
        resources.put("start","開始");
        resources.put("next","下一步");
        resources.put("rescan","重新掃描");
        resources.put("ok","確定");
        resources.put("app_bt","移轉");
        resources.put("app_qr","QR 代碼");
        resources.put("bt_start","在您新手機的 [後續步驟] 畫面上，選擇 "+
                                 "[移轉]，然後輕觸 [下一步]。 "+
                                 "\u00a0系統提示您將新手機設為可供偵測時，"+
                                 "選擇 [允許]。 \u00a0在此手機上，選擇 [開始]" );
        resources.put("qr_start","在您新手機的 [後續步驟] 畫面上，選擇 [QR 代碼]，"+
                                  "然後輕觸 [下一步]。 \u00a0在此手機上，"+
                                  "選擇 [開始] 並遵循指示，即可看見 QR 代碼。");
        resources.put("unsupp_app","無法從此手機傳輸聯絡人。");
        resources.put("error","錯誤！");

        resources.put("err_qr","無法載入圖片！");
        resources.put("qr_read","正在讀取聯絡人...");
        resources.put("err_export","無法匯出聯絡人");
        resources.put("no_dev","找不到裝置。  正在重新掃描裝置...");
        resources.put("err_rescan","錯誤！ 正在重新掃描裝置...");
        resources.put("err_retry","聯絡人未傳送。請重試。");
        resources.put("err_send","無法傳送聯絡人。");
        resources.put("rescan_msg", "選擇 [重新掃描] 選項以重新掃描裝置。");
        resources.put("transfer_stat","正在傳輸聯絡人...");
        resources.put("success","成功！");
        resources.put("success_msg","聯絡人傳送成功。");
        resources.put("search_msg","正在搜尋裝置...");
        resources.put("err_serv_search","服務搜尋失敗");
        resources.put("connect_msg", "正在連線至裝置...");
    }
    /**
     * Plain table lookup: unknown keys give null, and a null key makes Hashtable.get throw
     * NullPointerException.
     */
    @Override
    public Object handleGetObject(String string) {
      return resources.get(string);
    }
    
}
