/*
 * Gives the German text for the contact-transfer interface as a table built in the constructor and
 * read by handleGetObject. The keys match those in the Arabic and Danish classes shown. Longer
 * instructions such as bt_start and qr_start are split over joined literals, with non-breaking
 * spaces between sentences.
 */
package util;

import java.util.Hashtable;

public class Resources_de_DE  extends ResourceBundle{
	
	/**
	 * Raw Hashtable, so keys and values are typed only as Object. Every value stored here is a
	 * String.
	 */
	private Hashtable resources;
	
	/**
	 * Constructor. Put every thing in resource bundle
	 */
	public Resources_de_DE() {
		resources = new Hashtable();
		resources.put("cancel", "Abbrechen");
		resources.put("exit", "Beenden");
		resources.put("start", "Starten");
		resources.put("next", "Weiter");
		resources.put("rescan", "Erneut scannen");
		resources.put("ok", "OK");
		resources.put("app_bt", "Migrate");
		resources.put("app_qr", "QR-Code");
		resources.put("bt_start", "Wählen Sie auf Ihrem neuen Telefon den Bildschirm Nächste Schritte aus, wählen Sie dann Migrieren aus und berühren Sie Weiter. \u00a0"
				+ "Wenn Sie dazu aufgefordert werden, Ihr neues Telefon sichtbar zu machen, wählen Sie Zulassen aus. \u00a0Wählen Sie auf diesem Telefon Start aus.");
		// This message names the option with the same text, QR-Code, that is stored under app_qr.
		resources.put("qr_start", "Wählen Sie auf Ihrem neuen Telefon den Bildschirm Nächste Schritte aus, wählen Sie dann QR-Code aus und berühren Sie Weiter. \u00a0"
				+ "Wählen Sie auf diesem Telefon Start aus und folgen Sie den Anweisungen, um den QR-Code anzuzeigen.");
		resources.put("unsupp_app", "Kontakte von diesem Telefon können nicht übertragen werden.");
		resources.put("error", "Fehler!");
		resources.put("err_qr", "Laden des Bilds fehlgeschlagen.");
		resources.put("qr_read", "Kontakte werden gelesen...");
		resources.put("err_export", "Kontakte können nicht exportiert werden.");
		// The two spaces between the sentences belong to the stored text and are returned
		// unchanged.
		resources.put("no_dev", "Keine Geräte erkannt.  Erneutes Scannen nach Geräten...");
		resources.put("err_rescan", "Fehler! Erneutes Scannen nach Geräten...");
		resources.put("err_retry", "Kontakte nicht gesendet, versuchen Sie es erneut.");
		resources.put("err_send", "Kontakte können nicht gesendet werden.");
		resources.put("rescan_msg", "Wählen Sie die Option für erneutes Scannen, um erneut nach Geräten zu scannen.");
		resources.put("transfer_stat", "Kontakte werden übertragen...");
		resources.put("success", "Erfolgreich!");
		resources.put("success_msg", "Kontakte erfolgreich gesendet.");
		resources.put("search_msg", "Suche nach Geräten...");
		resources.put("err_serv_search", "Suche nach Diensten fehlgeschlagen.");
		resources.put("connect_msg", "Verbindung zu Gerät wird hergestellt...");
	}
	
	/*
	 * (non-Javadoc)
	 * Searches for the property with the specified key in this property list.
	 * @see util.ResourceBundle#handleGetObject(java.lang.String)
	 */
	public Object handleGetObject(String key) {
				
		// A missing key gives null, as Hashtable.get does, and a null key throws
		// NullPointerException.
		return resources.get(key);
	}
}
