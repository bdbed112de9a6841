/*
 * Part of the host: the air between two phones, each its own process. A folder named by the system
 * property "air" holds what one phone's radio sends out and the other's picks up (the Wi-Fi Direct
 * group the new phone makes, "group": its SSID and passphrase; the old phone that joined it,
 * "client"), and what the new phone's screen shows, "screen.png": the old phone's camera (the
 * scanner's zxing.capture.file) looks at it. Without the setting nothing goes out.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

public final class Air {
    private static Bitmap shown;

    private Air() {
    }

    /** The old phone's camera looks at the other phone's screen, unless told to look elsewhere. */
    static void device() {
        if (System.getProperty("air") != null && System.getProperty("zxing.capture.file") == null) {
            System.setProperty("zxing.capture.file", new File(System.getProperty("air"), "screen.png").getPath());
        }
    }

    /** Lines of what is in the air under the name, or null. */
    static String[] read(String name) {
        try {
            File file = new File(System.getProperty("air", ""), name);
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n") : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Sends the text out under the name (null takes it back), whole at once. */
    static void write(String name, String text) {
        if (System.getProperty("air") != null) {
            File file = new File(System.getProperty("air"), name);
            if (text == null) {
                file.delete();
            } else {
                write(file, text.getBytes(StandardCharsets.UTF_8), null);
            }
        }
    }

    private static void write(File file, byte[] bytes, Bitmap picture) {
        File part = new File(file.getPath() + ".part");
        part.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(part)) {
            if (picture != null) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(bytes);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        part.renameTo(file);
    }

    /** The radio's broadcast, delivered on the phone's main thread as Android does. */
    static void broadcast(Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }

    /** What the screen shows as a picture (the first image in view) goes out as screen.png; no picture, none. */
    static void screen(Activity top) {
        Bitmap picture = top == null || System.getProperty("air") == null ? null : picture(top.getWindow().getDecorView());
        if (picture != shown) {
            shown = picture;
            File screen = new File(System.getProperty("air"), "screen.png");
            if (picture == null) {
                screen.delete();
            } else {
                write(screen, null, picture);
            }
        }
    }

    private static Bitmap picture(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Bitmap picture = picture(((ViewGroup) view).getChildAt(i));
            if (picture != null) {
                return picture;
            }
        }
        return null;
    }
}
