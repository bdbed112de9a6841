/*
 * Spanish (Spain) screen texts for the contacts-transfer flow, with one entry for each of the 26
 * keys shared by the sibling bundles. The texts are stored once in the constructor and then served
 * by key through handleGetObject. The Bluetooth and QR instructions name buttons on the new phone,
 * so they must match that phone's labels, "Migración" and "Código QR".
 */
package util;

import java.util.Hashtable;

public class Resources_es_ES extends ResourceBundle {

    /**
     * Raw Hashtable of key to String, filled once in the constructor and read by each later
     * lookup.
     */
    private Hashtable resources = new Hashtable();

    public Resources_es_ES() {
        resources.put("cancel", "Cancelar");
        resources.put("exit", "Salir");
        resources.put("start", "Iniciar");
        resources.put("next", "Siguiente");
        resources.put("rescan", "Volver a escanear");
        resources.put("ok", "Aceptar");
        resources.put("app_bt", "Migración");
        resources.put("app_qr", "Código QR");
        resources.put("bt_start", "En la pantalla Siguientes pasos de tu nuevo teléfono, selecciona Migración y, a continuación, toca Siguiente. \u00A0Cuando se solicite hacer tu teléfono visible, selecciona Permitir. \u00A0En este teléfono, selecciona Iniciar");
        resources.put("qr_start", "En la pantalla Siguientes pasos de tu nuevo teléfono, selecciona Código QR y, a continuación, toca Siguiente. \u00A0En este teléfono, selecciona Iniciar y sigue las instrucciones para ver el código QR.");
        resources.put("unsupp_app", "No se pueden transferir contactos desde este teléfono.");
        resources.put("error", "Error!");
        resources.put("err_qr", "Fallo al cargar imagen");
        resources.put("qr_read", "Leyendo contactos...");
        resources.put("err_export", "No se pueden exportar los contactos.");
        resources.put("no_dev", "No se ha encontrado ningún dispositivo.  Escaneando dispositivos de nuevo...");
        resources.put("err_rescan", "Error. Escaneando dispositivos de nuevo...");
	resources.put("err_retry", "No se han enviado los contactos. Inténtalo de nuevo.");
        resources.put("err_send", "No se han podido enviar los contactos.");
        resources.put("rescan_msg", "Selecciona la opción Volver a escanear para escanear los dispositivos de nuevo.");
        resources.put("transfer_stat", "Transfiriendo contactos...");
        resources.put("success", "Correcto!!!");
        resources.put("success_msg", "Contactos enviados correctamente.");
        resources.put("search_msg", "Buscando dispositivos...");
        resources.put("err_serv_search", "Fallo al buscar servicios");
        resources.put("connect_msg", "Conectando con dispositivo...");
    }

    /**
     * Looks the key up in the table; an unknown key gives null, and a null key throws
     * NullPointerException.
     */
    public Object handleGetObject(String key) {
        return resources.get(key);
    }
}
