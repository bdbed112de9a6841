/*
 * Stand-in for a feature phone's JSR-75 PIM implementation, for MicroEmulator: the phone's address
 * book is the vCard file named by the system property "pim.contacts.file" (one contact list,
 * "Contacts"). Start MicroEmulator with "--impl org.microemu.cldc.pim.VCardPIM": when that property
 * names a file, it registers this PIM and sets "microedition.pim.version", as a phone with PIM does;
 * when it is empty, the phone has no PIM.
 */
package org.microemu.cldc.pim;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;

public class VCardPIM extends PIM implements Implementation, ImplementationInitialization {
	public static final String FILE_PROPERTY = "pim.contacts.file";

	private static final String LIST_NAME = "Contacts";

	private static final String FORMAT = "VCARD/2.1";

	/** vCard property of each JSR-75 contact field, from ADDR (100) to URL (118). */
	private static final String[] PROPERTIES = { "ADR", "BDAY", "CLASS", "EMAIL", "LABEL", "FN", "N",
			"NICKNAME", "NOTE", "ORG", "PHOTO", null, "KEY", null, "REV", "TEL", "TITLE", "UID", "URL" };

	public void registerImplementation(Map parameters) {
		if (System.getProperty(FILE_PROPERTY, "").length() > 0) {
			ImplFactory.register(PIM.class, this);
			MIDletSystemProperties.setProperty("microedition.pim.version", "1.0");
		}
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public String[] listPIMLists(int pimListType) {
		return pimListType == CONTACT_LIST ? new String[] { LIST_NAME } : new String[0];
	}

	/**
	 * The mode argument is ignored, unlike JSR-75, where it limits what the opened list may do and
	 * an unknown mode throws IllegalArgumentException; here the file is also read anew on each
	 * open.
	 */
	public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
		if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
			throw new PIMException("No list " + name, PIMException.GENERAL_ERROR);
		}
		try {
			return new VCardList(readContacts(System.getProperty(FILE_PROPERTY)));
		} catch (IOException e) {
			throw new PIMException(e.toString(), PIMException.GENERAL_ERROR);
		}
	}

	/**
	 * The list type is ignored, so VCARD/2.1 comes back even for event or to-do lists, where
	 * JSR-75 gives the formats of that list type's items.
	 */
	public String[] supportedSerialFormats(int pimListType) {
		return new String[] { FORMAT };
	}

	public void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat)
			throws PIMException, UnsupportedEncodingException {
		if (!FORMAT.equals(dataFormat)) {
			throw new IllegalArgumentException(dataFormat);
		}
		StringBuffer vcard = new StringBuffer("BEGIN:VCARD\r\nVERSION:2.1\r\n");
		Vector lines = ((VCardContact) item).lines;
		for (int i = 0; i < lines.size(); i++) {
			vcard.append(((String[]) lines.elementAt(i))[1]).append("\r\n");
		}
		vcard.append("END:VCARD\r\n");
		// A null enc makes getBytes throw NullPointerException here, whereas JSR-75 takes a null
		// encoding to mean UTF-8.
		byte[] data = vcard.toString().getBytes(enc);
		try {
			os.write(data);
		} catch (IOException e) {
			throw new PIMException(e.toString(), PIMException.GENERAL_ERROR);
		}
	}

	private static int fieldOf(String property) {
		for (int i = 0; i < PROPERTIES.length; i++) {
			if (property.equals(PROPERTIES[i])) {
				return 100 + i;
			}
		}
		return -1;
	}

	/** The contacts of a vCard file; properties that are not contact fields are left out. */
	static Vector readContacts(String file) throws IOException {
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		String text = new String(bytes.toByteArray(), "UTF-8").replace("\r\n", "\n");
		text = text.replace("\n ", "").replace("\n\t", "");
		Vector contacts = new Vector();
		VCardContact contact = null;
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = line.substring(0, colon).toUpperCase();
			int semicolon = name.indexOf(';');
			String property = semicolon < 0 ? name : name.substring(0, semicolon);
			if (line.equalsIgnoreCase("BEGIN:VCARD")) {
				contact = new VCardContact();
			} else if (line.equalsIgnoreCase("END:VCARD") && contact != null) {
				contacts.addElement(contact);
				contact = null;
			} else if (contact != null && fieldOf(property) >= 0) {
				contact.lines.addElement(new String[] { String.valueOf(fieldOf(property)), line });
			}
		}
		return contacts;
	}

	static class VCardList implements PIMList {
		private final Vector contacts;

		private boolean closed;

		VCardList(Vector contacts) {
			this.contacts = contacts;
		}

		public Enumeration items() throws PIMException {
			if (closed) {
				throw new PIMException("List closed", PIMException.LIST_CLOSED);
			}
			return contacts.elements();
		}

		public boolean isSupportedField(int field) {
			return field >= 100 && field - 100 < PROPERTIES.length && PROPERTIES[field - 100] != null;
		}

		public void close() throws PIMException {
			if (closed) {
				throw new PIMException("List closed", PIMException.LIST_CLOSED);
			}
			closed = true;
		}
	}

	/** A contact: its vCard lines, each with the JSR-75 field it holds. */
	static class VCardContact implements Contact {
		final Vector lines = new Vector();

		public int countValues(int field) {
			int count = 0;
			for (int i = 0; i < lines.size(); i++) {
				if (Integer.parseInt(((String[]) lines.elementAt(i))[0]) == field) {
					count++;
				}
			}
			return count;
		}

		public void removeValue(int field, int index) {
			for (int i = 0; i < lines.size(); i++) {
				if (Integer.parseInt(((String[]) lines.elementAt(i))[0]) == field && index-- == 0) {
					lines.removeElementAt(i);
					return;
				}
			}
			throw new IndexOutOfBoundsException(field + "/" + index);
		}
	}
}
