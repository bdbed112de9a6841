/*
 * Finnish (Finland) screen texts for the contacts-transfer flow, under the same 26 keys as the
 * other locale bundles. The strings are loaded in the constructor, and handleGetObject only
 * retrieves them.
 */
package util;

import java.util.Hashtable;

public class Resources_fi_FI extends ResourceBundle {

    /**
     * Raw Hashtable of key to String; each key is put exactly once, so no entry overwrites
     * another.
     */
    private Hashtable resources = new Hashtable();

    public Resources_fi_FI() {
        resources.put("cancel", "Peruuta");
        resources.put("exit", "Poistu");
        resources.put("start", "Aloita");
        resources.put("next", "Seuraava");
        // The rescan label "Etsi uudelleen" is quoted inside rescan_msg, so the two texts must
        // stay in step.
        resources.put("rescan", "Etsi uudelleen");
        resources.put("ok", "OK");
        resources.put("app_bt", "Siirto");
        resources.put("app_qr", "QR-koodi");
        resources.put("bt_start", "Valitse uuden puhelimen Seuraavat vaiheet -näytössä Siirto, ja valitse sitten Seuraava. \u00A0Kun saat kehotteen tehdä uudesta puhelimesta näkyvä, valitse Salli. \u00A0Valitse tässä puhelimessa Aloita.");
        resources.put("qr_start", "Valitse uuden puhelimen Seuraavat vaiheet -näytössä QR-koodi, ja valitse sitten Seuraava. \u00A0Valitse tässä puhelimessa Aloita, ja noudata sitten ohjeita nähdäksesi QR-koodin.");
        resources.put("unsupp_app", "Yhteystietoja ei voida siirtää tästä puhelimesta.");
        resources.put("error", "Virhe!");
        resources.put("err_qr", "Kuvan lataus epäonnistui");
        resources.put("qr_read", "Yhteystietoja luetaan...");
        resources.put("err_export", "Yhteystietoja ei voida viedä");
        resources.put("no_dev", "Laitteita ei löytynyt.  Etsitään uudelleen laitteita...");
        resources.put("err_rescan", "Virhe! Etsitään uudelleen laitteita...");
        resources.put("err_retry", "Yhteystietoja ei lähetetty. Yritä uudelleen.");
        resources.put("err_send", "Yhteystietoja ei voida lähettää.");
        resources.put("rescan_msg", "Etsi laitteita uudelleen valitsemalla Etsi uudelleen.");
        resources.put("transfer_stat", "Yhteystietoja siirretään...");
        resources.put("success", "Onnistui!");
        resources.put("success_msg", "Yhteystiedot lähetettiin onnistuneesti.");
        resources.put("search_msg", "Laitteita haetaan...");
        resources.put("err_serv_search", "Palvelujen haku epäonnistui");
        resources.put("connect_msg", "Yhdistetään laitteeseen...");
     }

    /**
     * Gives back the stored text, or null if the key is absent; passing a null key makes
     * Hashtable.get throw NullPointerException.
     */
    public Object handleGetObject(String key) {
        return resources.get(key);
    }
}
