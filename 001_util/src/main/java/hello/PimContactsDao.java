package hello;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/** Reads the phone's address book through JSR-75 PIM. */
public class PimContactsDao {

	/** The JSR-75 PIM version of the phone, or null when the phone has no PIM. */
	public static String getPimVersion() {
		return System.getProperty("microedition.pim.version");
	}

	/** The items of every contact list of the phone. */
	public Vector loadAllContacts() throws PIMException {
		Vector contacts = new Vector();
		PIM pim = PIM.getInstance();
		String[] lists = pim.listPIMLists(PIM.CONTACT_LIST);
		for (int i = 0; i < lists.length; i++) {
			PIMList list = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, lists[i]);
			for (Enumeration items = list.items(); items.hasMoreElements();) {
				contacts.addElement(items.nextElement());
			}
			list.close();
		}
		return contacts;
	}
}
