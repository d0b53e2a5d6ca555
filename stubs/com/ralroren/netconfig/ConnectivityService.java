// Stand-in for the device's connectivity service: Android 15's binder no longer has the
// startTethering and stopTethering that NetConfig finds by reflection on ConnectivityManager.mService,
// as on the Android 7-9 devices it was written for. It keeps which tethering types are on;
// registered under Context.CONNECTIVITY_SERVICE.
package com.ralroren.netconfig;

import android.net.IConnectivityManager;
import android.os.ResultReceiver;

import java.util.Set;
import java.util.TreeSet;

public class ConnectivityService extends IConnectivityManager.Default {

    public final Set<Integer> tethering = new TreeSet<>();

    /**
     * The receiver and showProvisioningUi are ignored, so no result is sent back, unlike the
     * device service.
     */
    public void startTethering(int type, ResultReceiver receiver, boolean showProvisioningUi) {
        tethering.add(type);
    }

    public void stopTethering(int type) {
        tethering.remove(type);
    }
}
