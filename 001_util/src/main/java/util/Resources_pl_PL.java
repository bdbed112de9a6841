/*
 * Polish version of the locale string table: 26 identifiers map to labels, the two start
 * instructions, and status and error texts for transferring contacts. Values are set once in the
 * constructor. handleGetObject is the only accessor and reads the table without changing it.
 */
package util;

import java.util.Hashtable;

public class Resources_pl_PL extends ResourceBundle
{
    /**
     * Filled with String values only; because the Hashtable is raw, the compiler would accept any
     * object here, so string values are kept by convention, not enforced.
     */
    private Hashtable resources;


    public Resources_pl_PL()
    {
        // resources is assigned only after this call returns; until then handleGetObject would
        // dereference null.
        super();
        resources = new Hashtable();
        resources.put("cancel",             "Anuluj");
        // Non-ASCII letters such as ń and ł are stored directly in the source, so the file must be
        // compiled with an encoding that preserves them, for example UTF-8.
        resources.put("exit",             "Zakończ");
        resources.put("start",              "Start" );
        resources.put("next",               "Dalej");
        resources.put("rescan",             "Skanuj ponownie");
        resources.put("ok",                 "OK");
        resources.put("app_bt",             "Migracja");
        resources.put("app_qr",             "Kod QR");
        resources.put("bt_start",           "W swoim nowym telefonie na ekranie Następe kroki naciśnij przycisk Migracja, a następnie dotknij opcji Dalej."+
                                            " \u00a0Gdy pojawi się komunikat proszący o włączenie widoczności telefonu, wybierz opcję Zezwól."+
                                            " \u00a0W tym telefonie wybierz opcję Start");
        resources.put("qr_start",           "W swoim nowym telefonie na ekranie Następe kroki naciśnij przycisk Kod QR, a następnie dotknij opcji Dalej."+
                                            " \u00a0W tym telefonie wybierz opcję Start i postępuj zgodnie z instrukcjami, aby zobaczyć kod QR.");
        resources.put("unsupp_app",         "Nie można przenieść listy kontaktów z tego telefonu.");
        resources.put("error",           "Błąd!!!");
        resources.put("err_qr",             "Nie udało się wczytać obrazu!");
        resources.put("qr_read",            "Odczytywanie kontaktów...");
        resources.put("err_export",         "Nie można wyeksportować kontaktów");
        resources.put("no_dev",             "Nie znaleziono żadnych urządzeń.  Ponowne wyszukiwanie urządzeń...");
        resources.put("err_rescan",         "Błąd!!! Ponowne wyszukiwanie urządzeń...");
        resources.put("err_retry",          "Kontakty nie zostały wysłanie. Spróbuj ponownie.");
        resources.put("err_send",           "Nie można wysłać kontaktów.");
        resources.put("rescan_msg",         "Wybierz opcję Skanuj ponownie, aby ponownie wyszukać urządzeń.");
        resources.put("transfer_stat",      "Przenoszenie kontaktów...");
        resources.put("success",         "Udało się!!!");
        resources.put("success_msg",        "Kontakty wysłane.");
        resources.put("search_msg",         "Wyszukiwanie urządzeń...");
        resources.put("err_serv_search",    "Wyszukiwanie usług nie powiodło się");
        resources.put("connect_msg",        "Łączenie z urządzeniem...");
    }

    /**
     * Exact-match lookup: 'Start' or 'START' would return null, since only the lowercase key
     * 'start' is stored.
     */
    public Object handleGetObject(String key)
    {
        return resources.get(key);
    }
}
