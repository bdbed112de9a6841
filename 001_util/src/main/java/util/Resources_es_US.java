/*
 * Spanish (United States) screen texts for the contacts-transfer flow, keyed the same as the Spain
 * bundle but with Latin American wording such as "Buscar nuevamente" for rescan. The constructor
 * fills all 26 entries, and handleGetObject serves them by key.
 */
package util;

import java.util.Hashtable;

public class Resources_es_US extends ResourceBundle
{
    /**
     * Raw Hashtable of key to String; its contents are set only in the constructor.
     */
    private Hashtable resources = new Hashtable();

    public Resources_es_US()
    {
	 resources.put("cancel", "Cancelar");
	 resources.put("exit", "Salir");
	 resources.put("start", "Iniciar");
	 resources.put("next", "Siguiente");
	 // The rescan label is repeated word for word inside rescan_msg below, so changing one means
	 // changing the other.
	 resources.put("rescan", "Buscar nuevamente");
	 resources.put("ok", "Aceptar");
	 resources.put("app_bt", "Migración Contoso");
	 resources.put("app_qr", "Código QR");
	 resources.put("bt_start", "En tu nuevo teléfono, en la pantalla Pasos siguientes, selecciona Migrar y toca Siguiente. \u00A0Cuando se te solicite volver tu teléfono visible, selecciona Permitir. \u00A0En este teléfono, selecciona Iniciar");
	 resources.put("qr_start", "En tu nuevo teléfono, en la pantalla Pasos siguientes, selecciona Código QR y toca Siguiente. \u00A0En este teléfono, selecciona Iniciar y sigue las instrucciones para ver el código QR.");
	 resources.put("unsupp_app", "No se pueden transferir contactos desde este teléfono.");
	 resources.put("error", "Error.");
	 resources.put("err_qr", "No es posible cargar la imagen.");
	 resources.put("qr_read", "Leyendo contactos...");
	 resources.put("err_export", "No se pueden exportar los contactos");
	 resources.put("no_dev","No se encontraron dispositivos.  Buscando dispositivos nuevamente...");
	 resources.put("err_rescan","Error. Buscando dispositivos nuevamente...");
	 resources.put("err_retry","No se enviaron los contactos, reinténtalo.");
	 resources.put("err_send","No es posible enviar los contactos.");
	 resources.put("rescan_msg","Selecciona la opción Buscar nuevamente para buscar los dispositivos.");
	 resources.put("transfer_stat","Transfiriendo contactos...");
	 resources.put("success","Transferido.");
	 resources.put("success_msg","Contactos enviados.");
	 resources.put("search_msg","Buscando dispositivos...");
	 resources.put("err_serv_search","No se pudo realizar la búsqueda de servicios");
	 resources.put("connect_msg","Conectándose al dispositivo...");
    }

    /**
     * Hashtable lookup returning the text, or null when the key was never stored.
     */
    public Object handleGetObject(String key) 
    {
	 return resources.get(key);
    }

}
