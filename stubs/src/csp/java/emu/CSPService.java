/*
 * Stand-in for Motorola's CSP cloud service, another app on the phone, which keeps the user's
 * files in the cloud (Google Drive) and which the app binds by the action com.motorola.csp.aidl.CSP.
 * The cloud here is a folder: each file uploaded is kept as ID, beside its details ID.properties.
 * Each instance is one phone's service: its own device id (set on the files it uploads), its own
 * settings, and the users the phone has authorized; the sign-in is a plain stand-in that grants at
 * once and sends the caller's callback. It implements the app's own CSP interface, so it is built
 * with the app's tests (002_com/pom.xml), and, as a service in another process, it is reached
 * through the interface's proxy and transactions.
 */
package emu;

import android.app.PendingIntent;
import android.os.IInterface;
import android.os.Parcel;

import com.motorola.csp.aidl.BooleanResult;
import com.motorola.csp.aidl.CSP;
import com.motorola.csp.aidl.CSPSettings;
import com.motorola.csp.aidl.CSPSettingsResult;
import com.motorola.csp.aidl.CloudFileDetails;
import com.motorola.csp.aidl.CloudFileDetailsListResult;
import com.motorola.csp.aidl.CloudFileDetailsResult;
import com.motorola.csp.aidl.CloudFileFilter;
import com.motorola.csp.aidl.LocalFileDetails;
import com.motorola.csp.aidl.VoidResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class CSPService extends CSP.Stub {
    private final File folder;
    private final CSPSettings settings = new CSPSettings();
    private final Set<String> authorized = new HashSet<String>();

    public CSPService(File folder, String deviceId) {
        this.folder = folder;
        folder.mkdirs();
        settings.setDeviceId(deviceId);
    }

    /** another process: no local interface */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        // Binder's own queryLocalInterface returns the interface attached under a matching
        // descriptor; null here makes CSP.Stub.asInterface wrap this object in its proxy instead,
        // so calls go through Parcels and onTransact as they would between processes.
        return null;
    }

    private static <T extends VoidResult> T failed(T result, Exception e) {
        result.setException(e);
        return result;
    }

    public VoidResult authorizeUser(String user, PendingIntent callback) {
        authorized.add(user);
        try {
            callback.send();
        } catch (PendingIntent.CanceledException e) {
            return failed(new VoidResult(), e);
        }
        return new VoidResult();
    }

    public BooleanResult isUserAuthorizationRequired(String user) {
        BooleanResult res = new BooleanResult();
        res.setResult(!authorized.contains(user));
        return res;
    }

    public CSPSettingsResult lookupSettings() {
        CSPSettingsResult res = new CSPSettingsResult();
        res.setSettings(settings);
        return res;
    }

    public VoidResult updateSettings(CSPSettings s) {
        settings.setUser(s.getUser());
        return new VoidResult();
    }

    public CloudFileDetailsResult uploadFile(LocalFileDetails local) {
        return updateFile(null, local);
    }

    public CloudFileDetailsResult updateFile(CloudFileDetails remote, LocalFileDetails local) {
        CloudFileDetailsResult res = new CloudFileDetailsResult();
        String id = remote == null ? UUID.randomUUID().toString() : remote.getGoogleDriveFileId();
        Properties p = new Properties();
        String[] values = {"id", id, "owningApp", local.getOwningApp(), "fileType", local.getFileType(),
                "originalLocation", local.getPath(), "owningAppVersion", local.getOwningAppVersion(),
                "fileTitle", local.getFileTitle(), "category", local.getCategory(),
                "sourceDeviceId", settings.getDeviceId(), "lastModifiedTime", "" + System.currentTimeMillis()};
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] != null) {
                p.setProperty(values[i], values[i + 1]);
            }
        }
        try {
            File data = new File(folder, id);
            Files.copy(new File(local.getPath()).toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
            p.setProperty("fileSize", "" + data.length());
            OutputStream out = new FileOutputStream(new File(folder, id + ".properties"));
            p.store(out, null);
            out.close();
        } catch (Exception e) {
            return failed(res, e);
        }
        res.setCloudFileDetails(details(p));
        return res;
    }

    public CloudFileDetailsListResult listFiles(CloudFileFilter filter) {
        CloudFileDetailsListResult res = new CloudFileDetailsListResult();
        List<CloudFileDetails> list = new ArrayList<CloudFileDetails>();
        try {
            for (File f : folder.listFiles()) {
                if (f.getName().endsWith(".properties")) {
                    Properties p = new Properties();
                    InputStream in = new FileInputStream(f);
                    p.load(in);
                    in.close();
                    if (matches(filter.getCategory(), p.getProperty("category"))
                            && matches(filter.getFileType(), p.getProperty("fileType"))
                            && matches(filter.getOwningApp(), p.getProperty("owningApp"))
                            && matches(filter.getOwningAppVersion(), p.getProperty("owningAppVersion"))) {
                        list.add(details(p));
                    }
                }
            }
        } catch (Exception e) {
            return failed(res, e);
        }
        res.setCloudFileDetailsList(list);
        return res;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    public VoidResult downloadFile(CloudFileDetails remote, LocalFileDetails local) {
        try {
            Files.copy(new File(folder, remote.getGoogleDriveFileId()).toPath(), new File(local.getPath()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            return failed(new VoidResult(), e);
        }
        return new VoidResult();
    }

    public VoidResult deleteFile(CloudFileDetails remote) {
        String id = remote.getGoogleDriveFileId();
        if (!new File(folder, id).delete() | !new File(folder, id + ".properties").delete()) {
            return failed(new VoidResult(), new FileNotFoundException(id));
        }
        return new VoidResult();
    }

    /** the details, in the parcel form of CloudFileDetails */
    private static CloudFileDetails details(Properties p) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        for (String key : new String[] {"id", "owningApp", "fileType", "originalLocation", "owningAppVersion"}) {
            parcel.writeString(p.getProperty(key));
        }
        parcel.writeLong(Long.parseLong(p.getProperty("fileSize")));
        parcel.writeLong(Long.parseLong(p.getProperty("lastModifiedTime")));
        for (String key : new String[] {"fileTitle", "category", "sourceDeviceId"}) {
            parcel.writeString(p.getProperty(key));
        }
        parcel.setDataPosition(0);
        CloudFileDetails details = CloudFileDetails.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return details;
    }
}
