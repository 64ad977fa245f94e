/*
 * Stand-in for the VPN engine that the app embeds (not served by any registry): a VPN profile with
 * the members the app calls. It holds what a config gives and the user's credentials, and can be
 * stored; it makes no tunnel.
 */
package cc.vid.vpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName = "";
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public String getUuidString() {
        return mUuid.toString();
    }
}
