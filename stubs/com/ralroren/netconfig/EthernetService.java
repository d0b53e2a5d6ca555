// Stand-in for the device's Ethernet service, which Robolectric, this service's host here, does not
// publish. It keeps the IpConfiguration set for each interface; registered under
// Context.ETHERNET_SERVICE, getSystemService hands NetConfig a real EthernetManager that talks to it.
package com.ralroren.netconfig;

import android.net.IEthernetManager;
import android.net.IpConfiguration;

import java.util.HashMap;
import java.util.Map;

public class EthernetService extends IEthernetManager.Default {

    private final Map<String, IpConfiguration> configurations = new HashMap<>();

    @Override
    public IpConfiguration getConfiguration(String iface) {
        return configurations.get(iface);
    }

    @Override
    public void setConfiguration(String iface, IpConfiguration config) {
        configurations.put(iface, config);
    }
}
