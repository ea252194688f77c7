package com.cs2.p2p.Model;

/**
 * What P2PSDK.checkSession reads of a P2P session.
 */
public class SessionModel {
    public int session;
    public String did;
    /** "LAN", "P2P", "RLY" or "TCP". */
    public String mode;
    /**
     * True only when PPCS reports bCorD 1.
     */
    public boolean is_device;
    public int skt;
    public String remote_ip;
    public int remote_port;
    public String my_lan_ip;
    public int my_lan_port;
    /** PPCS_PktSend / PPCS_PktRecv work on every mode but TCP relay and LAN TCP. */
    public boolean supportPkt;

    @Override
    public String toString() {
        // Ends with a newline, so successive sessions print one per line.
        return String.format("DID=%s, Session=%d, Mode=%s, %s, Skt=%d, Local=%s:%d, Rmt=%s:%d\n",
                did, session, mode, is_device ? "Device" : "Client", skt,
                my_lan_ip, my_lan_port, remote_ip, remote_port);
    }
}
