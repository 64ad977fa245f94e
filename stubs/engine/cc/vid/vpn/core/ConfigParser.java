/*
 * Stand-in for the VPN engine's config parser: it reads OpenVPN config text (a directive a line
 * with its arguments, '#' and ';' comments, inline blocks such as <ca>...</ca>) and turns the
 * remote, port and proto directives into a VpnProfile.
 */
package cc.vid.vpn.core;

import cc.vid.vpn.VpnProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each directive is stored by its first word, and only the last occurrence of proto, port and
 * remote is read, with remote's port and protocol overriding those; a block whose closing tag
 * never comes throws an IOException.
 */
public class ConfigParser {
    private final Map<String, List<List<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                while ((line = in.readLine()) != null && !line.trim().equals("</" + tag + ">")) {
                    body.append(line).append('\n');
                }
                if (line == null) {
                    throw new IOException("No closing </" + tag + "> in the config");
                }
                add(Arrays.asList(tag, body.toString()));
            } else {
                add(Arrays.asList(line.split("\\s+")));
            }
        }
    }

    private void add(List<String> directive) {
        options.computeIfAbsent(directive.get(0), k -> new ArrayList<>()).add(directive);
    }

    private List<String> last(String name) {
        List<List<String>> all = options.get(name);
        return all == null ? null : all.get(all.size() - 1);
    }

    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile("converted Profile");
        List<String> proto = last("proto");
        if (proto != null && proto.size() > 1) {
            profile.mUseUdp = proto.get(1).startsWith("udp");
        }
        List<String> port = last("port");
        if (port != null && port.size() > 1) {
            profile.mServerPort = port.get(1);
        }
        List<String> remote = last("remote");
        if (remote != null && remote.size() > 1) {
            profile.mServerName = remote.get(1);
            if (remote.size() > 2) {
                profile.mServerPort = remote.get(2);
            }
            if (remote.size() > 3) {
                profile.mUseUdp = remote.get(3).startsWith("udp");
            }
        }
        return profile;
    }
}
