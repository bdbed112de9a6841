/*
 * Provides a list screen that finds nearby Bluetooth devices and sends the exported contacts to
 * the one the user picks. The constructor starts an inquiry. deviceDiscovered collects devices
 * into remoteDevices, and inquiryCompleted shows their names and enables selection. Selecting a
 * device starts a service search. servicesDiscovered collects connection URLs, then runs the send
 * on the MIDlet's executor thread, and the result is shown as an alert whose OK exits. The flags
 * inquiry and service, together with remoteDevices, are shared between the listener callbacks and
 * the command handler.
 */
package hello;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class SelectRemoteDeviceScreen extends javax.microedition.lcdui.List {

	private final Migrate midlet;
	/**
	 * Has an empty label and is set as the IMPLICIT list's select command only once devices are
	 * listed.
	 */
	private final Command cmdSelectCommand = new Command("",
			javax.microedition.lcdui.Command.ITEM, 1);
	
	private final Command cmdRescan;
	private final Command cmdExit;
	private final Command cmdOk;

	private final String mOk;
	private final String mNoDev;
	private final String mRescan;
	private final String mRescanMsg;
	private final String mErrSend;

	/**
	 * Holds devices in the same order as the list entries, so getSelectedIndex indexes it
	 * directly; cleared on each new discovery and on selection.
	 */
	private Vector remoteDevices = new Vector();
	private boolean success = false;

	private DiscoveryAgent agent = null;
	private DiscoveryListener mDiscoveryListener = null;
	/**
	 * inquiry is true while an inquiry started by startDiscovery runs, so Exit can cancel it.
	 * service is true from device selection until the search ends or discovery restarts.
	 */
	private boolean inquiry, service;
	Vector URLS = new Vector();
	/**
	 * Asks getConnectionURL for URLs that require authentication and encryption.
	 */
	int ENCRYPTMODE = ServiceRecord.AUTHENTICATE_ENCRYPT;

	public SelectRemoteDeviceScreen(Migrate m) {
		super(m.mTitle, javax.microedition.lcdui.Choice.IMPLICIT);
		this.midlet = m;

		mRescan = (String) m.mBundle.handleGetObject("rescan");
		mOk = (String) m.mBundle.handleGetObject("ok");
		mNoDev = (String) m.mBundle.handleGetObject("no_dev");
		mRescanMsg = (String) m.mBundle.handleGetObject("rescan_msg");
		mErrSend = (String) m.mBundle.handleGetObject("err_send");

		cmdRescan = new Command(mRescan, Command.OK, 2);
		cmdExit = new Command(midlet.mExit, Command.EXIT, 0);
		cmdOk = new Command(mOk, Command.OK, 1);

		try {

			// Get the local device's DiscoveryAgent.
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();

			DiscoveryListener discoveryListener = new DiscoveryListener() {

				public void deviceDiscovered(RemoteDevice remoteDevice,
						DeviceClass deviceClass) {
					// Devices are only collected here; the list is rebuilt once the inquiry
					// completes.
					remoteDevices.addElement(remoteDevice);
				}

				public void inquiryCompleted(int inquiry_type) {
					inquiry = false;
					// Clears the status message so that the list holds only device entries.
					deleteAll();
					try {

						if (remoteDevices.size() > 0) {
							setSelectCommand(cmdSelectCommand);
							for (int i = 0; i < remoteDevices.size(); i++) {
								RemoteDevice di = ((RemoteDevice) remoteDevices
										.elementAt(i));

								// Stops filling the list if the user has already picked a device
								// and a service search is under way.
								if (service)
									return;

								try {
									// Asks the remote device for its name; a null name or an
									// IOException falls back to the address, so every device still
									// gets exactly one entry.
									String fnBTA = di.getFriendlyName(true);
									if (fnBTA != null)
										append(fnBTA, null);
									else {
										append(di.getBluetoothAddress(), null);
									}
								} catch (IOException e) {
									append(di.getBluetoothAddress(), null);
								}
							}
						} else {
							// With no devices found, discovery restarts with the no-device
							// message, so scanning repeats until a device appears or the user
							// exits.
							startDiscovery(mNoDev);
							return;
						}
					} catch (Exception e) {
						startDiscovery(mNoDev);
						return;
					}

					addCommand(cmdRescan);
				}

				public void serviceSearchCompleted(int transID, int respCode) {
					service = false;
					// A normal completion leaves the screen as servicesDiscovered set it. Errors,
					// no records or an unreachable device restart discovery. Any other code, such
					// as a terminated search, shows a retry error and a rescan prompt.
					switch (respCode) {
					case SERVICE_SEARCH_COMPLETED:
						break;
					case SERVICE_SEARCH_ERROR:
					case SERVICE_SEARCH_NO_RECORDS:
					case SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
						startDiscovery((String) midlet.mBundle
								.handleGetObject("err_rescan"));
						return;
					default:
						midlet.displayError(midlet.mError,
								(String) midlet.mBundle
										.handleGetObject("err_retry"));
						remoteDevices.removeAllElements();
						deleteAll();
						addCommand(cmdRescan);
						append(mRescanMsg, null);

					}
				}

				public void servicesDiscovered(int transID,
						ServiceRecord[] serviceRecords) {
					deleteAll();
					for (int i = 0; i < serviceRecords.length; i++) {
						String url = serviceRecords[i]
								.getConnectionURL(ENCRYPTMODE, false);
						if (url != null) {
							URLS.addElement(url);
						}
					}

					// No usable URL means nothing can be sent, so an error is shown and the list
					// offers a rescan.
					if (URLS.isEmpty()) {
						midlet.displayError(midlet.mError, mErrSend);
						removeCommand(cmdRescan);
						remoteDevices.removeAllElements();
						addCommand(cmdRescan);
						append(mRescanMsg, null);
						return;

					} else {
						removeCommand(cmdRescan);
						final String finalUrl = (String) URLS.elementAt(0);

						// The export and send run on the executor thread rather than inside the
						// Bluetooth callback.
						midlet.doInThread(new Runnable() {
							public void run() {

								int len = 0;
								int sent = 0;
								int remaining = 0;

								StreamConnection sc = null;
								OutputStream out = null;
								InputStream in = null;

								byte[] bytes = midlet.exportContacts();

								// A null payload means exportContacts failed, so no connection is
								// attempted.
								if (bytes == null) {
									showErrorAndExit();
									return;
								}

								try {
									len = bytes.length;
									remaining = len;

									append((String) midlet.mBundle
											.handleGetObject("transfer_stat"),
											null);

									// opens each found url in turn; the last one is used for sending
									for (int i = 0; i < URLS.size(); i++) {
										try {
											sc = (StreamConnection) Connector
													.open((String) URLS
															.elementAt(i));
											in = sc.openInputStream();
											out = sc.openOutputStream();

										} catch (Exception e) {
											closeStreams(in, out, sc);
											deleteAll();
											showErrorAndExit();
											return;
										}
									}
									int MTU = 256;
									// Each pass writes all remaining bytes in one call. For
									// example, with len 1000, sent goes from 0 to 1000 and
									// remaining from 1000 to 0, so the loop ends after one pass
									// with success set.
									while (true) {
										out.write(bytes, sent, remaining);
										out.flush();
										sent += remaining;
										remaining -= remaining;
										// finished sending data
										if (sent >= len) {
											success = true;
											// wait for client to receive data
											try {
												Thread.sleep(200);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											break;
										}
									}
								} catch (Exception e) {
									deleteAll();
									showErrorAndExit();
									return;
								} finally {
									// The connection is closed before the outcome is shown, on
									// both the success path and the error path.
									closeStreams(in, out, sc);
								}
								if (success) {
									Alert success = new Alert(
											(String) midlet.mBundle
													.handleGetObject("success"));
									success.setString((String) midlet.mBundle
											.handleGetObject("success_msg"));
									success.addCommand(cmdOk);
									success.setTimeout(Alert.FOREVER);
									// Pressing OK on the success alert ends the MIDlet.
									success.setCommandListener(new CommandListener() {

										public void commandAction(
												Command command, Displayable d) {
											if (cmdOk == command) {
												midlet.doExit();
											}
										}
									});
									deleteAll();
									Display.getDisplay(midlet).setCurrent(
											success);
								} else {
									deleteAll();
									showErrorAndExit();
								}
							}

						});
					}
				}
			};

			mDiscoveryListener = discoveryListener;
			startDiscovery((String) m.mBundle
					.handleGetObject("search_msg"));
			addCommand(cmdExit);
			setCommandListener(new CommandListener() {

				public void commandAction(Command command, Displayable d) {
					if (cmdSelectCommand == command) {

						try {
							// This relies on the list order matching remoteDevices, which
							// inquiryCompleted keeps by appending one entry per device.
							RemoteDevice rd = (RemoteDevice) remoteDevices
									.elementAt(getSelectedIndex());
							final UUID[] uuidSet = new UUID[1];
							uuidSet[0] = new UUID("0000123400001000800000805f9b34fb", false);

							deleteAll();
							remoteDevices.removeAllElements();
							removeCommand(cmdSelectCommand);
							removeCommand(cmdRescan);
							service = true;
							append((String) midlet.mBundle
									.handleGetObject("connect_msg"), null);
							// Searches the chosen device for records with the single UUID above; a
							// null attribute set requests only the default attributes.
							agent.searchServices(null, uuidSet, rd,
									discoveryListener);

						} catch (Exception ex) {
							midlet.displayError(
									(String) midlet.mBundle
											.handleGetObject("err_serv_search"),
									ex.getMessage());
						}
					} else if (cmdExit == command) {
						// A running inquiry is cancelled before the MIDlet exits.
						if (inquiry)
							agent.cancelInquiry(discoveryListener);

						midlet.doExit();
					} else if (cmdOk == command) {
						midlet.doExit();
					} else if (cmdRescan == command) {

						startDiscovery((String) midlet.mBundle
								.handleGetObject("search_msg"));
					}
				}
			});
		} catch (Exception e) {
			// If getting the local device or its agent fails, for example with Bluetooth off, the
			// screen shows the error text and offers only Exit.
			append(midlet.mError + " " + e.getMessage(), null);
			addCommand(cmdExit);
			setCommandListener(new CommandListener() {

				public void commandAction(Command command, Displayable d) {
					if (cmdExit == command) {
						midlet.doExit();
					}
				}
			});
		}
	}

	private void showErrorAndExit() {

		// Shows the send error, and OK ends the MIDlet; used for every failed send path.
		Alert error = new Alert(midlet.mError);
		error.setString(mErrSend);
		error.setTimeout(Alert.FOREVER);
		error.addCommand(cmdOk);
		error.setCommandListener(new CommandListener() {

			public void commandAction(Command command, Displayable d) {
				if (cmdOk == command) {
					midlet.doExit();
				}
			}
		});
		Display.getDisplay(midlet).setCurrent(error);
	}

	/**
	 * Resets the screen and the device list, then starts a general inquiry. inquiry records
	 * whether startInquiry accepted the request. Exceptions are only printed, which leaves the
	 * message on screen.
	 */
	private void startDiscovery(String message) {
		try {
			deleteAll();
			service = false;
			remoteDevices.removeAllElements();
			append(message, null);
			removeCommand(cmdRescan);
			if (!agent.startInquiry(DiscoveryAgent.GIAC, mDiscoveryListener)) {

				inquiry = false;

			} else {
				inquiry = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each close is attempted on its own, so a failure closing the input does not stop the output
	 * or the connection from being closed.
	 */
	private void closeStreams(InputStream in, OutputStream out,
			StreamConnection sc) {
		if (in != null) {
			try {
				in.close();
				in = null;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (out != null) {
			try {
				out.close();
				out = null;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (sc != null) {
			try {
				sc.close();
				sc = null;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
