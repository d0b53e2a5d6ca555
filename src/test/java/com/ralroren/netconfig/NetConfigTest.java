package com.ralroren.netconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.IConnectivityManager;
import android.net.IEthernetManager;
import android.net.InetAddresses;
import android.net.IpConfiguration;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetConfigTest {

    private Context context;
    /**
     * Kept in a field because its tethering set is read directly by the tests; ConnectivityManager
     * offers no way to read it back here.
     */
    private ConnectivityService connectivity;

    @Before
    public void registerServices() {
        context = RuntimeEnvironment.getApplication();
        connectivity = new ConnectivityService();
        ShadowServiceManager.addBinderService(Context.ETHERNET_SERVICE, IEthernetManager.class, new EthernetService());
        // Both registrations happen before any start, so NetConfig's service lookups find these
        // objects.
        ShadowServiceManager.addBinderService(Context.CONNECTIVITY_SERVICE, IConnectivityManager.class, connectivity);
    }

    private static Intent command(String cmd) {
        return new Intent().putExtra("cmd", cmd);
    }

    private void start(Intent intent) {
        // Calls create() and then startCommand with flags 0 and startId 1 on a newly built
        // service, so a second call in the same test reuses no service object.
        Robolectric.buildService(NetConfig.class, intent).create().startCommand(0, 1);
    }

    private IpConfiguration eth0() {
        return context.getSystemService(EthernetManager.class).getConfiguration("eth0");
    }

    private WifiConfiguration hotspot() {
        return context.getSystemService(WifiManager.class).getWifiApConfiguration();
    }

    @Test
    public void setipSetsStaticAddressWithGatewayOnDotOne() {
        start(command("setip").putExtra("ip", "192.0.2.10").putExtra("dns", "192.0.2.53"));

        assertEquals(IpConfiguration.IpAssignment.STATIC, eth0().getIpAssignment());
        StaticIpConfiguration config = eth0().getStaticIpConfiguration();
        assertEquals("192.0.2.10/24", config.getIpAddress().toString());
        assertEquals(InetAddresses.parseNumericAddress("192.0.2.1"), config.getGateway());
        assertEquals(Arrays.asList(InetAddresses.parseNumericAddress("192.0.2.53")), config.getDnsServers());
    }

    @Test
    public void setstaticipTakesGatewayMaskAndBothDnsServers() {
        start(command("setstaticip").putExtra("ip", "10.1.2.3").putExtra("msk", "255.255.0.0")
                .putExtra("gateway", "10.1.0.254").putExtra("dns1", "10.1.0.53").putExtra("dns2", "10.1.0.54"));

        StaticIpConfiguration config = eth0().getStaticIpConfiguration();
        assertEquals("10.1.2.3/16", config.getIpAddress().toString());
        assertEquals(InetAddresses.parseNumericAddress("10.1.0.254"), config.getGateway());
        assertEquals(Arrays.asList(InetAddresses.parseNumericAddress("10.1.0.53"),
                InetAddresses.parseNumericAddress("10.1.0.54")), config.getDnsServers());
    }

    @Test
    public void staticAddressIsRefusedWithoutIpGatewayDnsOrMask() {
        // Has neither gateway nor mask.
        start(command("setstaticip").putExtra("ip", "10.1.2.3").putExtra("dns1", "10.1.0.53"));
        assertNull(eth0());

        // Has neither DNS server nor mask.
        start(command("setstaticip").putExtra("ip", "10.1.2.3").putExtra("gateway", "10.1.0.254"));
        assertNull(eth0());

        // setip without an ip extra.
        start(command("setip").putExtra("dns", "192.0.2.53"));
        assertNull(eth0());

        start(command("setstaticip").putExtra("ip", "10.1.2.3").putExtra("msk", "0.0.0.0")
                .putExtra("gateway", "10.1.0.254").putExtra("dns1", "10.1.0.53"));
        assertNull(eth0());
    }

    @Test
    public void dhcpReplacesStaticAddress() {
        start(command("setip").putExtra("ip", "192.0.2.10").putExtra("dns", "192.0.2.53"));
        start(command("dhcp"));

        // The DHCP configuration replaces the earlier static one for the same interface.
        assertEquals(IpConfiguration.IpAssignment.DHCP, eth0().getIpAssignment());
    }

    @Test
    public void brightSetsBrightnessAndContrast() {
        // Both extras are ints; Settings.System stores them as text, so the asserts compare "120"
        // and "60".
        start(command("bright").putExtra("brightness", 120).putExtra("contrast", 60));

        assertEquals("120", Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // "contrast" is a plain key string, not a Settings.System constant.
        assertEquals("60", Settings.System.getString(context.getContentResolver(), "contrast"));
    }

    @Test
    public void brightZeroLeavesBrightnessAsItWas() {
        // Presetting 80 makes it visible that a brightness of 0 is skipped rather than written.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
        start(command("bright").putExtra("brightness", 0).putExtra("contrast", 60));

        assertEquals("80", Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void setapStoresHiddenWpaHotspotAndStartsWifiTethering() {
        // With a non-empty pwd, the stored config should allow WPA_PSK and have the hidden flag
        // set from ishide.
        start(command("setap").putExtra("ssid", "Lobby").putExtra("pwd", "secret123").putExtra("ishide", true));

        assertEquals("Lobby", hotspot().SSID);
        assertTrue(hotspot().hiddenSSID);
        assertTrue(hotspot().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(connectivity.tethering.contains(ConnectivityManager.TETHERING_WIFI));
    }

    @Test
    public void setapWithEmptyPasswordIsOpen() {
        // No ishide extra is given; the empty pwd alone must leave the WPA_PSK bit unset.
        start(command("setap").putExtra("ssid", "Open").putExtra("pwd", ""));

        assertFalse(hotspot().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }

    @Test
    public void closeapStopsWifiTethering() {
        start(command("setap").putExtra("ssid", "Lobby").putExtra("pwd", "secret123"));
        // The second start must reach stopTethering, which removes the Wi-Fi type that setap
        // added.
        start(command("closeap"));

        assertFalse(connectivity.tethering.contains(ConnectivityManager.TETHERING_WIFI));
    }
}
