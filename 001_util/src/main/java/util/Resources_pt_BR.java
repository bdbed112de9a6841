/*
 * Holds Brazilian Portuguese display text, keyed by short identifiers such as cancel, no_dev or
 * success_msg. The constructor fills one table once, and handleGetObject answers every later
 * lookup from it. The table only ever holds the 26 entries put here, since nothing else in the
 * class writes to it.
 */
package util;

import java.util.Hashtable;

public class Resources_pt_BR extends ResourceBundle {
	/**
	 * Raw Hashtable from String key to String text. It is private and written only by the
	 * constructor, so after construction it is only read.
	 */
	private Hashtable resources = new Hashtable();
	/**
	 * Every key used here also appears in the Russian and Swedish tables, so a key found here is
	 * found in the other locales shown.
	 */
	public Resources_pt_BR() {
		resources.put("cancel", "Cancelar");
		resources.put("exit", "Sair");
		resources.put("start", "Iniciar");
		resources.put("next", "Próxima");
		resources.put("rescan", "Procurar novamente");
		resources.put("ok", "OK");
		resources.put("app_bt", "Migração Motorola");
		resources.put("app_qr", "Código QR");
		resources.put("bt_start", "Em seu novo telefone, na tela Próximas etapas, selecione Migração Motorola e, em seguida, toque em Próximo. Quando for solicitado a tornar seu telefone detectável, escolha Permitir. \u00A0Neste telefone, selecione Iniciar");
		resources.put("qr_start", "Em seu novo telefone, na tela Próximas etapas, selecione Código QR e, em seguida, toque em Próximo. Neste telefone, selecione Iniciar e siga as instruções para visualizar o código QR.");
		resources.put("unsupp_app", "Não é possível transferir contatos deste telefone.");
		resources.put("error", "Erro.");
		resources.put("err_qr", "Falha ao carregar imagem.");
		resources.put("qr_read", "Lendo contatos...");
		resources.put("err_export", "Não é possível exportar contatos");
		resources.put("no_dev", "Nenhum dispositivo encontrado.  Procurando novamente por dispositivos...");
		resources.put("err_rescan", "Erro. Procurando novamente por dispositivos...");
		resources.put("err_retry", "Contatos não enviados, tente novamente.");
		resources.put("err_send", "Não é possível enviar contatos.");
		resources.put("rescan_msg", "Selecione a opção Procurar novamente para procurar novamente por dispositivos.");
		resources.put("transfer_stat", "Transferindo contatos...");
		resources.put("success", "Concluído.");
		resources.put("success_msg", "Contatos enviados.");
		resources.put("search_msg", "Buscando dispositivos...");
		resources.put("err_serv_search", "Falha na busca de serviços");
		resources.put("connect_msg", "Conectando ao dispositivo...");
	}

	/**
	 * Hashtable.get returns null for a key not put in the constructor, and throws
	 * NullPointerException for a null key.
	 */
	public Object handleGetObject(String key) {
		return resources.get(key);
	}
}
