/*
 * Holds Russian display text under the same 26 keys as the Portuguese and Swedish tables. The
 * constructor fills a private table, and handleGetObject reads from it for each lookup. No other
 * code in the class changes the table.
 */
package util;

import java.util.Hashtable;

public class Resources_ru_RU extends ResourceBundle {
	/**
	 * Raw Hashtable from String key to String text, filled once when the object is built.
	 */
	private Hashtable resources = new Hashtable();
	public Resources_ru_RU() {
		resources.put("cancel", "Отменить");
		resources.put("exit", "Выйти");
		resources.put("start", "Пуск");
		resources.put("next", "Далее");
		resources.put("rescan", "Повторить сканирование");
		resources.put("ok", "OK");
		resources.put("app_bt", "Миграция");
		resources.put("app_qr", "QR-код");
		resources.put("bt_start", "На экране телефона Следующие шаги выберите Миграция, затем коснитесь Далее. \u00A0После появления запроса сделать телефон видимым выберите Разрешить. \u00A0На телефоне выберите Пуск");
		resources.put("qr_start", "На экране телефона Следующие шаги выберите QR-код, затем коснитесь Далее. \u00A0На этом телефоне выберите Пуск и следуйте инструкциям, чтобы увидеть QR-код.");
		resources.put("unsupp_app", "Невозможно перенести контакты с этого устройства.");
		resources.put("error", "Ошибка!!!");
		resources.put("err_qr", "Сбой загрузки изображения!");
		resources.put("qr_read", "Чтение контактов...");
		resources.put("err_export", "Невозможно выполнить экспорт контактов");
		resources.put("no_dev", "Устройства не обнаружены.  Повторный поиск устройств...");
		resources.put("err_rescan", "Ошибка!!! Повторный поиск устройств...");
		resources.put("err_retry", "Контакты не переданы, повторите попытку.");
		resources.put("err_send", "Невозможно передать контакты.");
		resources.put("rescan_msg", "Выберите Повторить сканирование для повторного поиска устройств.");
		resources.put("transfer_stat", "Передача контактов...");
		resources.put("success", "Готово!!!");
		resources.put("success_msg", "Контакты переданы успешно.");
		resources.put("search_msg", "Поиск устройств...");
		resources.put("err_serv_search", "Сбой при поиске служб");
		resources.put("connect_msg", "Подключение к устройству...");
	}

	/**
	 * Hashtable.get returns null when the key is missing and throws NullPointerException for a
	 * null key.
	 */
	public Object handleGetObject(String key) {
		return resources.get(key);
	}
}
