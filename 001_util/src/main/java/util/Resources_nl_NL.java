/*
 * Dutch text table for the contact-transfer flow, covering labels, instructions, status and error
 * messages under 26 identifiers shared with the other Resources classes. The constructor builds
 * the table once, and handleGetObject is the read path; the class keeps no other state.
 */
package util;

import java.util.Hashtable;

public class Resources_nl_NL extends ResourceBundle
{
    /**
     * Owned by this instance and reachable only through handleGetObject, which returns single
     * values, never the table itself.
     */
    private Hashtable resources;


    public Resources_nl_NL()
    {
        super();
        // Created before any put, so the entries below have a table to go into. Entries must be
        // inserted here in the constructor, because no other method adds to the table.
        resources = new Hashtable();
        resources.put("cancel",             "Annuleren");
        resources.put("exit",             "Afsluiten");
        resources.put("start",              "Start" );
        resources.put("next",               "Volgende");
        resources.put("rescan",             "Opnieuw scannen");
        resources.put("ok",                 "OK");
        resources.put("app_bt",             "Migreren");
        resources.put("app_qr",             "QR-code");
        // The instruction text puts on-screen option names in single quotes inside a double-quoted
        // Java string, so no escaping is needed.
        resources.put("bt_start",           "Selecteer op uw nieuwe telefoon, op het scherm 'Volgende stappen', de optie 'Migreren' en raak vervolgens 'Volgende' aan."+
                                            " \u00a0Wanneer u wordt gevraagd om uw nieuwe telefoon zichtbaar te maken, kiest u 'Toestaan'."+
                                            " \u00a0Selecteer 'Start' op deze telefoon");
        resources.put("qr_start",           "Selecteer op uw nieuwe telefoon, op het scherm 'Volgende stappen', de optie 'QR-code' en raak vervolgens 'Volgende' aan."+
                                            " \u00a0Selecteer 'Start' op deze telefoon en volg de instructies om de QR-code weer te geven.");
        resources.put("unsupp_app",         "Kan geen contacten overbrengen vanaf deze telefoon.");
        resources.put("error",           "Fout!!!");
        resources.put("err_qr",             "Laden van afbeelding mislukt!");
        resources.put("qr_read",            "Contacten lezen...");
        resources.put("err_export",         "Kan geen contacten lezen");
        resources.put("no_dev",             "Geen apparaten gevonden.  Opnieuw zoeken naar apparaten...");
        resources.put("err_rescan",         "Fout!!! Opnieuw zoeken naar apparaten...");
        resources.put("err_retry",          "Contacten niet verzonden. Probeer opnieuw.");
        resources.put("err_send",           "Kan geen contacten verzenden.");
        resources.put("rescan_msg",         "Selecteer de optie Opnieuw scannen om naar apparaten te zoeken.");
        resources.put("transfer_stat",      "Contacten overbrengen...");
        resources.put("success",         "Geslaagd!!!");
        resources.put("success_msg",        "Contacten verzonden.");
        resources.put("search_msg",         "Zoeken naar apparaten...");
        resources.put("err_serv_search",    "Zoeken naar services mislukt");
        resources.put("connect_msg",        "Verbinding maken met apparaat...");
    }

    /**
     * Returns the Dutch text for key, or null when key is not one of the 26 entries put above.
     */
    public Object handleGetObject(String key)
    {
        return resources.get(key);
    }
}
