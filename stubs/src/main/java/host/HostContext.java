/*
 * Part of the host (Robolectric plays the phone's Android): Android creates an app's service when
 * it is first started or bound, and hands its binder to whoever binds it. Robolectric only records
 * those calls; this shadow of the app's Context does what the system does for the app's own
 * services. Use it with @Config(shadows = HostContext.class).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContext extends ShadowContextImpl {
    /** The app's services that are running, by class name. */
    static final Map<String, ServiceController<? extends Service>> running =
            new HashMap<String, ServiceController<? extends Service>>();

    private static int startId;

    @Resetter
    public static void reset() {
        running.clear();
        startId = 0;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        Service service = service(intent);
        if (service != null) {
            service.onStartCommand(intent, 0, ++startId);
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Service service = service(intent);
        if (service != null) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(service, service.getClass()), service.onBind(intent));
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        ComponentName name = component(intent);
        ServiceController<? extends Service> controller = name == null ? null : running.remove(name.getClassName());
        if (controller != null) {
            // Android destroys a service on its main thread, whichever thread stopped it
            new Handler(Looper.getMainLooper()).post(controller::destroy);
        }
        return super.stopService(intent);
    }

    private static ComponentName component(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /** The app's running service that the intent names, created first if need be; null for others. */
    @SuppressWarnings("unchecked")
    static Service service(Intent intent) {
        ComponentName name = component(intent);
        if (name == null || !name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        ServiceController<? extends Service> controller = running.get(name.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name.getClassName()), intent);
                // created at once, without running what waits on the main thread (the controller's create() does)
                controller.get().onCreate();
            } catch (ClassNotFoundException e) {
                return null;
            }
            running.put(name.getClassName(), controller);
        }
        return controller.get();
    }
}
