/*
 * Connects to a separate secure-storage service and wraps its remote calls for checking and
 * formatting the SD card, listing keys and revoking them. startService must succeed and the
 * connection callback must have fired before any wrapper works, because mService stays null until
 * then. Until it is set, each wrapper catches the resulting exception and returns its failure
 * value.
 */
package com.symbol.osx.threatdetectionservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.symbol.osx.securestorage.ISecureStorageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SecureStorageManager {

    private ISecureStorageService mService = null;
    private Context mParentContext = null;
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.d("SStorage_Test_Manager", "SecureStorage service connection established");
            mService = ISecureStorageService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className)
        {
            Log.d("SStorage_Test_Manager", "SecureStorage service connection disconnected");
        }
    };

    /**
     * Binds at most once per manager. Once a context is stored, later calls skip the bind and
     * return true even if the connection has not been established yet.
     */
    public boolean startService(Context context)
    {
        if (null != context && null == mParentContext) {
            Intent serviceIntent = new Intent("com.symbol.osx.securestorage.SecureStorageController");
            serviceIntent.setPackage("com.symbol.osx.securestorage");

            // Starting the service before binding keeps it running after this client unbinds.
            context.startService(serviceIntent);

            if (!context.bindService(serviceIntent, mServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                return false;
            }
            mParentContext = context;
        }
        return (null != mParentContext);
    }

    public boolean isSdcardMounted()
    {
        boolean isSdcardMounted = false;

        try {
            isSdcardMounted = mService.isSdcardMounted();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return isSdcardMounted;
    }

    public boolean formatSdcard() {
        boolean retStatus = false;

        try {
            retStatus = mService.formatSdcard();
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return retStatus;

    }

    public boolean revokeEncryptKey(String keyName) {
        boolean retStatus = false;

        try {
            retStatus = mService.revokeEncryptKey(keyName);
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return retStatus;
    }

    public List<Bundle> getKeyList() {

        List<Bundle> keyList = null;

        try {
            keyList = mService.getKeyList();
        }

        catch (Exception e)
        {
            e.printStackTrace();
            // On failure, callers get an empty, read-only list instead of null.
            keyList = Collections.unmodifiableList(new ArrayList<Bundle>());
        }

        return keyList;
    }

    public boolean wipeAllKeys() {
        boolean retStatus = false;

        try {
            List<Bundle> keyList = getKeyList();

            // With no keys the result stays false, so an empty store reads as failure.
            if (keyList.size() > 0) {
                retStatus = true;
                for (int idx = 0; idx < keyList.size(); idx++) {
                    String keyName = keyList.get(idx).getString("KeyName");
                    // The &= keeps revoking the remaining keys after one fails, but any single
                    // failure makes the overall result false; for example true, false, true gives
                    // false.
                    retStatus &= revokeEncryptKey(keyName);
                }
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return retStatus;

    }
}
