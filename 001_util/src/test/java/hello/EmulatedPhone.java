package hello;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import emu.NewPhoneReceiver;

/** Test helper: the MIDlet on a phone emulated by MicroEmulator (headless), worked as a user does. */
public class EmulatedPhone {
	/**
	 * The limit in milliseconds (60 s) for waitFor's polling and for joining the new phone's
	 * thread.
	 */
	private static final long TIMEOUT = 60000;

	/** Starts hello.Migrate; with an address book the phone has PIM over it, without one it has none. */
	public static void start(File addressBook) {
		// Without a PIM implementation named, the MIDlet runs with no PIM at all.
		if (addressBook == null) {
			Headless.main(new String[] { "--usesystemclassloader", "hello.Migrate" });
		} else {
			// The property is set before Headless.main, so it is already in place when the MIDlet
			// starts.
			System.setProperty("pim.contacts.file", addressBook.getPath());
			Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.pim.VCardPIM",
					"hello.Migrate" });
		}
	}

	/** An address book of n contacts, "Contact 1" to "Contact n", each with two numbers, an email, an address and a note. */
	public static File addressBook(int n) throws IOException {
		File file = File.createTempFile("contacts", ".vcf");
		file.deleteOnExit();
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		for (int i = 1; i <= n; i++) {
			// Adding i to 1000000 keeps the number suffix at seven digits for i up to 8999999. For
			// example, i = 1 gives +15551000001 and +15552000001.
			out.write("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Contact;" + i + ";;;\r\nFN:Contact " + i + "\r\nTEL;CELL:+1555"
					+ (1000000 + i) + "\r\nTEL;HOME:+1555" + (2000000 + i) + "\r\nEMAIL;INTERNET:contact" + i
					+ "@example.com\r\nLABEL;HOME:" + i + " Main Street, Springfield\r\nNOTE:note " + i + "\r\nEND:VCARD\r\n");
		}
		// Closing flushes the writer. Without it the file could still be short or empty when the
		// MIDlet reads it.
		out.close();
		return file;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the screen is of the given kind (Alert, List, Canvas...) and a command of that label is on it. */
	public static Displayable waitFor(Class screen, String command) throws InterruptedException {
		// The sleep is the loop update, so the first check runs at once. Later checks come every
		// 50 ms until TIMEOUT.
		for (long end = System.currentTimeMillis() + TIMEOUT; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Displayable current = display().getCurrent();
			if (screen.isInstance(current) && (command == null || command(current, command) != null)) {
				return current;
			}
		}
		Displayable current = display().getCurrent();
		// On failure, the first item of a List is added because error screens put their message
		// there.
		String shown = current instanceof List && ((List) current).size() > 0 ? ((List) current).getString(0) : "";
		throw new AssertionError("no " + screen.getName() + " with " + command + " but " + current + " " + shown);
	}

	/**
	 * Looks through the commands of the UI now shown. Returns null when none has that label; label
	 * must not be null.
	 */
	static Command command(Displayable screen, String label) {
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (label.equals(command.getLabel())) {
				return command;
			}
		}
		return null;
	}

	/** Presses the command of that label on the current screen. */
	public static void press(String label) throws InterruptedException {
		// The label must already be on the current screen, so call waitFor first.
		Displayable current = display().getCurrent();
		display().commandAction(command(current, label), current);
	}

	/** What the screen shows now, as RGB pixels of a width x height image. */
	public static int[] screen(int width, int height) {
		// Image.createImage(width, height) gives a mutable image, and only a mutable image has
		// Graphics to paint on.
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		display().paint(g);
		// One int per pixel, row after row, with a scanlength of width.
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		return rgb;
	}

	/**
	 * The Bluetooth path on emulated air: the stand-in new phone waits for the MIDlet, the user
	 * starts, picks the one device found and gets the success alert; returns what the new phone got.
	 */
	public static String sendOverBluetooth(int contacts) throws Exception {
		// the old phone's stack serves every thread of the MIDlet; the new phone's thread has its own
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		// The new phone writes what it received here. It is read only after its thread is joined.
		final File received = File.createTempFile("received", ".txt");
		received.deleteOnExit();
		// Started before the MIDlet, so the receiving device is already there when the MIDlet
		// searches.
		Thread newPhone = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					NewPhoneReceiver.receive(received.getPath());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		start(addressBook(contacts));
		waitFor(Alert.class, "Start");
		press("Start");
		List devices = (List) waitFor(List.class, "Rescan");
		// Selecting an item does not act on it. The select command is then fired as the select key
		// would fire it.
		devices.setSelectedIndex(0, true);
		// The List keeps its select command in a private field, which is read by reflection.
		java.lang.reflect.Field select = List.class.getDeclaredField("selCommand");
		select.setAccessible(true);
		display().commandAction((Command) select.get(devices), devices);
		Alert success = (Alert) waitFor(Alert.class, "OK");
		// Joining ensures the receiver has finished writing. After TIMEOUT the file is read as it
		// stands.
		newPhone.join(TIMEOUT);
		// The alert title comes first, then the file. The tests split the result on line breaks in
		// that order.
		return success.getTitle() + "\n" + new String(java.nio.file.Files.readAllBytes(received.toPath()), "UTF-8");
	}
}
