// Stand-in for the device's "multiuser" system service (com.symbol.osx.multiuser), which only the device has.
// It keeps its users, the active user and the lock and screen state in plain fields for a host or a test.
package com.symbol.osx.multiuser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiUserManager
{
    public Map<String, String> passwords = new LinkedHashMap<String, String>();
    public String activeUser = "";
    public boolean multiUserEnabled;
    public boolean locked;
    public boolean screenOn = true;

    public List<String> getUsers() {
        return new ArrayList<String>(passwords.keySet());
    }

    public boolean setEncryptedPassword(String user, String password) {
        if (!passwords.containsKey(user)) {
            return false;
        }
        passwords.put(user, password);
        return true;
    }

    public boolean isMultiUserEnabled() {
        return multiUserEnabled;
    }

    public String getActiveUser() {
        return activeUser;
    }

    public boolean logout() {
        if (activeUser.isEmpty()) {
            return false;
        }
        activeUser = "";
        return true;
    }

    public void lockNow() {
        locked = true;
        screenOn = false;
    }

    public void resumeDevice() {
        screenOn = true;
    }
}
