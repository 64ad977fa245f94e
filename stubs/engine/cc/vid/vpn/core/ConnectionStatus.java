/* Stand-in for the VPN engine's connection levels: one for each group of states the app shows. */
package cc.vid.vpn.core;

public enum ConnectionStatus {
    LEVEL_NOTCONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTED
}
