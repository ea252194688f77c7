// Stand-in for the native PPCS library's st_PPCS_NetInfo record (filled by PPCS_NetworkDetect).
package com.p2p.pppp_api;

public class st_PPCS_NetInfo {
    public byte bFlagInternet;
    public byte bFlagHostResolved;
    public byte bFlagServerHello;
    public byte NAT_Type;
    public String MyLanIP;
    public String MyWanIP;
}
