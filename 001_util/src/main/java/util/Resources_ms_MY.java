/*
 * Holds Malay strings for the contact-transfer screens: button labels, the two start instructions,
 * and progress, error and success messages. The constructor fills a private Hashtable before any
 * lookup, and handleGetObject serves lookups from it without modifying it. The table therefore
 * stays fixed for the object's lifetime.
 */
package util;

import java.util.Hashtable;

public class Resources_ms_MY extends ResourceBundle
{
    /**
     * Raw Hashtable, so stored values come back typed as Object; every value put here is a String,
     * which callers can cast.
     */
    private Hashtable resources;


    public Resources_ms_MY()
    {
        // The parent constructor runs while resources is still null, so a lookup reaching
        // handleGetObject from inside it would throw NullPointerException rather than return text.
        super();
        resources = new Hashtable();
        resources.put("cancel",             "Batal");
        resources.put("exit",             "Keluar");
        resources.put("start",              "Mula" );
        resources.put("next",               "Seterusnya");
        resources.put("rescan",             "Imbas Semula");
        resources.put("ok",                 "OK");
        resources.put("app_bt",             "Migrate");
        resources.put("app_qr",             "Kod QR");
        // Concatenated into one string; the U+00A0 no-break space at each sentence gap matches the
        // other locale versions of this key.
        resources.put("bt_start",           "Pada telefon baru anda, di skrin Langkah Seterusnya, pilih Migrate kemudian sentuh Seterusnya."+
                                            " \u00a0Apabila digesa untuk membuatkan telefon anda kelihatan, pilih Benarkan."+
                                            " \u00a0Pada telefon ini, pilih Mula");
        resources.put("qr_start",           "Pada telefon baru anda, di skrin Langkah Seterusnya, pilih Kod QR kemudian sentuh Seterusnya."+
                                            " \u00a0Pada telefon ini, pilih Mula & ikuti arahan untuk melihat kod QR.");
        resources.put("unsupp_app",         "Tidak boleh memindahkan kenalan daripada telefon ini.");
        resources.put("error",           "Ralat!");
        resources.put("err_qr",             "Gagal memuatkan imej!");
        resources.put("qr_read",            "Membaca kenalan...");
        resources.put("err_export",         "Tidak boleh mengeksport kenalan");
        resources.put("no_dev",             "Tiada peranti ditemui.  Mengimbas semula untuk peranti...");
        resources.put("err_rescan",         "Ralat! Mengimbas semula peranti...");
        resources.put("err_retry",          "Kenalan tidak dihantar, sila cuba semula.");
        resources.put("err_send",           "Tidak dapat menghantar kenalan.");
        resources.put("rescan_msg",         "Pilih pilihan Imbas Semula untuk mengimbas semula peranti.");
        resources.put("transfer_stat",      "Memindahkan kenalan...");
        resources.put("success",         "Berjaya!");
        resources.put("success_msg",        "Kenalan berjaya dihantar.");
        resources.put("search_msg",         "Mencari peranti...");
        resources.put("err_serv_search",    "Gagal mencari perkhidmatan");
        resources.put("connect_msg",        "Menyambung ke peranti...");
    }

    public Object handleGetObject(String key)
    {
        return resources.get(key);
    }
}
