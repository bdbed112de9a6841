/*
 * Supplies Tagalog (Philippines) text for the buttons, instructions, status lines and errors of a
 * contact-transfer flow, keyed by short identifiers. The constructor fills one table with every
 * pair, and handleGetObject only reads that table afterwards.
 */
package util;

import java.util.Hashtable;

public class Resources_tl_PH extends ResourceBundle
{
  /**
   * Written only in the constructor, so later lookups see a fixed set of entries.
   */
  private Hashtable resources = new Hashtable();

  /**
   * Registers the same 26 keys as the Turkish and Vietnamese classes, so any of these keys
   * resolves in each of the three locales.
   */
  public Resources_tl_PH() {
    resources.put("cancel",           "Kanselahin");
    resources.put("exit",             "Lumabas");
    resources.put("start",            "Magsimula");
    resources.put("next",             "Susunod");
    resources.put("rescan",           "Irescan");
    resources.put("ok",               "OK");
    resources.put("app_bt",           "Paglilipat");
    resources.put("app_qr",           "QR code");
    resources.put("bt_start",         "Sa iyong bagong telepono, sa Susunod na mga Hakbang na screen, piliin ang Paglilipat at pindutin ang Susunod. \u00a0Kapag na-prompt na gawing nakikita ang bagong telepono, piliin ang Payagan \u00a0Sa teleponong ito, piliin ang Simulan");
    resources.put("qr_start",         "Sa iyong bagong telepono, sa Susunod na mga Hakbang na screen, piliin ang QR code at pindutin ang Susunod. \u00a0Sa teleponong ito, piliin ang Simulan at sundin ang mg tagubilin upang makita ang QR code.");
    resources.put("unsupp_app",       "Hindi mailipat ang mga contact mula sa phone na ito.");
    resources.put("error",            "Error!!!");
    resources.put("err_qr",           "Nabigong mai-load ang larawan!");
    resources.put("qr_read",          "Binabasa ang mga contact...");
    resources.put("err_export",       "Hindi ma-export ang mga contact");
    resources.put("no_dev",           "Walang nakitang mga device.  Nagre-rescan para sa mga device...");
    resources.put("err_rescan",       "Error!!! Nagre-rescan para sa mga device...");
    resources.put("err_retry",        "Hindi pa naipapadala ang mga contact, mangyaring subukan ulit.");
    resources.put("err_send",         "Hindi naipadala ang mga contact.");
    resources.put("rescan_msg",       "Piliin ang opsyon ng rescan upang mai-scan ulit ang mga device.");
    resources.put("transfer_stat",     "Inililipat ang mga contact...");
    resources.put("success",          "Matagumpay!!!");
    resources.put("success_msg",      "Matagumpay na naipadala ang mga contact.");
    resources.put("search_msg",       "Naghahanap ng mga device...");
    resources.put("err_serv_search",  "Nabigo ang mga serbisyo ng paghahanap");
    resources.put("connect_msg",      "Kumokonekta sa device...");
  }

  /**
   * Returns the stored text for an exact, case-sensitive key, or null when the key was never put;
   * a null key makes Hashtable.get throw NullPointerException.
   */
  public Object handleGetObject(String key) {
    return resources.get(key);
  }
}
