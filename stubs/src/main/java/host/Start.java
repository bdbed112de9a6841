/*
 * The start of the Android app on the host (host.Phone): the phone given by -Dphone (default "moto",
 * the Motorola phone on API 22 with Migrate preloaded) starts Migrate from its launcher; each line
 * of standard input is a user's action (see Phone.act), "quit" or the end of input ends the run.
 * Run as a JUnit class so that Robolectric sets the phone up: see the README.
 */
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostContext.class, HostActivity.class, HostResultReceiver.class, WifiDirectRadio.class,
        WifiRadio.class, Bluetooth.class})
public class Start {
    @Test
    public void phone() throws IOException {
        Phone.device(System.getProperty("phone", "moto"));
        Phone phone = new Phone(System.out);
        phone.launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            if (line.trim().length() > 0) {
                phone.act(line.trim());
            }
        }
    }
}
