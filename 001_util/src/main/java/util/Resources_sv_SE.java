/*
 * Holds Swedish display text under the same 26 keys used by the Portuguese and Russian tables.
 * Construction fills a private table with all entries, and handleGetObject is then a plain read of
 * that table. The class never adds or removes entries afterwards.
 */
package util;

import java.util.Hashtable;

public class Resources_sv_SE extends ResourceBundle {
	/**
	 * Raw Hashtable from String key to String text, written only in the constructor below.
	 */
	private Hashtable resources = new Hashtable();
	public Resources_sv_SE() {
		resources.put("cancel", "Avbryt");
		resources.put("exit", "Avsluta");
		resources.put("start", "Starta");
		resources.put("next", "Nästa");
		resources.put("rescan", "Sök igen");
		resources.put("ok", "OK");
		resources.put("app_bt", "Migrera");
		resources.put("app_qr", "QR-kod");
		resources.put("bt_start", "Välj Migrera på skärmen Nästa steg på den nya telefonen. Tryck sedan på Nästa. \u00A0När du uppmanas att göra den nya telefonen synlig väljer du Tillåt. \u00A0Välj Starta på den här telefonen");
		resources.put("qr_start", "Välj QR-kod på skärmen Nästa steg på den nya telefonen. Tryck sedan på Nästa. \u00A0Välj Starta på den här telefonen och följ instruktionerna för att se QR-koden.");
		resources.put("unsupp_app", "Det går inte att överföra kontakter från den här telefonen.");
		resources.put("error", "Fel!");
		resources.put("err_qr", "Det gick inte att läsa in bilden.");
		resources.put("qr_read", "Läser kontakter ...");
		resources.put("err_export", "Det går inte att exportera kontakter");
		resources.put("no_dev", "Inga enheter hittades.  Söker efter enheter igen ...");
		resources.put("err_rescan", "Fel! Söker efter enheter igen ...");
		resources.put("err_retry", "Kontakterna skickades inte. Försök igen.");
		resources.put("err_send", "Det gick inte att skicka kontakterna.");
		resources.put("rescan_msg", "Välj alternativet Sök igen för att söka efter enheter igen.");
		resources.put("transfer_stat", "Överför kontakter ...");
		resources.put("success", "Klart!");
		resources.put("success_msg", "Kontakterna har skickats.");
		resources.put("search_msg", "Söker efter enheter ...");
		resources.put("err_serv_search", "Tjänstsökningen misslyckades");
		resources.put("connect_msg", "Ansluter till enhet ...");
	}

	/**
	 * Hashtable.get returns null for an unknown key and throws NullPointerException for a null
	 * key.
	 */
	public Object handleGetObject(String key) {
		return resources.get(key);
	}
}
