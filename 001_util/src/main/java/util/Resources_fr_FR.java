/*
 * Holds the French texts for screens that move contacts to a new phone, either by Bluetooth
 * migration or by showing a QR code. The constructor fills a Hashtable once, keyed by short
 * identifiers such as "cancel", "bt_start" or "err_send", and handleGetObject only reads from it.
 * Because nothing writes to the table after construction, every lookup sees the same texts, and a
 * key that was never put yields null.
 */
package util;

import java.util.Hashtable;

public class Resources_fr_FR extends ResourceBundle {
  /**
   * Raw Hashtable mapping key Strings to message Strings; only the constructor writes to it.
   */
  private Hashtable resources = new Hashtable();

  /**
   * A second put with the same key would silently replace the first text, so each of the 26 keys
   * is stored exactly once. The long instruction texts are joined with + into one String per key,
   * and each later sentence begins with a no-break space (U+00A0) after the ordinary space.
   */
  public Resources_fr_FR() {  
    //BUTTONS
    resources.put("cancel", "Annuler");
    resources.put("exit", "Quitter");
    resources.put("start", "Commencer");
    resources.put("next", "Suivant");
    resources.put("rescan", "Nouvelle recherche");
    resources.put("ok", "OK");
    
    //apps available in confirmation list
    resources.put("app_bt", "Migrate");
    resources.put("app_qr", "QR code");
    
    //INSTRUCTION
    //blurb with instructions for Bluetooth migration option 
    resources.put("bt_start", "Sur votre nouveau téléphone, à l'écran Prochaines étapes, sélectionnez Migrer, puis appuyez sur Suivant. "+ 
    "\u00a0Lorsque vous êtes invité à rendre votre nouveau téléphone visible, sélectionnez Autoriser. "+
    "\u00a0Sur ce téléphone, sélectionnez Démarrer.");  
    
    //blurb with instructions for QR code migration option
    resources.put("qr_start", "Sur votre nouveau téléphone, à l'écran Prochaines étapes, sélectionnez Code QR, puis appuyez sur Suivant. "+ 
    "\u00a0Sur ce téléphone, sélectionnez Démarrer, puis suivez les instructions pour afficher le code QR.");
    
    //messages displayed to user
    resources.put("unsupp_app", "Impossible de transférer les contacts de ce téléphone.");
    
    resources.put("error", "Erreur !");  
    resources.put("err_qr", "Échec du chargement de l'image");
    resources.put("qr_read", "Lecture des contacts..."); 
    resources.put("err_export", "Impossible d'exporter les contacts"); 
    resources.put("no_dev", "Aucun appareil trouvé.  Nouvelle recherche d'appareils..."); 
    resources.put("err_rescan", "Erreur ! Nouvelle recherche d'appareils..."); 
    resources.put("err_retry", "Contacts non envoyés, veuillez réessayer."); 
    resources.put("err_send", "Impossible d'envoyer les contacts."); 
    resources.put("rescan_msg", "Sélectionnez l'option Nouvelle recherche pour lancer une nouvelle recherche d'appareils."); 
    
    resources.put("transfer_stat", "Transfert de contacts..."); 
    
    resources.put("success", "Succès !"); 
    resources.put("success_msg", "Contacts envoyés avec succès."); 

    resources.put("search_msg", "Recherche d'appareils..."); 
    resources.put("err_serv_search", "Échec de la recherche de services");
    resources.put("connect_msg", "Connexion à l'appareil..."); 
  }

  /**
   * Returns the stored text for key, or null when the key was never put; a null key makes
   * Hashtable.get throw NullPointerException.
   */
  public Object handleGetObject(String key) {
    return resources.get(key);
  }
}
