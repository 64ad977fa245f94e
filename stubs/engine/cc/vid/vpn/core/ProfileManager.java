/*
 * Stand-in for the VPN engine's profile store: profiles kept in memory, each saved to a file of its
 * own and their uuids listed in a preferences file, so that they are found again after a restart.
 */
package cc.vid.vpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import cc.vid.vpn.VpnProfile;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one shared instance, filled on first use from the uuid list; a profile file that can't be
 * read is logged and skipped. saveProfileList writes the uuids of every profile in memory, and
 * getProfileByName gives the first match in insertion order.
 */
public class ProfileManager {
    private static final String LIST_PREFS = "VPNList";
    private static final String LIST_KEY = "vpnlist";
    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.load(context);
        }
        return instance;
    }

    private static SharedPreferences listPrefs(Context context) {
        return context.getSharedPreferences(LIST_PREFS, Context.MODE_PRIVATE);
    }

    private void load(Context context) {
        for (String uuid : listPrefs(context).getStringSet(LIST_KEY, new HashSet<>())) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                addProfile((VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                Log.w("ProfileManager", "Profile " + uuid + " could not be read", e);
            }
        }
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUuidString(), profile);
    }

    public void saveProfileList(Context context) {
        listPrefs(context).edit().putStringSet(LIST_KEY, new HashSet<>(profiles.keySet())).apply();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUuidString() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            throw new IllegalStateException("Profile " + profile.mName + " could not be saved", e);
        }
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public static VpnProfile getAlwaysOnVPN(Context context) {
        return get(context, Preferences.getDefaultSharedPreferences(context).getString("alwaysOnVpn", null));
    }
}
