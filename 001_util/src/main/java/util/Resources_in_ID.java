/*
 * Provides the Indonesian texts for the contact-transfer screens: button labels, the two migration
 * choices, the instruction blurbs, and the status and error messages. All 26 texts go into a
 * Hashtable in the constructor, under the same keys the other language tables use. handleGetObject
 * then returns whatever that table holds for the requested key, or null if it holds nothing.
 */
package util;

import java.util.Hashtable;

public class Resources_in_ID extends ResourceBundle {
  /**
   * Key-to-text map that stays unchanged once the constructor has finished.
   */
  private Hashtable resources = new Hashtable();

  /**
   * Each put stores one message; repeating a key would overwrite the earlier text, and none is
   * repeated here.
   */
  public Resources_in_ID() {  
    //BUTTONS
    resources.put("cancel", "Batal");
    resources.put("exit", "Keluar");
    resources.put("start", "Mulai");
    resources.put("next", "Selanjutnya");
    resources.put("rescan", "Pindai Ulang");
    resources.put("ok", "OK");
    
    //apps available in confirmation list
    resources.put("app_bt", "Migrasi");
    resources.put("app_qr", "Kode QR");
    
    //INSTRUCTION
    //blurb with instructions for Bluetooth migration option 
    resources.put("bt_start", "Di ponsel baru Anda, di layar Langkah Berikutnya, pilih Migrate lalu sentuh Berikutnya. "+ 
    "\u00a0Saat diminta untuk menjadikan ponsel Anda terlihat, pilih Izinkan. "+
    "\u00a0Di ponsel ini, pilih Mulai");  
    
    //blurb with instructions for QR code migration option
    resources.put("qr_start", "Di ponsel baru Anda, di layar Langkah Berikutnya, pilih Kode QR lalu sentuh Berikutnya. "+ 
    "\u00a0Di ponsel ini, pilih Mulai & ikuti petunjuk untuk melihat kode QR.");
    
    //messages displayed to user
    resources.put("unsupp_app", "Tidak dapat mentransfer kontak dari ponsel ini.");
    
    resources.put("error", "Kesalahan!!!");  
    resources.put("err_qr", "Gagal mengunggah gambar!");
    resources.put("qr_read", "Membaca kontak..."); 
    resources.put("err_export", "Tidak dapat mengekspor kontak"); 
    // The two literals are joined into a single String at compile time, and the two spaces after
    // the first sentence are kept.
    resources.put("no_dev", "Tidak ditemukan perangkat.  "+
    "Memindai ulang perangkat..."); 
    resources.put("err_rescan", "Kesalahan!!! Memindai ulang perangkat..."); 
    resources.put("err_retry", "Kontak tidak terkirim, coba lagi."); 
    resources.put("err_send", "Tidak dapat mengirim kontak."); 
    resources.put("rescan_msg", "Pilih opsi Pindai Ulang untuk memindai ulang perangkat."); 
    
    resources.put("transfer_stat", "Mentransfer kontak..."); 
    
    resources.put("success", "Berhasil!!!"); 
    resources.put("success_msg", "Kontak berhasil dikirim."); 

    resources.put("search_msg", "Mencari perangkat..."); 
    resources.put("err_serv_search", "Pencarian layanan gagal");
    resources.put("connect_msg", "Menyambung ke perangkat..."); 
  }

  /**
   * Looks the key up directly in the table, so any key missing from the constructor comes back as
   * null.
   */
  public Object handleGetObject(String key) {
    return resources.get(key);
  }
}
