// Stand-in for the native PPCS library's st_PPCS_Session record (filled by PPCS_Check).
package com.p2p.pppp_api;

public class st_PPCS_Session {
    public int Skt;
    public String RemoteIP;
    public int RemotePort;
    public String MyLocalIP;
    public int MyLocalPort;
    public String DID;
    public byte bCorD;
    public byte bMode;
}
