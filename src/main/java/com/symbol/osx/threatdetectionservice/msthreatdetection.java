/*
 * Loads the msthreatdetection native library once, when the class loads, logging on failure
 * instead of throwing, and exposes one native call that returns a string.
 */
package com.symbol.osx.threatdetectionservice;

import android.util.Log;

class msthreatdetection
{
    static {
        try {
            System.loadLibrary("msthreatdetection");
        } catch (UnsatisfiedLinkError e) {
            Log.e("PF_SSAuthenticate", "Secure library loading failed !!");
        }
    }
        
        static native String symbolSecurityAuthenticate();
}
