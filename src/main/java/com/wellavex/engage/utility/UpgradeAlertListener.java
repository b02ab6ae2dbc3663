/*
 * Callback through which UpgradeAlert delivers its resolved UpgradeInfo.
 */
package com.wellavex.engage.utility;

public interface UpgradeAlertListener {
    public void onVersionStateResolved(UpgradeAlert.UpgradeInfo info);
}
