/*
 * Supplies Japanese text for a contacts-transfer interface as a key-to-string table: the
 * constructor fills a Hashtable once with 26 fixed entries, and handleGetObject answers each later
 * lookup from that table. Resources_ko_KR, Resources_ms_MY, Resources_nb_NO, Resources_nl_NL and
 * Resources_pl_PL use the same 26 keys. A key added or renamed here therefore needs the same
 * change in each of them.
 */
package util;

import java.util.Hashtable;

public class Resources_ja_JP extends ResourceBundle
{
    /**
     * Holds the key-to-text pairs; it is assigned once in the constructor and afterwards only
     * read, by handleGetObject.
     */
    private Hashtable resources;


    public Resources_ja_JP()
    {
        super();
        resources = new Hashtable();
        resources.put("cancel",             "キャンセル");
        resources.put("exit",             "終了");
        resources.put("start",              "開始" );
        resources.put("next",               "次へ");
        resources.put("rescan",             "再スキャン");
        resources.put("ok",                 "OK");
        resources.put("app_bt",             "マイグレート");
        resources.put("app_qr",             "QRコード");
        // Three sentences are joined into one string, and each later sentence starts with a space
        // and a no-break space (U+00A0). The qr_start entry below joins its two sentences the same
        // way.
        resources.put("bt_start",           "新しい電話機の[次のステップ]画面で、[マイグレート]を選択して[次へ]をタップします。"+
                                            " \u00a0新しい電話機を表示させるかどうかを確認するダイアログが表示されたら、[許可]を選択します。"+
                                            " \u00a0こちらの電話機で、[開始]を選択します。");
        resources.put("qr_start",           "新しい電話機の[次のステップ]画面で、[QRコード]を選択して[次へ]をタップします。"+
                                            " \u00a0こちらの電話機で[開始]を選択し、指示に従ってQRコードを表示します。");
        resources.put("unsupp_app",         "この電話から連絡先を転送できません。");
        resources.put("error",           "エラー!!!");
        resources.put("err_qr",             "画像の読み込みに失敗しました");
        resources.put("qr_read",            "連絡先の読み取り中...");
        resources.put("err_export",         "連絡先をエクスポートできません");
        resources.put("no_dev",             "デバイスが見つかりません。"+
                                            "  デバイスの再スキャン中...");
        resources.put("err_rescan",         "エラーが発生しました。"+
                                            " デバイスの再スキャン中...");
        resources.put("err_retry",          "連絡先が送信されませんでした。再試行してください。");
        resources.put("err_send",           "連絡先を送信できません。");
        resources.put("rescan_msg",         "再スキャンのオプションを選択してデバイスを再スキャンします。");
        resources.put("transfer_stat",      "連絡先を転送中...");
        resources.put("success",         "成功!!!");
        resources.put("success_msg",        "連絡先が正常に送信されました。");
        resources.put("search_msg",         "デバイスの検索中...");
        resources.put("err_serv_search",    "サービスの検索に失敗しました");
        resources.put("connect_msg",        "デバイスに接続中...");
    }

    public Object handleGetObject(String key)
    {
        return resources.get(key);
    }
}
