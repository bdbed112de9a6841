/*
 * Supplies Turkish (Türkiye) text for the same contact-transfer screens, mapping each message key
 * to its translated string. A table is filled once in the constructor and then only queried
 * through handleGetObject, so callers must construct the bundle before any lookup returns text.
 */
package util;

import java.util.Hashtable;

/**
 * Holds the same key set as the Tagalog and Vietnamese bundles; only the values differ.
 */
public class Resources_tr_TR extends ResourceBundle
{
  /**
   * Key-to-text map, written during construction and read-only afterwards, so no entry changes
   * between lookups.
   */
  private Hashtable resources = new Hashtable();

  /**
   * Each put uses a fixed key name; a misspelled key here would leave that message unreachable
   * under its expected name.
   */
  public Resources_tr_TR() {
    resources.put("cancel",                         "İptal");
    resources.put("exit",                           "Çık");
    resources.put("start",                          "Başlat");
    resources.put("next",                           "Sonraki");
    resources.put("rescan",                         "Yeniden tara");
    resources.put("ok",                             "Tamam");
    resources.put("app_bt",                         "Geçiş");
    resources.put("app_qr",                         "QR kodu");
    resources.put("bt_start",                       "Yeni telefonunuzda, Sonraki Adımlar ekranında Geçişi seçin ve İleriye dokunun. \u00a0Yeni telefonunuzu görünür yapmanız istendiğinde İzin Veri seçin. \u00a0Bu telefonda Başlatı seçin.");
    resources.put("qr_start",                       "Yeni telefonunuzda, Sonraki Adımlar ekranında QR kodunu seçin ve İleriye dokunun. \u00a0Bu telefonda Başlatı seçin ve QR kodunu görmek için talimatları izleyin.");
    resources.put("unsupp_app",                     "Kişiler bu telefondan aktarılamıyor.");
    resources.put("error",                          "Hata!");
    resources.put("err_qr",                         "Görüntü yükleme başarısız!");
    resources.put("qr_read",                        "Kişiler okunuyor...");
    resources.put("err_export",                     "Kişiler dışa aktarılamıyor");
    resources.put("no_dev",                         "Hiçbir cihaz bulunamadı.  Cihazlar yeniden taranıyor...");
    resources.put("err_rescan",                     "Hata! Cihazlar yeniden taranıyor...");
    resources.put("err_retry",                      "Kişiler gönderilmedi, lütfen tekrar deneyin.");
    resources.put("err_send",                       "Kişiler gönderilemedi.");
    resources.put("rescan_msg",                     "Cihazları yeniden taramak için Yeniden tara seçeneğini belirleyin.");
    resources.put("transfer_stat",                  "Kişiler aktarılıyor...");
    resources.put("success",                        "Başarılı!");
    resources.put("success_msg",                    "Kişiler başarıyla gönderildi.");
    resources.put("search_msg",                     "Cihazlar aranıyor...");
    resources.put("err_serv_search",                "Hizmet arama başarısız");
    resources.put("connect_msg",                    "Cihaza bağlanılıyor...");
  }

  /**
   * Plain table lookup: a known key such as "ok" yields "Tamam", and an unknown key yields null
   * rather than a default string.
   */
  public Object handleGetObject(String key)
  {
    return resources.get(key);
  }
}
