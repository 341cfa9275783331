// Stand-in for the binder interface of the device's Secure Storage service; called members only.
package com.symbol.osx.securestorage;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface ISecureStorageService extends IInterface
{
    public boolean isSdcardMounted() throws RemoteException;

    public boolean formatSdcard() throws RemoteException;

    public boolean revokeEncryptKey(String keyName) throws RemoteException;

    public List<Bundle> getKeyList() throws RemoteException;

    public static abstract class Stub extends Binder implements ISecureStorageService
    {
        private static final String DESCRIPTOR = "com.symbol.osx.securestorage.ISecureStorageService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISecureStorageService asInterface(IBinder binder) {
            // A binder that has no local interface gives null here, whereas a generated AIDL Stub
            // wraps such a binder in a proxy.
            return (binder == null) ? null : (ISecureStorageService) binder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
