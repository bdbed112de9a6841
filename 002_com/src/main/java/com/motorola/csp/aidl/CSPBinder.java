/*
 * Binds the caller to the service that handles the CSP interface's intent action, and hands the
 * callback a typed proxy. bindService builds a connection that wraps the raw binder with
 * CSP.Stub.asInterface. It then resolves the action to a concrete package and class and asks the
 * system to bind with BIND_AUTO_CREATE. The connection object itself is passed to the callback,
 * and Context.unbindService needs that object.
 */
package com.motorola.csp.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.motorola.csp.util.CSPLog;

public class CSPBinder {
    private static final String TAG = CSPBinder.class.getSimpleName();
    
    public interface Callback {
        void onServiceConnected(ServiceConnection connection, CSP proxy);
        void onServiceDisconnected();
    }
    
    public static boolean bindService(Context context, final Callback callback) {
        ServiceConnection connection = new ServiceConnection() {
            
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                CSPLog.d(TAG, "onServiceConnected");
                callback.onServiceConnected(this, CSP.Stub.asInterface(service));
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                CSPLog.d(TAG, "onServiceConnected");
                callback.onServiceDisconnected();
            }
        };
        Intent intent = new Intent(CSP.class.getName());
        // a service intent must be explicit (Android 5)
        ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
        // If no installed service handles the action, it returns false without binding. Otherwise
        // the result is whatever Context.bindService returns.
        if (service == null) {
            return false;
        }
        intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
        boolean ret = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return ret;
    }
}
