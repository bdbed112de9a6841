/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves: only the
 * members that the Migrate MIDlets call. The implementation is registered with MicroEmulator by
 * org.microemu.cldc.pim.VCardPIM.
 */
package javax.microedition.pim;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.microemu.microedition.ImplFactory;

/**
 * Lacks the other JSR-75 list types, modes and fromSerialFormat.
 */
public abstract class PIM {
	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;

	protected PIM() {
	}

	/** The PIM that MicroEmulator was given, or null on a phone without PIM. */
	public static PIM getInstance() {
		return (PIM) ImplFactory.getImplementation(PIM.class, PIM.class);
	}

	public abstract String[] listPIMLists(int pimListType);

	public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;

	public abstract String[] supportedSerialFormats(int pimListType);

	public abstract void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat)
			throws PIMException, UnsupportedEncodingException;
}
