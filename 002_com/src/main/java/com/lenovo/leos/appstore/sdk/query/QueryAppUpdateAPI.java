/*
 * Public entry point for asking the store server whether a newer version of a package exists.
 * createInstance makes one shared instance, initialises AmsSession once and sets the log filter
 * from the host app's debuggable flag. manualQueryAppUpdate runs the request on a new thread.
 * queryAms sends a one-element list through AmsSession and parses the body only on HTTP 200. The
 * listener then gets true with the first updatable app, or false with null. autoQueryAppUpdate
 * wraps this with a listener that shows the update dialog on the activity's UI thread.
 */
package com.lenovo.leos.appstore.sdk.query;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lenovo.leos.appstore.sdk.query.net.AmsSession;
import com.lenovo.leos.appstore.sdk.query.net.HttpReturn;
import com.lenovo.leos.appstore.sdk.query.net.QueryUpgradeRequest;
import com.lenovo.leos.appstore.sdk.query.net.QueryUpgradeRequest.QueryUpgradeResponse;
import com.lenovo.leos.appstore.sdk.query.utils.LogHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class QueryAppUpdateAPI {
    /**
     * Called on the query thread, not the UI thread; if the query throws, it is not called at all.
     */
    public interface UpdateListener {
        public void onComplete(boolean ret, Application updateData);
    }
    private static final String TAG = "QueryAppUpdateAPI";

    private QueryAppUpdateAPI() {

    }

    private static QueryAppUpdateAPI queryAppUpdateApi = null;

    /**
     * The null checks make AmsSession.initAms and setDebug run only on the first call; later calls
     * with other contexts just return the same instance.
     */
    public static synchronized QueryAppUpdateAPI createInstance(Context context) {
        if (queryAppUpdateApi == null) {
            synchronized (QueryAppUpdateAPI.class) {
                if (queryAppUpdateApi == null) {
                    AmsSession.initAms(context);
                    queryAppUpdateApi = new QueryAppUpdateAPI();
                }
                boolean isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                setDebug(isDebug);
            }
        }

        return queryAppUpdateApi;
    }

    /**
     * Failures and "no update" results are silent here; only a successful reply with an app shows
     * the dialog.
     */
    public void autoQueryAppUpdate(final Activity activity, String packagename, String versioncode) {
        final QueryAppUpdateAPI.UpdateListener updateListener = new UpdateListener() {
            public void onComplete(boolean ret, final Application updatedApp) {
                if (ret && updatedApp != null) {
                    showAppUpdateDialog(activity, updatedApp);
                }
            }
        };
        manualQueryAppUpdate(activity, packagename, versioncode, updateListener);
    }

    public void showAppUpdateDialog(final Activity activity, final Application updateApp) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A finishing or destroyed activity cannot show a dialog, so the update is
                // dropped; isDestroyed exists only from API 17.
                if (activity == null || activity.isFinishing()
                        || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
                    return;
                }
                Dialog dialog = DialogHelper.getDialog(activity, updateApp);
                // getDialog returns null when the app has no package name or version
                if (dialog != null) {
                    dialog.show();
                }
            }
        });
    }

    public void manualQueryAppUpdate(final Context context, final String packagename,
            final String versioncode, final UpdateListener listener) {
        // Each call starts its own thread; concurrent calls are not merged or deduplicated.
        Thread queryThread = new Thread(new Runnable() {
            public void run() {
                final QueryUpgradeResponse queryResponse = queryAms(packagename, versioncode, context);
                // Only the first updatable app is reported; a successful reply with an empty list
                // counts as false, as does any failure.
                if (queryResponse.getIsSuccess() && queryResponse.getUpdatableApps().size() > 0) { // whether the 'app' query success
                    listener.onComplete(true, queryResponse.getUpdatableApps().get(0));
                } else {
                    listener.onComplete(false, null);
                }
            }
        });
        // Any exception from the query ends the thread after logging, so the listener receives no
        // callback for that call.
        queryThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LogHelper.e(TAG, "", e);
            }
        });
        queryThread.start();
    }

    /**
     * 尝试去查询应用市场应用列表
     * @param packagename   --- 指定的应用包名
     * @param versioncode   --- 指定的应用版本号
     */
    private QueryUpgradeResponse queryAms(String packagename, String versioncode, Context context) {
        List<Application> appList = createQueryInputParam(packagename, versioncode, context);
        QueryUpgradeRequest request = new QueryUpgradeRequest(context);
        request.setData(-1, appList);
        HttpReturn httpReturn = AmsSession.execute(context, request, null);
        final QueryUpgradeResponse queryResponse = new QueryUpgradeResponse();
        // Any other status leaves the response as newly constructed and unparsed, which the
        // caller's success check then sees.
        if (httpReturn.code == HttpURLConnection.HTTP_OK) {
            queryResponse.parseFrom(httpReturn.bytes);
        }
        return queryResponse;
    }

    private List<Application> createQueryInputParam(String packagename, String versioncode, Context context) {
        List<Application> appList = new ArrayList<Application>();
        Application app = new Application();
        app.setPackageName(packagename);
        app.setVersionCode(versioncode);
        PackageInfo info = null;
        try {
            // This looks up the calling app's own package, not packagename, so the flag below
            // describes the host app.
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.e(TAG, "", e);
        }
        // Not a system app gives "0"; a system app with an installed update gives "2"; a system
        // app without one gives "1". For example, flags with FLAG_SYSTEM set and
        // FLAG_UPDATED_SYSTEM_APP clear give "1".
        if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            //0： 非系统应用
            app.setSystemAppFlag("0");
        } else if ((info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            // 2：已更新的系统应用
            app.setSystemAppFlag("2");
        } else {
            //1:系统应用
            app.setSystemAppFlag("1");
        }
        appList.add(app);
        return appList;
    }

    /**
     * Debuggable builds set LogHelper's filter to Log.DEBUG and all others to Log.WARN.
     */
    private static void setDebug(boolean debug) {
        if (debug) {
            LogHelper.setFilter(Log.DEBUG);
        } else {
            LogHelper.setFilter(Log.WARN);
        }
    }

}
