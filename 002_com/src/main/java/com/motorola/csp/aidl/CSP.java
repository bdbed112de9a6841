/*
 * Defines the binder protocol between this app and the cloud service. Each interface method has a
 * transaction code. The caller's Proxy packs the arguments into one array behind an interface
 * token. The service's Stub checks the token, unpacks the array, calls its own implementation and
 * writes back a single Parcelable result. asInterface picks between the local object and a Proxy,
 * and both sides must agree on codes and layout, since each reads what the other writes.
 */
package com.motorola.csp.aidl;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Interface of Motorola's cloud service (CSP), another app, bound by this interface's name (see
 * CSPBinder). As the aidl tool makes it: Stub is the service's side, Proxy the caller's; each call
 * is one transaction, its arguments and its result parcelled.
 */
public interface CSP extends IInterface {

    /**
     * Results are all Parcelable types, so onTransact can send any of them with one
     * writeParcelable call.
     */
    VoidResult authorizeUser(String user, PendingIntent callback) throws RemoteException;

    BooleanResult isUserAuthorizationRequired(String user) throws RemoteException;

    CSPSettingsResult lookupSettings() throws RemoteException;

    VoidResult updateSettings(CSPSettings settings) throws RemoteException;

    CloudFileDetailsResult uploadFile(LocalFileDetails local) throws RemoteException;

    CloudFileDetailsResult updateFile(CloudFileDetails remote, LocalFileDetails local) throws RemoteException;

    CloudFileDetailsListResult listFiles(CloudFileFilter filter) throws RemoteException;

    VoidResult downloadFile(CloudFileDetails remote, LocalFileDetails local) throws RemoteException;

    VoidResult deleteFile(CloudFileDetails remote) throws RemoteException;

    public static abstract class Stub extends Binder implements CSP {
        /**
         * The interface's full class name. Proxy writes it as the interface token and onTransact
         * enforces it, so both apps must use the same package and name.
         */
        private static final String DESCRIPTOR = CSP.class.getName();
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in method order. A new method needs
         * a new code at the end, because renumbering would make an older copy on the other side
         * run the wrong method.
         */
        static final int TRANSACTION_authorizeUser = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isUserAuthorizationRequired = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_lookupSettings = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_updateSettings = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_uploadFile = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_updateFile = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_listFiles = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_downloadFile = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_deleteFile = FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object when the caller
            // is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static CSP asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the Stub object is used directly and calls skip parcelling;
            // otherwise every call goes through a Proxy over the binder.
            return iin instanceof CSP ? (CSP) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's interface-name query; every other code has its token checked
            // next.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Throws SecurityException when the token written by Proxy.call differs from
            // DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            // All arguments arrive as one Object array in the order Proxy wrote them. CSP's class
            // loader lets the Parcelable argument types of this package be rebuilt.
            Object[] a = data.readArray(CSP.class.getClassLoader());
            Parcelable res;
            switch (code) {
            case TRANSACTION_authorizeUser:
                // Argument positions match the Proxy calls: a[0] is the first parameter and a[1]
                // the second.
                res = authorizeUser((String) a[0], (PendingIntent) a[1]);
                break;
            case TRANSACTION_isUserAuthorizationRequired:
                res = isUserAuthorizationRequired((String) a[0]);
                break;
            case TRANSACTION_lookupSettings:
                res = lookupSettings();
                break;
            case TRANSACTION_updateSettings:
                res = updateSettings((CSPSettings) a[0]);
                break;
            case TRANSACTION_uploadFile:
                res = uploadFile((LocalFileDetails) a[0]);
                break;
            case TRANSACTION_updateFile:
                res = updateFile((CloudFileDetails) a[0], (LocalFileDetails) a[1]);
                break;
            case TRANSACTION_listFiles:
                res = listFiles((CloudFileFilter) a[0]);
                break;
            case TRANSACTION_downloadFile:
                res = downloadFile((CloudFileDetails) a[0], (LocalFileDetails) a[1]);
                break;
            case TRANSACTION_deleteFile:
                res = deleteFile((CloudFileDetails) a[0]);
                break;
            default:
                // Unknown codes fall back to Binder.onTransact, and no result is written here.
                return super.onTransact(code, data, reply, flags);
            }
            // The no-exception marker goes first because Proxy.call runs readException before
            // reading the result.
            reply.writeNoException();
            // writeParcelable also writes the result's class name, which readParcelable uses to
            // create the right result type.
            reply.writeParcelable(res, 0);
            return true;
        }

        private static class Proxy implements CSP {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Shared by every Proxy method. The parcels are recycled in finally even when transact
             * or readException throws. Flags 0 makes transact wait for the reply.
             */
            private Parcelable call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The varargs become the array that onTransact reads; a method with no
                    // arguments sends an empty array.
                    data.writeArray(args);
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; after
                    // writeNoException it does nothing.
                    reply.readException();
                    // Each Proxy method casts this to its declared result type, so the service
                    // must answer with that type or with null.
                    return reply.readParcelable(CSP.class.getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public VoidResult authorizeUser(String user, PendingIntent callback) throws RemoteException {
                return (VoidResult) call(TRANSACTION_authorizeUser, user, callback);
            }

            public BooleanResult isUserAuthorizationRequired(String user) throws RemoteException {
                return (BooleanResult) call(TRANSACTION_isUserAuthorizationRequired, user);
            }

            public CSPSettingsResult lookupSettings() throws RemoteException {
                return (CSPSettingsResult) call(TRANSACTION_lookupSettings);
            }

            public VoidResult updateSettings(CSPSettings settings) throws RemoteException {
                return (VoidResult) call(TRANSACTION_updateSettings, settings);
            }

            public CloudFileDetailsResult uploadFile(LocalFileDetails local) throws RemoteException {
                return (CloudFileDetailsResult) call(TRANSACTION_uploadFile, local);
            }

            public CloudFileDetailsResult updateFile(CloudFileDetails remote, LocalFileDetails local)
                    throws RemoteException {
                return (CloudFileDetailsResult) call(TRANSACTION_updateFile, remote, local);
            }

            public CloudFileDetailsListResult listFiles(CloudFileFilter filter) throws RemoteException {
                return (CloudFileDetailsListResult) call(TRANSACTION_listFiles, filter);
            }

            public VoidResult downloadFile(CloudFileDetails remote, LocalFileDetails local) throws RemoteException {
                return (VoidResult) call(TRANSACTION_downloadFile, remote, local);
            }

            public VoidResult deleteFile(CloudFileDetails remote) throws RemoteException {
                return (VoidResult) call(TRANSACTION_deleteFile, remote);
            }
        }
    }
}
