// Stand-in for the AiPN push SDK's AiPNDeviceModel: a device the app subscribes to, with its
// subscribe key and channel.
package com.AiPN;

public class AiPNDeviceModel {
    public String DID;
    public String subscribeKey;
    public int channel;

    public AiPNDeviceModel(String did, String subscribeKey, int channel) {
        this.DID = did;
        this.subscribeKey = subscribeKey;
        this.channel = channel;
    }
}
