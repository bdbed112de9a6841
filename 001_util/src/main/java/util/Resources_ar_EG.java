/*
 * Builds a fixed table of Arabic interface strings for the contact-transfer screens and returns
 * them by key through handleGetObject. The constructor fills the table once, and no other code
 * shown here changes it. Its 26 keys are the same as in the Danish and German classes shown, so a
 * new key must be added to each of them to be found in every language.
 */
package util;

import java.util.Hashtable;

public class Resources_ar_EG extends ResourceBundle {
		
		/**
		 * Raw Hashtable from each String key to its String text, filled only in the constructor.
		 */
		private Hashtable resources;
		
		/**
		 * Constructor. Put every thing in resource bundle
		 */
		public Resources_ar_EG() {
			resources = new Hashtable();
			resources.put("cancel", "إلغاء");
			resources.put("exit", "خروج");
			resources.put("start", "بدء");
			resources.put("next", "التالي");
			resources.put("rescan", "إعادة البحث");
			resources.put("ok", "موافق");
			resources.put("app_bt", "Migrate");
			resources.put("app_qr", "QR code");
			resources.put("bt_start", "على هاتفك الجديد وعلى شاشة الخطوات التالية، حدد Migrate ثم المس التالي. \u00a0عند مطالبتك بجعل هاتفك الجديد مرئيًا، اختر السماح. \u00a0على هذا الهاتف، حدد" + "بدء" );
			resources.put("qr_start", "على هاتفك الجديد وعلى شاشة الخطوات التالية، حدد رمز QR ثم المس التالي. \u00a0على هذا الهاتف، حدد بدء واتبع الإرشادات لرؤية رمز QR.");
			resources.put("unsupp_app", "يتعذر نقل جهات الاتصال من هذا الهاتف");
			resources.put("error", "خطأ!");
			resources.put("err_qr", "فشل تحميل الصورة!");
			resources.put("qr_read", "تتم قراءة جهات الاتصال...");
			resources.put("err_export", "يتعذر تصدير جهات الاتصال");
			resources.put("no_dev", "لم يتم العثور على أي أجهزة.  تتم إعادة البحث عن أجهزة...");
			resources.put("err_rescan", "خطأ! تتم إعادة البحث عن أجهزة...");
			resources.put("err_retry", "لم يتم إرسال جهات الاتصال، يُرجى إعادة المحاولة");
			resources.put("err_send", "يتعذر إرسال جهات الاتصال");
			resources.put("rescan_msg", "حدد خيار إعادة البحث لإعادة البحث عن أجهزة");
			resources.put("transfer_stat", "يتم نقل جهات الاتصال...");
			resources.put("success", "نجاح!");
			resources.put("success_msg", "تم إرسال جهات الاتصال بنجاح");
			resources.put("search_msg", "يتم البحث عن أجهزة...");
			resources.put("err_serv_search", "فشل البحث عن الخدمات");
			resources.put("connect_msg", "يتم الاتصال بالجهاز");
		}
		
		/*
		* (non-Javadoc)
		* Searches for the property with the specified key in this property list.
		* @see util.ResourceBundle#handleGetObject(java.lang.String)
		*/
		public Object handleGetObject(String key) {
					
			// Returns null for a key that was never put, because Hashtable.get does so. A null key
			// throws NullPointerException.
			return resources.get(key);
		}

}
