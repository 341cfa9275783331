/*
 * Defines a Binder IPC contract for configuring threat rules, clearing logs, dumping configuration
 * and storing an MDM client name, plus the receiving side that unpacks incoming calls. A service
 * subclasses Stub and implements the abstract methods. The binder framework hands each incoming
 * transaction to onTransact, which checks the interface token, reads arguments from the data
 * Parcel in a fixed order, calls the matching method and writes the reply. Each threat setter
 * takes an enable flag and an optional Bundle, and that Bundle, as the implementation left it, is
 * written back after the boolean result.
 */
package com.symbol.osx.threatdetectionservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IThreatDetectionService extends IInterface
{
    public boolean clearThreatLogs() throws RemoteException;
    
    public int setMdmClientName(String mdmClientNameStr) throws RemoteException;
    
    public String getMdmClientName() throws RemoteException;
    
    public boolean setThreatEasCommmand(boolean bEnable, Bundle extraBundle) throws RemoteException;
    
    public boolean setThreatMdmClientRemoval(boolean bEnable, Bundle extraBundle) throws RemoteException;
    
    public boolean setThreatMdmConsoleCommand(boolean bEnable, Bundle extraBundle) throws RemoteException;
    
    public boolean setThreatMaxPasswordLimit(boolean bEnable, Bundle extraBundle) throws RemoteException;
    
    public boolean setThreatRootedDevice(boolean bEnable, Bundle extraBundle) throws RemoteException;
    
    public boolean setThreatWifiDisconnetedTimeout(boolean bEnable, Bundle extraBundle, int wifiTimeout) throws RemoteException;
    
    public boolean dumpThreatConfiguration() throws RemoteException;
    
    /**
     * Server-side half of the contract. Because it extends Binder, a service can return it from
     * its bind call and receive transactions on it directly. It keeps no state of its own apart
     * from the attached interface.
     */
    public static abstract class Stub extends Binder implements IThreatDetectionService
    {
        /**
         * Interface token. Every typed case checks the caller's token against it, and
         * INTERFACE_TRANSACTION returns it, so it must match the string the calling side writes.
         */
        private static final String DESCRIPTOR = "com.symbol.osx.threatdetectionservice.IThreatDetectionService";
        /**
         * Transaction codes form a numeric contract with callers; renumbering any of them breaks
         * clients built against the current values.
         */
        static final int TRANSACTION_setThreatMaxPasswordLimit = 1;
        static final int TRANSACTION_setThreatMdmClientRemoval = 2;
        static final int TRANSACTION_setThreatMdmConsoleCommand = 3;
        static final int TRANSACTION_setThreatEasCommmand = 4;
        static final int TRANSACTION_setThreatRootedDevice = 5;
        static final int TRANSACTION_setThreatWifiDisconnetedTimeout = 6;
        static final int TRANSACTION_clearThreatLogs = 7;
        static final int TRANSACTION_dumpThreatConfiguration = 8;
        static final int TRANSACTION_getMdmClientName = 9;
        static final int TRANSACTION_setMdmClientName = 10;
        
        public Stub() {
            // Registers this object as the local implementation for DESCRIPTOR, so a same-process
            // queryLocalInterface lookup can return it without marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }
        public IBinder asBinder() {
            return this;
        }
        
        /**
         * Returns true for every code listed below and passes any other code to Binder, whose
         * result is returned as is.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;
            boolean result = false;
            boolean bEnable;
            Bundle extraBundle;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;
                case TRANSACTION_setThreatMaxPasswordLimit:
                    // Throws SecurityException when the caller's token differs, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints: any non-zero value means true, so 2 reads as
                    // enabled.
                    bEnable = data.readInt() != 0;
                    // A leading int flags whether a Bundle follows. A 0 means null and consumes no
                    // Bundle bytes, which keeps later reads such as wifiTimeout aligned.
                    extraBundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    result = setThreatMaxPasswordLimit(bEnable, extraBundle);
                    // writeNoException must come first because the caller reads the exception
                    // header before the result; writing the result earlier would shift every value
                    // it reads.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    // the (possibly modified) bundle is sent back to the caller
                    if (extraBundle != null) {
                        // The 1/0 marker mirrors the request encoding, so the caller knows whether
                        // a Bundle follows the result.
                        reply.writeInt(1);
                        extraBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                case TRANSACTION_setThreatMdmClientRemoval:
                    data.enforceInterface(DESCRIPTOR);
                    bEnable = data.readInt() != 0;
                    extraBundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    result = setThreatMdmClientRemoval(bEnable, extraBundle);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    if (extraBundle != null) {
                        reply.writeInt(1);
                        extraBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                case TRANSACTION_setThreatMdmConsoleCommand:
                    data.enforceInterface(DESCRIPTOR);
                    bEnable = data.readInt() != 0;
                    extraBundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    result = setThreatMdmConsoleCommand(bEnable, extraBundle);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    if (extraBundle != null) {
                        reply.writeInt(1);
                        extraBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                case TRANSACTION_setThreatEasCommmand:
                    data.enforceInterface(DESCRIPTOR);
                    bEnable = data.readInt() != 0;
                    extraBundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    result = setThreatEasCommmand(bEnable, extraBundle);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    if (extraBundle != null) {
                        reply.writeInt(1);
                        extraBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                case TRANSACTION_setThreatRootedDevice:
                    data.enforceInterface(DESCRIPTOR);
                    bEnable = data.readInt() != 0;
                    extraBundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    result = setThreatRootedDevice(bEnable, extraBundle);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    if (extraBundle != null) {
                        reply.writeInt(1);
                        extraBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                case TRANSACTION_setThreatWifiDisconnetedTimeout:
                    data.enforceInterface(DESCRIPTOR);
                    bEnable = data.readInt() != 0;
                    extraBundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    // Read after the optional Bundle, so the caller must write the timeout last.
                    int wifiTimeout = data.readInt();
                    result = setThreatWifiDisconnetedTimeout(bEnable, extraBundle, wifiTimeout);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    if (extraBundle != null) {
                        reply.writeInt(1);
                        extraBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                case TRANSACTION_clearThreatLogs:
                    data.enforceInterface(DESCRIPTOR);
                    // Takes no arguments, so only the token is read; the reply carries just the
                    // boolean as 1 or 0.
                    result = clearThreatLogs();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                case TRANSACTION_dumpThreatConfiguration:
                    data.enforceInterface(DESCRIPTOR);
                    result = dumpThreatConfiguration();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                case TRANSACTION_setMdmClientName:
                    data.enforceInterface(DESCRIPTOR);
                    String mdmClientNameStr = data.readString();
                    // Returns an int status rather than a boolean and passes it through unchanged.
                    int storedValue = this.setMdmClientName(mdmClientNameStr);
                    reply.writeNoException();
                    reply.writeInt(storedValue);
                    break;
                case TRANSACTION_getMdmClientName:
                    data.enforceInterface(DESCRIPTOR);
                    String mdmClientName = this.getMdmClientName();
                    reply.writeNoException();
                    // A null name is written as a null string, which the caller reads back as
                    // null.
                    reply.writeString(mdmClientName);
                    break;
                default:
                    // Unknown codes go to Binder's default handling, which services built-in
                    // requests such as dump and returns false for the rest.
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }
            return handled;
        }
    }
}
