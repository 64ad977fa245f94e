/*
 * Stand-in for the VPN engine's launcher activity: it finds the profile named by the extra
 * cc.vid.vpn.shortcutProfileUUID, starts OpenVPNService with it, and finishes. It asks for no VPN
 * permission, since the stand-in service makes no tunnel.
 */
package cc.vid.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import cc.vid.vpn.core.OpenVPNService;
import cc.vid.vpn.core.ProfileManager;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "cc.vid.vpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnProfile profile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (profile != null) {
            startService(new Intent(this, OpenVPNService.class)
                    .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUuidString()));
        }
        finish();
    }
}
