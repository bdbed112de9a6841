/*
 * Part of the host: what a phone holds before Migrate runs (its contacts, call log, messages,
 * photos and settings), loaded when the phone is made from the data set named by the system
 * property "phone.data", a folder: its file "rows" has an item a line, tab-separated,
 *   content://AUTHORITY/PATH  column=value ...   a row of the phone's own providers (PlatformProvider);
 *                                                 "${storage}" in a value is the phone's shared storage,
 *                                                 a whole number is kept as a number, "name=" as null,
 *                                                 and "@=FILE" makes FILE (in the data set) the row's file;
 *   settings/system           name=value ...     the phone's system settings;
 * ("#" starts a comment line) and its folder "storage" is copied into the phone's shared storage.
 * The phone's storage has 16 GB free, or the megabytes given by the property "storage.free".
 */
package host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public final class PhoneData {
    private PhoneData() {
    }

    static void load(String dataSet) {
        // all of the phone's storage is one volume, 1 GB of it used
        int free = (int) (Long.getLong("storage.free", 16000) * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", free + (1 << 30) / ShadowStatFs.BLOCK_SIZE, free, free);
        if (dataSet == null) {
            return;
        }
        try {
            final File storage = Environment.getExternalStorageDirectory();
            final Path from = new File(dataSet, "storage").toPath();
            if (from.toFile().isDirectory()) {
                try (Stream<Path> files = Files.walk(from).filter(Files::isRegularFile)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        File to = new File(storage, from.relativize(file).toString());
                        to.getParentFile().mkdirs();
                        Files.copy(file, to.toPath());
                    }
                }
            }
            ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            for (String line : Files.readAllLines(new File(dataSet, "rows").toPath(), StandardCharsets.UTF_8)) {
                String[] item = line.split("\t");
                if (line.startsWith("#") || item.length < 2) {
                    continue;
                }
                ContentValues values = new ContentValues();
                String file = null;
                for (int i = 1; i < item.length; i++) {
                    String name = item[i].substring(0, item[i].indexOf('='));
                    String value = item[i].substring(name.length() + 1).replace("${storage}", storage.getPath());
                    if (name.equals("@")) {
                        file = value;
                    } else if (item[0].equals("settings/system")) {
                        Settings.System.putString(resolver, name, value);
                    } else if (value.isEmpty()) {
                        values.putNull(name);
                    } else if (value.matches("-?\\d{1,18}")) {
                        values.put(name, Long.valueOf(value));
                    } else {
                        values.put(name, value);
                    }
                }
                if (item[0].startsWith("content:")) {
                    Uri row = resolver.insert(Uri.parse(item[0]), values);
                    if (file != null) {
                        try (OutputStream out = resolver.openOutputStream(row)) {
                            out.write(Files.readAllBytes(new File(dataSet, file).toPath()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("data set " + dataSet, e);
        }
    }
}
