package com.wellavex.engage;

import android.content.Intent;

import org.junit.Test;

/**
 * Starts the app under Robolectric as the launcher does and prints the URL the main page loaded:
 * mvn -q test -Dtest=EngageLauncher
 */
public class EngageLauncher extends AppTest {

    @Test
    public void launch() {
        Intent launcher = launcherIntent();
        System.out.println("Engage started " + launcher.getComponent().getClassName()
                + "; the main page loaded " + lastUrl(launch(launcher)));
    }
}
