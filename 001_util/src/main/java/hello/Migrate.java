/*
 * Lets the user export the phone's contacts and send them over Bluetooth. startApp loads the
 * localized resource bundle, falling back to en-US, and checks for PIM and Bluetooth support. It
 * then shows a start/cancel alert and starts the single background executor thread. Choosing Start
 * opens SelectRemoteDeviceScreen, which calls back into exportContacts, doInThread, displayError
 * and doExit. exportContacts turns every contact into one byte payload, or returns null after
 * storing error text in mExpErr. doExportInternal writes the same payload to a file on the
 * executor thread.
 */
package hello;

import executor.ExecutorThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

import util.ResourceBundle;

public class Migrate extends MIDlet implements CommandListener {
	private Command mCmdExit;
	/**
	 * Localized labels are null until startApp reads them from mBundle; mTitle, mExit, mError and
	 * mBundle are also read by SelectRemoteDeviceScreen.
	 */
	protected String mExit;
	protected String mStart;
	protected String mCancel;

	protected String mTitle;
	protected String mNext;
	protected String mError;

	protected String mQrMsg;
	/**
	 * Used as the title of export error alerts; set to the bundle's err_export text when Start is
	 * chosen, and replaced with exception text when exportContacts fails.
	 */
	protected String mExpErr;
	private final ExecutorThread executorThread = new ExecutorThread();
	/**
	 * startApp can run more than once in a MIDlet's life, so this flag keeps executorThread from
	 * being started twice.
	 */
	private boolean executorStarted = false;
	private Vector pimItems;
	private PimContactsDao dao;
	private javax.microedition.lcdui.Alert mAlert;
	private final javax.microedition.lcdui.Display mDisplay;
	private javax.microedition.lcdui.Command mBtCmdCancel;
	private Command mBtCmdStart;

	private String mDevice = null;

	protected ResourceBundle mBundle = null;
	private String mLocale = null;

	public Migrate() {
		// If the platform reports no locale, en-US is assumed.
		mLocale = System.getProperty("microedition.locale");
		if (mLocale == null) {
			mLocale = "en-US";
		}

		this.mDisplay = Display.getDisplay(this);

		mDevice = System.getProperty("microedition.platform");
	}

	protected void startApp() throws MIDletStateChangeException {

		// Locale varies based on languages
		mBundle = ResourceBundle.getBundle("Resources", mLocale);
		// If there is no bundle for the device locale, the en-US bundle is tried before giving up.
		if (mBundle == null) {
			mLocale = "en-US";
			mBundle = ResourceBundle.getBundle("Resources", mLocale);
		}

		// Without any bundle there are no localized strings, so a hard-coded English alert is
		// shown and startup stops here.
		if (mBundle == null) {
			mAlert = new javax.microedition.lcdui.Alert("Error!!!");
			mAlert.setString("Cannot transfer contacts from this phone!");
			mAlert.setTimeout(Alert.FOREVER);
			mAlert.addCommand(new javax.microedition.lcdui.Command("Exit", javax.microedition.lcdui.Command.EXIT, 1));
			mAlert.setCommandListener(this);
			javax.microedition.lcdui.Display.getDisplay(this).setCurrent(mAlert);
			return;
		}

		// When PIM is unavailable, a plain unsupported alert is shown and no commands, DAO or
		// executor are set up.
		if (PimContactsDao.getPimVersion() == null) {
			javax.microedition.lcdui.Display.getDisplay(this).setCurrent(new javax.microedition.lcdui.Alert((String)mBundle.handleGetObject("unsupp_app")));
			return;
		}

		mError = (String) mBundle.handleGetObject("error");
		mExit = (String) mBundle.handleGetObject("exit");
		mCancel = (String) mBundle.handleGetObject("cancel");
		mStart = (String) mBundle.handleGetObject("start");

		mCmdExit = new Command(mExit, javax.microedition.lcdui.Command.EXIT, 1);

		mBtCmdCancel = new javax.microedition.lcdui.Command(mCancel, javax.microedition.lcdui.Command.EXIT, 1);
		mBtCmdStart = new javax.microedition.lcdui.Command(mStart, javax.microedition.lcdui.Command.OK, 1);
		String appMsg = (String) mBundle.handleGetObject("bt_start");
		mTitle = (String) mBundle.handleGetObject("app_bt");

		// If the Bluetooth version property is missing, the API is probed by loading
		// DiscoveryAgent. If the class loads, the normal start alert is built. Otherwise an
		// unsupported message with only Cancel is shown.
		if (System.getProperty("bluetooth.api.version") == null) {

			try {
				Class.forName("javax.bluetooth.DiscoveryAgent");
				mAlert = new javax.microedition.lcdui.Alert(mTitle);
				mAlert.setString(appMsg);
				mAlert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
				// dao must exist before exportContacts runs, so export works only after startApp
				// reaches this point.
				dao = new PimContactsDao();
				if (!executorStarted) {
					executorThread.start();
					executorStarted = true;
				}
				mAlert.addCommand(mBtCmdStart);
				mAlert.addCommand(mBtCmdCancel);
				mAlert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
			} catch (ClassNotFoundException e) {
				mAlert = new javax.microedition.lcdui.Alert(mTitle);
				mAlert.setString((String) mBundle.handleGetObject("unsupp_app"));
				mAlert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
				mAlert.addCommand(mBtCmdCancel);
				mAlert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);

			}
		} else {

			mAlert = new javax.microedition.lcdui.Alert(mTitle);
			mAlert.setString(appMsg);
			mAlert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
			dao = new PimContactsDao();
			if (!executorStarted) {
				executorThread.start();
				executorStarted = true;
			}
			mAlert.addCommand(mBtCmdStart);
			mAlert.addCommand(mBtCmdCancel);
		}

		// Whichever alert was built above routes its commands to commandAction.
		mAlert.setCommandListener(this);
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(mAlert);

	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	public void displayError(String title, String text) {
		Display.getDisplay(this).setCurrent(
				new Alert(title, text, null, AlertType.ERROR));
	}

	public void displayDialog(String title, String text) {
		Display.getDisplay(this).setCurrent(
				new Alert(title, text, null, AlertType.INFO));
	}

	/**
	 * Both background jobs in this code, the Bluetooth send and the file export, are queued
	 * through here onto executorThread.
	 */
	public void doInThread(Runnable runnable) {
		executorThread.doInThread(runnable);
	}

	public void doExit() {
		notifyDestroyed();
	}

	/**
	 * Any exception while building the device screen is swallowed, and the start alert stays on
	 * screen.
	 */
	private void doExport() {
		try {
			Display.getDisplay(this).setCurrent(new SelectRemoteDeviceScreen(this));
		} catch (Exception e) {
		}
	}

	public void commandAction(Command command,
			javax.microedition.lcdui.Displayable displayable) {
		if (command == mBtCmdStart) {
			mExpErr = (String) mBundle.handleGetObject("err_export");
			doExport();
		} else if (command == mBtCmdCancel) {
			// Destroy and exit
			try {
				// destroyApp has no body here, so the exit itself comes from notifyDestroyed.
				destroyApp(true);
			} catch (MIDletStateChangeException ex) {
				ex.printStackTrace();
			}
			notifyDestroyed();
		}
	}

	/**
	 * Builds the payload as a "MIGRATE=<platform>\n" line, left out if the property is null, then
	 * "CONTACT_COUNT=<n>\n", then each contact serialized in turn. For example, two contacts give
	 * the header "CONTACT_COUNT=2\n" followed by two serialized items. Any exception leaves its
	 * text in mExpErr and returns null.
	 */
	public byte[] exportContacts() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String platform = System.getProperty("microedition.platform");
		try {
			if (platform != null) {
				platform = "MIGRATE=" + platform + "\n";
				// The header lines use the platform default encoding, while the items themselves
				// are serialized as UTF-8.
				bos.write(platform.getBytes());
			}
			pimItems = dao.loadAllContacts();

			String contactsCount = "CONTACT_COUNT=" + pimItems.size() + "\n";
			bos.write(contactsCount.getBytes());
			for (int i = 0; i < pimItems.size(); i++) {

				doExport(bos, (PIMItem) pimItems.elementAt(i));
			}
			return bos.toByteArray();

		} catch (UnsupportedEncodingException e) {
			mExpErr = e.toString();
		} catch (PIMException e) {
			mExpErr = e.toString() + e.getReason();
		} catch (Exception e) {
			mExpErr = e.toString();
		}
		return null;
	}

	/**
	 * Writes the payload to url + "contacts.vcf", so url must end with a path separator. The write
	 * runs on the executor thread.
	 */
	void doExportInternal(String url) {
		final String u = url;
		doInThread(new Runnable() {
			public void run() {

				FileConnection fc = null;
				OutputStream os = null;
				try {
					String contactsFile = u + "contacts.vcf";
					fc = (FileConnection) Connector.open(contactsFile);
					// An existing file is truncated to zero length so that content from an older,
					// longer export does not remain after the new data.
					if (!fc.exists()) {
						fc.create();
					} else {
						fc.truncate(0);
					}
					os = fc.openOutputStream();
					os.write(exportContacts());
				} catch (IOException e) {
					e.printStackTrace();
					// mExpErr, set when Start was chosen, serves as the alert title, and the
					// IOException message as its body.
					Migrate.this.displayError(mExpErr, e.getMessage());
					return;
				} finally {
					if (os != null) {
						try {
							os.flush();
							os.close();
						} catch (IOException ignore) {
						}
					}

					if (fc != null) {
						try {
							fc.close();
						} catch (IOException ignore) {
						}
					}
				}
				// This alert is reached only when no IOException occurred, after both streams were
				// closed.
				javax.microedition.lcdui.Display.getDisplay(Migrate.this).setCurrent(
						new javax.microedition.lcdui.Alert("Exported to", u,
						null,
						javax.microedition.lcdui.AlertType.INFO));
			}
		});
	}

	/**
	 * Serializes one contact with the first serial format the PIM implementation lists for contact
	 * lists, encoded as UTF-8.
	 */
	private void doExport(OutputStream os, PIMItem pimItem)
			throws PIMException, UnsupportedEncodingException {
		PIM pim = PIM.getInstance();
		String fmt = pim.supportedSerialFormats(PIM.CONTACT_LIST)[0];
		pim.toSerialFormat(pimItem, os, "UTF-8", fmt);
	}
}
