/*
 * Provides the Norwegian Bokmål strings for the same 26 keys as the other Resources classes,
 * mapping each identifier to display text. Construction fills the table, and handleGetObject then
 * returns entries on demand; nothing else writes to it.
 */
package util;

import java.util.Hashtable;

public class Resources_nb_NO extends ResourceBundle
{
    /**
     * Lookup table filled only in the constructor; Hashtable rejects null keys and values, so
     * every entry here must be a non-null string.
     */
    private Hashtable resources;


    public Resources_nb_NO()
    {
        super();
        resources = new Hashtable();
        resources.put("cancel",             "Avbryt");
        resources.put("exit",             "Avslutt");
        resources.put("start",              "Start" );
        resources.put("next",               "Neste");
        resources.put("rescan",             "Skann på nytt");
        resources.put("ok",                 "OK");
        resources.put("app_bt",             "Migrering");
        resources.put("app_qr",             "QR-kode");
        // Three sentences joined with '+'; the leading space and U+00A0 before the second and
        // third sentences keep them apart in the single resulting string.
        resources.put("bt_start",           "På den nye telefonen går du til skjermbildet Neste trinn, velger Migrering, og deretter trykker du på Neste."+
                                            " \u00a0Når du blir bedt om å gjøre den nye telefonen synlig, velger du Tillat."+
                                            " \u00a0På denne telefonen velger du Start");
        resources.put("qr_start",           "På den nye telefonen går du til skjermbildet Neste trinn, velger QR-kode, og deretter trykker du på Neste."+
                                            " \u00a0På denne telefonen velger du Start og følger instruksjonene for å se QR-koden.");
        resources.put("unsupp_app",         "Kan ikke overføre kontakter fra denne telefonen.");
        resources.put("error",           "Feil!");
        resources.put("err_qr",             "Kan ikke laste inn bilde!");
        // Several progress messages in this file put a U+00A0 no-break space before the ellipsis,
        // so the dots cannot wrap onto a line of their own.
        resources.put("qr_read",            "Leser kontakter\u00a0...");
        resources.put("err_export",         "Kan ikke eksportere kontakter");
        resources.put("no_dev",             "Finner ingen enheter.  Skanner på nytt etter enheter\u00a0...");
        resources.put("err_rescan",         "Feil! Skanner på nytt etter enheter\u00a0...");
        resources.put("err_retry",          "Kontaktene ble ikke sendt. Prøv på nytt.");
        resources.put("err_send",           "Kan ikke sende kontakter.");
        resources.put("rescan_msg",         "Velg alternativet Skann på nytt for å skanne på nytt etter enheter.");
        resources.put("transfer_stat",      "Overfører kontakter\u00a0...");
        resources.put("success",         "Vellykket!");
        resources.put("success_msg",        "Kontaktene ble sendt.");
        resources.put("search_msg",         "Søker etter enheter\u00a0...");
        resources.put("err_serv_search",    "Søket etter tjenester mislyktes");
        resources.put("connect_msg",        "Kobler til enheten ...");
    }

    /**
     * Looks up the key in resources and returns its text unchanged; an absent key yields null,
     * which this method passes on as is.
     */
    public Object handleGetObject(String key)
    {
        return resources.get(key);
    }
}
