/*
 * Stand-in for the VPN engine's service. It makes no tunnel: started for a profile, it reports the
 * states a connection goes through (CONNECTING, then AUTH and CONNECTED from the main thread's
 * queue), with CONNECTED's message carrying the profile's remote address and port, and records the
 * connect time. Bound with cc.vid.vpn.START_SERVICE it returns its IOpenVPNServiceInternal binder,
 * whose stopVPN reports NOPROCESS.
 */
package cc.vid.vpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import cc.vid.vpn.VpnProfile;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "cc.vid.vpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "cc.vid.vpn.profileUUID";
    /** The address the tunnel would get; shown only, never contacted. */
    private static final String TUNNEL_ADDRESS = "10.8.0.2";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long connectTime;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            handler.removeCallbacksAndMessages(null);
            connectTime = 0;
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }

        @Override
        public long getConnectTime() {
            return connectTime;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null
                : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            return START_NOT_STICKY;
        }
        handler.removeCallbacksAndMessages(null);
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        handler.post(() -> VpnStatus.updateStateString("AUTH", "", 0,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED));
        handler.post(() -> {
            connectTime = System.currentTimeMillis();
            VpnStatus.setConnectedVPN(profile.getUuidString());
            VpnStatus.updateStateString("CONNECTED", "SUCCESS," + TUNNEL_ADDRESS + "," + profile.mServerName
                    + "," + profile.mServerPort + ",,", 0, ConnectionStatus.LEVEL_CONNECTED);
        });
        return START_NOT_STICKY;
    }
}
