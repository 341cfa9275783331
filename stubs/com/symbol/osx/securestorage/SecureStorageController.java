// Stand-in for the device's Secure Storage service: each key is a file in a key folder,
// and the SD card is a folder, mounted while it exists.
package com.symbol.osx.securestorage;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SecureStorageController extends ISecureStorageService.Stub
{
    private final File keyFolder;
    private final File sdcardFolder;

    public SecureStorageController(File keyFolder, File sdcardFolder) {
        this.keyFolder = keyFolder;
        this.sdcardFolder = sdcardFolder;
    }

    public boolean isSdcardMounted() {
        return sdcardFolder.isDirectory();
    }

    public boolean formatSdcard() {
        return isSdcardMounted() && emptyFolder(sdcardFolder);
    }

    public boolean revokeEncryptKey(String keyName) {
        return new File(keyFolder, keyName).delete();
    }

    public List<Bundle> getKeyList() {
        List<Bundle> keyList = new ArrayList<Bundle>();
        String[] names = keyFolder.list();
        if (names != null) {
            for (String name : names) {
                Bundle key = new Bundle();
                key.putString("KeyName", name);
                keyList.add(key);
            }
        }
        return keyList;
    }

    private boolean emptyFolder(File folder) {
        boolean emptied = true;
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                emptied &= emptyFolder(file);
            }
            emptied &= file.delete();
        }
        return emptied;
    }
}
