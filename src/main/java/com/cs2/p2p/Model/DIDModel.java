/*
 * Plain mutable holder of one tester's settings. The constructor fixes the DID and init string,
 * every other field is assigned directly afterwards, and toString renders all fields on one line,
 * with the three IPs joined by commas.
 */
package com.cs2.p2p.Model;

/**
 * A tester's input: the device to reach and how to test it.
 */
public class DIDModel {
    public String did;
    public String initString;
    public int mode;
    /**
     * repeat and threadNum start at 1; every other int field starts at 0 until assigned.
     */
    public int repeat = 1;
    public int delaySec;
    public int threadNum = 1;
    public int sizeOption;
    public int direction;
    /**
     * Text settings start empty rather than null, so toString prints an empty value for them
     * unless a caller assigns null.
     */
    public String license = "";
    public String crcKey = "";
    public String wakeupKey = "";
    public String wakeupInfo = "";
    public String ip1 = "";
    public String ip2 = "";
    public String ip3 = "";
    public int timeout_0x7x;

    public DIDModel(String did, String initString) {
        this.did = did;
        this.initString = initString;
    }

    @Override
    public String toString() {
        return "DIDModel{did=" + did + ", initString=" + initString + ", mode=" + mode
                + ", repeat=" + repeat + ", delaySec=" + delaySec + ", threadNum=" + threadNum
                + ", sizeOption=" + sizeOption + ", direction=" + direction + ", license=" + license
                + ", crcKey=" + crcKey + ", wakeupKey=" + wakeupKey + ", wakeupInfo=" + wakeupInfo
                + ", ip=" + ip1 + "," + ip2 + "," + ip3 + ", timeout_0x7x=" + timeout_0x7x + "}";
    }
}
