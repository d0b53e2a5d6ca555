// The start: the host's part of `am startservice -n com.ralroren.netconfig/.NetConfig ...`, with
// Robolectric as the host. Run as
//   mvn -q test -Dtest=Am -Dam="--es cmd setip --es ip 192.0.2.10 --es dns 192.0.2.53"
// with extras as am writes them (--es, --ei, --ez) and several intents apart by ';'. It registers the
// stand-ins for the device's services, starts the real NetConfig with each intent, then prints what
// the device holds.
package com.ralroren.netconfig;

import android.content.Context;
import android.content.Intent;
import android.net.EthernetManager;
import android.net.IConnectivityManager;
import android.net.IEthernetManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Am {

    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityService connectivity = new ConnectivityService();
        ShadowServiceManager.addBinderService(Context.ETHERNET_SERVICE, IEthernetManager.class, new EthernetService());
        ShadowServiceManager.addBinderService(Context.CONNECTIVITY_SERVICE, IConnectivityManager.class, connectivity);

        // Splitting several intents on ';' is this host's own syntax; am itself takes one intent
        // per call.
        for (String command : System.getProperty("am", "").split(";")) {
            List<String> words = new ArrayList<>();
            Matcher m = TOKEN.matcher(command);
            while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
            // The component is always NetConfig here, whereas am takes it from -n.
            Intent intent = new Intent(context, NetConfig.class);
            for (int i = 0; i + 2 < words.size(); i += 3) {
                String key = words.get(i + 1), value = words.get(i + 2);
                switch (words.get(i)) {
                    case "--es": intent.putExtra(key, value); break;
                    case "--ei": intent.putExtra(key, Integer.parseInt(value)); break;
                    case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                    // Only --es, --ei and --ez are read, and anything else throws; am also accepts
                    // actions, data and other extra types.
                    default: throw new IllegalArgumentException("unknown option " + words.get(i));
                }
            }
            Robolectric.buildService(NetConfig.class, intent).create().startCommand(0, 1);
        }

        System.out.println("eth0: " + context.getSystemService(EthernetManager.class).getConfiguration("eth0"));
        System.out.println("screen_brightness: "
                + Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        System.out.println("contrast: " + Settings.System.getString(context.getContentResolver(), "contrast"));
        WifiConfiguration ap = context.getSystemService(WifiManager.class).getWifiApConfiguration();
        System.out.println(ap == null ? "hotspot: null" : "hotspot: " + ap.SSID + " hidden=" + ap.hiddenSSID
                + " wpa_psk=" + ap.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        System.out.println("tethering: " + connectivity.tethering);
    }
}
