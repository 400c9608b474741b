package com.tuxia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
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
        assertTrue(SupportLibReflectionUtil.listeners.get(activity.webView).containsKey(MainActivity.BRIDGE_OBJECT));
    }

    @Test
    public void configurationReadAnswersNotConfigured() throws Exception {
        JSONObject reply = new JSONObject(new PlayerHarness().send("{\"id\":\"t1\",\"operation\":\"configuration.read\"}"));
        assertEquals("t1", reply.getString("id"));
        assertTrue(reply.getBoolean("ok"));
        assertFalse(reply.getJSONObject("value").getBoolean("configured"));
    }
}
