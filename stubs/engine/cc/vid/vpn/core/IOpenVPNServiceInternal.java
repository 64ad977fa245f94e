/*
 * Stand-in for the VPN engine's service binder interface. Stub.asInterface hands back the service's
 * own binder: the stand-in service runs in the app's process, so nothing is marshalled.
 */
package cc.vid.vpn.core;

import android.os.Binder;
import android.os.IBinder;

public interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection);

    long getConnectTime();

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            return binder instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) binder : null;
        }
    }
}
