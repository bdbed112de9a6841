/*
 * Stores the Italian texts for a contact-transfer interface that offers Bluetooth migration or a
 * QR code. The constructor fills a Hashtable with all 26 keyed texts, and handleGetObject returns
 * the entry for a key. Callers depend on the keys matching exactly, because a misspelled key finds
 * no entry and yields null rather than an error.
 */
package util;

import java.util.Hashtable;

public class Resources_it_IT extends ResourceBundle {
  /**
   * Written only during construction, so the texts it holds are fixed for the life of the object.
   */
  private Hashtable resources = new Hashtable();

  /**
   * The instruction blurbs are one String each, built from sentences joined with +, where each
   * later sentence begins with a no-break space.
   */
  public Resources_it_IT() {  
    //BUTTONS
    resources.put("cancel", "Annulla");
    resources.put("exit", "Esci");
    resources.put("start", "Avvia");
    resources.put("next", "Avanti");
    resources.put("rescan", "Nuova ricerca");
    resources.put("ok", "OK");
    
    //apps available in confirmation list
    resources.put("app_bt", "Migrate");
    resources.put("app_qr", "Codice QR");
    
    //INSTRUCTION
    //blurb with instructions for Bluetooth migration option 
    resources.put("bt_start", "Sul tuo nuovo telefono, nella schermata Passaggi successivi, seleziona Migrate, quindi tocca Avanti. "+ 
    "\u00a0Quando richiesto, rendi visibile il nuovo telefono selezionando Consenti. "+
    "\u00a0Su questo telefono, seleziona Avvia.");  
    
    //blurb with instructions for QR code migration option
    resources.put("qr_start", "Sul tuo nuovo telefono, nella schermata Passaggi successivi, seleziona Codice QR, quindi tocca Avanti. "+ 
    "\u00a0Su questo telefono, seleziona Avvia e segui le istruzioni per visualizzare il codice QR.");
    
    //messages displayed to user
    resources.put("unsupp_app", "Impossibile trasferire i contatti da questo telefono.");
    
    resources.put("error", "Errore!");  
    resources.put("err_qr", "Caricamento immagine non riuscito");
    resources.put("qr_read", "Lettura contatti..."); 
    resources.put("err_export", "Impossibile esportare i contatti"); 
    // Split over two literals that Java joins into one String; the double space between the two
    // sentences is part of the value.
    resources.put("no_dev", "Nessun dispositivo trovato.  "+
    "Nuova ricerca dei dispositivi..."); 
    resources.put("err_rescan", "Errore! Nuova ricerca dei dispositivi..."); 
    resources.put("err_retry", "Contatti non inviati. Riprova."); 
    resources.put("err_send", "Impossibile inviare i contatti."); 
    resources.put("rescan_msg", "Seleziona l'opzione Nuova ricerca per eseguire una nuova ricerca dei dispositivi."); 
    
    resources.put("transfer_stat", "Trasferimento dei contatti..."); 
    
    // Unlike the other tables, "success" holds a full sentence rather than a short exclamation.
    resources.put("success", "Operazione eseguita correttamente."); 
    resources.put("success_msg", "Contattai inviati correttamente."); 

    resources.put("search_msg", "Ricerca dispositivi..."); 
    resources.put("err_serv_search", "Ricerca dei servizi non riuscita");
    resources.put("connect_msg", "Connessione al dispositivo..."); 
  }

  /**
   * Reads the Hashtable only; an absent key gives null, and a null key throws
   * NullPointerException.
   */
  public Object handleGetObject(String key) {
    return resources.get(key);
  }
}
