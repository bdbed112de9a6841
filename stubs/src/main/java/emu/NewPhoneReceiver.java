/*
 * Stand-in for the new phone's Bluetooth end when the MIDlet sends over Bluetooth (the new phone is
 * a device): on bluecove's emulator stack (-Dbluecove.stack=emulator) it serves the Migrate UUID,
 * takes one connection and writes what it receives to the file named by its argument.
 * Start it first with -Dbluecove.emu.rmiRegistry=true: it then also hosts the emulated air that
 * MicroEmulator's bluecove joins.
 */
package emu;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class NewPhoneReceiver {
	public static final String URL = "btspp://localhost:0000123400001000800000805f9b34fb;name=Migrate";

	public static void main(String[] args) throws IOException {
		receive(args[0]);
		System.exit(0);
	}

	public static void receive(String file) throws IOException {
		StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open(URL);
		System.out.println("Waiting for the old phone on " + URL);
		StreamConnection connection = server.acceptAndOpen();
		InputStream in = connection.openInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
			in.close();
			connection.close();
			server.close();
		}
		System.out.println("Received into " + file);
	}
}
