package com.wellavex.engage;

import android.content.pm.PackageManager;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * EngageApp on a host that declares Bluetooth LE, as a phone does, so that the beacon library
 * works under Robolectric, started as a new process.
 */
public class BluetoothHostApp extends EngageApp {

    @Override
    public void onCreate() {
        // A fresh process: the beacon library keeps its singletons in statics.
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        super.onCreate();
    }
}
