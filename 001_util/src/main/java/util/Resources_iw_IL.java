/*
 * Holds the Hebrew texts for the contact-transfer screens under the same 26 keys as the other
 * language tables. The constructor puts every text into a Hashtable, and handleGetObject hands
 * back the text for a key, or null when the key is missing.
 */
package util;

import java.util.Hashtable;

public class Resources_iw_IL extends ResourceBundle {
  /**
   * Table filled once in the constructor and only read afterwards.
   */
  private Hashtable resources = new Hashtable();

  /**
   * The instruction blurbs are each one String, joined with +, in which each later sentence starts
   * with a no-break space.
   */
  public Resources_iw_IL() {  
    //BUTTONS
    resources.put("cancel", "בטל");
    resources.put("exit", "צא");
    resources.put("start", "התחל");
    resources.put("next", "הבא");
    resources.put("rescan", "סרוק שוב");
    resources.put("ok", "אישור");
    
    //apps available in confirmation list
    resources.put("app_bt", "Migrate");
    // Latin-script "QR" sits inside the Hebrew text.
    resources.put("app_qr", "קוד QR");
    
    //INSTRUCTION
    //blurb with instructions for Bluetooth migration option 
    resources.put("bt_start", "בטלפון החדש, במסך 'השלבים הבאים', בחר באפשרות Migrate ולאחר מכן גע בלחצן 'הבא'. "+
    "\u00a0כאשר תתבקש להפוך את הטלפון החדש לגלוי, בחר ב'אפשר'. "+
    "\u00a0בטלפון זה, בחר באפשרות 'התחל");  
    
    //blurb with instructions for QR code migration option
    resources.put("qr_start", "בטלפון החדש, במסך 'השלבים הבאים', בחר באפשרות 'קוד QR' ולאחר מכן גע בלחצן 'הבא'. "+ 
    "\u00a0בטלפון זה, בחר באפשרות 'התחל' ופעל בהתאם להוראות כדי להציג את קוד QR.");
    
    //messages displayed to user
    resources.put("unsupp_app", "לא ניתן להעביר אנשי קשר מטלפון זה.");
    
    resources.put("error", "שגיאה!!!");  
    resources.put("err_qr", "טעינת התמונה נכשלה!");
    resources.put("qr_read", "קורא אנשי קשר..."); 
    resources.put("err_export", "לא ניתן לייצא אנשי קשר"); 
    resources.put("no_dev", "לא נמצאו התקנים.  סורק מחדש לאיתור התקנים..."); 
    resources.put("err_rescan", "שגיאה!!! סורק שוב התקנים..."); 
    resources.put("err_retry", "אנשי קשר לא נשלחו, נסה שוב."); 
    resources.put("err_send", "לא ניתן לשלוח אנשי קשר."); 
    resources.put("rescan_msg", "בחר באפשרות 'סרוק שוב' כדי לסרוק שוב התקנים."); 
    
    resources.put("transfer_stat", "מעביר אנשי קשר..."); 
    
    resources.put("success", "הצלחה!!!"); 
    resources.put("success_msg", "אנשי קשר נשלחו בהצלחה."); 

    resources.put("search_msg", "מחפש התקנים..."); 
    resources.put("err_serv_search", "חיפוש שירותים נכשל");
    resources.put("connect_msg", "מתחבר להתקן"); 
  }

  /**
   * Returns the stored text, or null for a key the constructor never put; a null key throws
   * NullPointerException.
   */
  public Object handleGetObject(String key) {
    return resources.get(key);
  }
}
