/*
 * Greek (Greece) screen texts for a contacts-transfer flow, which offers either a Bluetooth
 * "Migrate" path or a QR-code path. It uses the same 26 keys as the other locale bundles in this
 * package. The constructor fills the table once, and handleGetObject only reads from it.
 */
package util;

import java.util.Hashtable;

public class Resources_el_GR extends ResourceBundle {

    /**
     * Raw Hashtable from each key to its String text; a second put with the same key would
     * silently replace the earlier text.
     */
    private Hashtable resources = new Hashtable();

    public Resources_el_GR() {
        resources.put("cancel", "Άκυρο");
        resources.put("exit", "Έξοδος");
        resources.put("start", "Έναρξη");
        resources.put("next", "Επόμενο");
        resources.put("rescan", "Επανάληψη σάρωσης");
        resources.put("ok", "OK");
        resources.put("app_bt", "Μετεγκατάσταση");
		resources.put("app_qr", "Κωδικός QR");
        resources.put("bt_start" , "Στο νέο σας τηλέφωνο, στην οθόνη Επόμενα βήματα, επιλέξτε Μετεγκατάσταση και, στη συνέχεια, αγγίξτε Επόμενο. \u00A0Όταν σας ζητηθεί να κάνετε το τηλέφωνό σας ορατό, επιλέξτε Να επιτρέπεται. \u00A0Σε αυτό το τηλέφωνο, επιλέξτε Έναρξη");
        resources.put("qr_start", "Στο νέο σας τηλέφωνο, στην οθόνη Επόμενα βήματα, επιλέξτε Κωδικός QR και, στη συνέχεια, αγγίξτε Επόμενο. \u00A0Σε αυτό το τηλέφωνο, επιλέξτε Έναρξη και ακολουθήστε τις οδηγίες για να δείτε τον Κωδικό QR.");
	resources.put("unsupp_app" , "Δεν είναι δυνατή η μεταφορά επαφών από αυτό το τηλέφωνο.");
        resources.put("error", "Σφάλμα!");
 	resources.put("err_qr" , "Αποτυχία φόρτωσης εικόνας!");
	resources.put("qr_read" , "Ανάγνωση επαφών...");
	resources.put("err_export" , "Δεν είναι δυνατή η εξαγωγή επαφών");
        resources.put("no_dev","Δεν βρέθηκαν συσκευές.  Επανάληψη σάρωσης για συσκευές...");
        resources.put("err_rescan","Σφάλμα! Επανάληψη σάρωσης για συσκευές...");
        resources.put("err_retry","Δεν έγινε αποστολή επαφών. Προσπαθήστε ξανά.");
        resources.put("err_send","Δεν είναι δυνατή η αποστολή επαφών.");
        resources.put("rescan_msg","Ορίστε την επιλογή Επανάληψη σάρωσης ώστε να γίνει εκ νέου σάρωση για συσκευές.");
        resources.put("transfer_stat","Μεταφορά επαφών...");
        resources.put("success","Επιτυχία!");
        resources.put("success_msg","Η αποστολή επαφών ολοκληρώθηκε με επιτυχία.");
        resources.put("search_msg","Αναζήτηση συσκευών...");
        resources.put("err_serv_search","Αποτυχία αναζήτησης υπηρεσιών");
        resources.put("connect_msg","Σύνδεση σε συσκευή...");
    }
    
    /**
     * Returns the stored text, or null for a key the constructor never put; a null key makes
     * Hashtable.get throw NullPointerException.
     */
    public Object handleGetObject(String key) {
        return resources.get(key);
    }
}
