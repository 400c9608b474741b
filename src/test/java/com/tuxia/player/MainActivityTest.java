/*
 * Checks that starting MainActivity loads the player page and registers the page bridge's message
 * listener on its WebView.
 */
package com.tuxia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePlayerPageWithTheBridgeRegistered() {
        PlayerHarness player = new PlayerHarness();
        MainActivity activity = player.activity();
        assertEquals(MainActivity.PLAYER_URL, shadowOf(activity.webView).getLastLoadedUrl());
        // The support-library glue records listeners per WebView, and the bridge name must be
        // among this view's listeners.
        assertTrue(SupportLibReflectionUtil.listeners.get(activity.webView).containsKey(MainActivity.BRIDGE_OBJECT));
    }
}
