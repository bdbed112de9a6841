/*
 * US English screen texts for the contacts-transfer flow, held under the same 26 keys as the other
 * bundles so any key works in every locale. The constructor loads all entries, and handleGetObject
 * looks them up without changing the table.
 */
package util;

import java.util.Hashtable;

public class Resources_en_US extends ResourceBundle {

    /**
     * Raw Hashtable holding one String per key, filled only in the constructor.
     */
    private Hashtable resources = new Hashtable();

    public Resources_en_US() {

        resources.put("cancel", "Cancel");
        resources.put("exit", "Exit");
        resources.put("start", "Start");
        resources.put("next", "Next");
        resources.put("rescan", "Rescan");
        resources.put("ok", "OK");
        resources.put("app_bt", "Migrate");
	resources.put("app_qr", "QR code");
        resources.put("bt_start" , "On your new phone, on the \"Next Steps\" screen, select \"Migrate\" and then touch \"Next\".  When prompted to make your new phone visible, choose \"Allow\".  On this phone, select \"Start\"");
        resources.put("qr_start", "On your new phone, on the \"Next Steps\" screen, select \"QR code\" and then touch \"Next\".  On this phone, select \"Start\" & follow instructions to see the QR code.");
	resources.put("unsupp_app" , "Cannot transfer contacts from this phone.");
        resources.put("error", "Error!!!");
 	resources.put("err_qr" , "Failed to load image!");
	resources.put("qr_read" , "Reading contacts...");
	resources.put("err_export" , "Can't export contacts");
        resources.put("no_dev","No devices found.  Rescanning for devices...");
        resources.put("err_rescan","Error!!! Rescanning for devices...");
        resources.put("err_retry","Contacts not sent, please retry.");
        resources.put("err_send","Unable to send contacts.");
        resources.put("rescan_msg","Select Rescan option to rescan for devices.");
        resources.put("transfer_stat","Transferring contacts...");
        resources.put("success","Success!!!");
        resources.put("success_msg","Contacts sent successfully. ");
        resources.put("search_msg","Searching for devices...");
        resources.put("err_serv_search","Services search failed");
        resources.put("connect_msg","Connecting to device...");
     }

    /**
     * A key missing from the table yields null rather than an exception; a null key throws
     * NullPointerException from Hashtable.get.
     */
    public Object handleGetObject(String key) {
        return resources.get(key);
    }

}
