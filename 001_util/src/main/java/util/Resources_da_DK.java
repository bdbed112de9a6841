/*
 * Keeps the Danish text for the contact-transfer screens in a key-to-string table. The constructor
 * fills the table in one pass and handleGetObject reads it, so later lookups never rebuild it. It
 * uses the same 26 short keys as the Arabic and German classes, and callers pick a message by key.
 */
package util;

import java.util.Hashtable;

public class Resources_da_DK extends ResourceBundle {
	
	/**
	 * Filled only by the constructor, so every lookup sees the same fixed set of entries.
	 */
	private Hashtable resources;
	
	/**
	 * Constructor. Put every thing in resource bundle
	 */
	public Resources_da_DK() {
		resources = new Hashtable();
		resources.put("cancel", "Annuller");
		resources.put("exit", "Afslut");
		resources.put("start", "Start");
		resources.put("next", "Næste");
		resources.put("rescan", "Scan igen");
		resources.put("ok", "OK");
		resources.put("app_bt", "Overfør");
		resources.put("app_qr", "QR-kode");
		resources.put("bt_start", "Vælg Overfør, og tryk derefter på Næste på skærmen Næste trin på din nye telefon. \u00a0"
				+	"Vælg Tillad når du bliver bedt om at gøre din telefon synlig. \u00a0Vælg Start på denne telefon");
		resources.put("qr_start", "Vælg QR-kode, og tryk derefter på Næste på skærmen Næste trin på din nye telefon. \u00a0Vælg Start og følg instruktionerne for at se QR-koden på denne telefon.");
		resources.put("unsupp_app", "Kan ikke overføre kontakter fra denne telefon.");
		resources.put("error", "Fejl!!!");
		resources.put("err_qr", "Kunne ikke læse billede!");
		resources.put("qr_read", "Læser kontakter...");
		resources.put("err_export", "Kan ikke eksportere kontakter");
		// no_dev and err_rescan say a rescan is already running. rescan_msg asks the user to pick
		// Scan igen, the same text stored under rescan.
		resources.put("no_dev", "Ingen enheder fundet.  Scanner efter enheder igen...");
		resources.put("err_rescan", "Fejl!!! Scanner efter enheder igen...");
		resources.put("err_retry", "Kontakter blev ikke sendt. Prøv igen.");
		resources.put("err_send", "Kunne ikke sende kontakter.");
		resources.put("rescan_msg", "Vælg indstillingen Scan igen for at scanne efter enheder igen.");
		resources.put("transfer_stat", "Overfører kontakter...");
		resources.put("success", "Gennemført!!!");
		resources.put("success_msg", "Kontakter afsendt.");
		resources.put("search_msg", "Søger efter enheder...");
		resources.put("err_serv_search", "Kunne ikke søge efter tjenester");
		resources.put("connect_msg", "Opretter forbindelse til enhed...");
	}
	
	/*
	 * (non-Javadoc)
	 * Searches for the property with the specified key in this property list.
	 * @see util.ResourceBundle#handleGetObject(java.lang.String)
	 */
	public Object handleGetObject(String key) {
				
		// Passes the key straight to Hashtable.get, so an unknown key gives null and a null key
		// throws NullPointerException.
		return resources.get(key);
	}

}
