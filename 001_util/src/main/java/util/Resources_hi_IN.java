/*
 * Supplies the Hindi texts for the same contact-transfer screens, using the same 26 keys as the
 * French, Indonesian, Italian and Hebrew tables. The constructor stores every text once in a
 * Hashtable, and handleGetObject reads them back by key. A lookup of a key that is not among those
 * 26 returns null, not a fallback text.
 */
package util;

import java.util.Hashtable;

public class Resources_hi_IN extends ResourceBundle {
  /**
   * Filled only by the constructor; later code reads from it through handleGetObject and never
   * writes to it.
   */
  private Hashtable resources = new Hashtable();

  /**
   * The instruction texts for "bt_start" and "qr_start" are built by joining sentences into one
   * String with +. Each later sentence starts with a no-break space, so the table holds a single
   * message per key.
   */
  public Resources_hi_IN() {  
    //BUTTONS
    resources.put("cancel", "रद्द करें");
    resources.put("exit", "बाहर निकलें");
    resources.put("start", "शुरू करें");
    resources.put("next", "अगला");
    resources.put("rescan", "पुनः स्कैन करें");
    resources.put("ok", "ठीक");
    
    //apps available in confirmation list
    resources.put("app_bt", "माइग्रेटें");
    // "QR" stays in Latin script inside the Hindi text, matching the other tables.
    resources.put("app_qr", "QR कोड");
    
    //INSTRUCTION
    //blurb with instructions for Bluetooth migration option 
    resources.put("bt_start", "अपने नए फ़ोन पर अगले चरण स्क्रीन पर माइग्रेट चुनें और फिर अगला स्पर्श करें. "+ 
    "\u00a0आपका नया फ़ोन दृश्यमान बनाने का संकेत दिए जाने पर अनुमति दें चुनें. "+
    "\u00a0इस फ़ोन पर, शुरू करें चुनें.");  
    
    //blurb with instructions for QR code migration option
    resources.put("qr_start", "अपने नए फ़ोन पर, अगले चरण स्क्रीन पर QR कोड चुनें और फिर अगला स्पर्श करें. "+ 
    "\u00a0इस फ़ोन पर, शुरू करें चुनें और QR कोड देखने के लिए निर्देशों का पालन करें.");
    
    //messages displayed to user
    resources.put("unsupp_app", "इस फ़ोन से संपर्क स्थानांतरित नहीं कर सकते.");
    
    resources.put("error", "त्रुटि!");  
    resources.put("err_qr", "छवि लोड करने में विफल!");
    resources.put("qr_read", "संपर्क पढ़े जा रहे हैं..."); 
    resources.put("err_export", "संपर्क निर्यात नहीं कर सकते"); 
    resources.put("no_dev", "कोई उपकरण नहीं मिला.  उपकरण खोजने के लिए पुनः स्कैन करना..."); 
    resources.put("err_rescan", "त्रुटि!!! उपकरण खोजने के लिए पुनः स्कैन करना..."); 
    resources.put("err_retry", "संपर्क नहीं भेजे गए, कृपया दुबारा प्रयास करें."); 
    resources.put("err_send", "संपर्क भेजने में असमर्थ."); 
    resources.put("rescan_msg", "उपकरण खोजने के लिए पुनः स्कैन करने के लिए पुनःस्कैन करें विकल्प चुनें."); 
    
    resources.put("transfer_stat", "संपर्क स्थानांतरित किए जा रहे हैं..."); 
    
    resources.put("success", "सफल!!!"); 
    resources.put("success_msg", "संपर्क सफलतापूर्वक भेजे गए."); 

    resources.put("search_msg", "उपकरण खोजे जा रहे हैं..."); 
    resources.put("err_serv_search", "सेवाएं खोजना विफल");
    resources.put("connect_msg", "उपकरण से कनेक्ट किया जा रहा है..."); 
  }

  /**
   * Plain Hashtable read: an unknown key gives null, and a null key throws NullPointerException.
   */
  public Object handleGetObject(String key) {
    return resources.get(key);
  }
}
