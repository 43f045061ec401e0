/*
 * Opens OnlineMusicActivity on a URL, with a connected light and a microphone that reports a
 * constant 1000. The test checks that the WebView loaded that URL, that the light receives the
 * level this sound maps to, and that the close button finishes the activity.
 */
package wl.smartled.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import wl.smartled.Lights;
import wl.smartled.Singletons;
import wl.smartled.chuangya.R;
import wl.smartled.stub.StubHost;
import wl.smartled.stub.StubLight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnlineMusicActivityTest {

    @Before
    public void setUp() {
        Singletons.reset();
    }

    @Test
    public void siteLoadsAndTheMicrophoneLevelReachesTheLight() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        StubHost.microphone((short) 1000);
        StubHost.start(app);
        StubLight light = Lights.connected("MELK-OA10", "00:00:00:00:00:01", 1);
        String url = "https://music.example.com/";
        Intent intent = new Intent(app, OnlineMusicActivity.class).putExtra("wl.extra.online.music.url", url);
        ActivityController<OnlineMusicActivity> controller = Robolectric.buildActivity(OnlineMusicActivity.class, intent).setup();
        OnlineMusicActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.id_wb_music_website);
        // The shadow records the URL passed to loadUrl, which shows the intent extra reached the
        // WebView.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The level arrives from the recorder's thread, so the test polls up to 40 times, 50 ms
        // apart (about 2 s), running the main looper each time. It stops early once the light has
        // a non-zero level, which is expected to be 4000 / 63, truncated to 63.
        for (int i = 0; i < 40 && light.level == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 1000 is 60 dB; 20..83 dB maps onto 0..100.
        assertEquals((60 - 20) * 100 / 63, light.level);

        // The floating close button finishes the activity.
        activity.findViewById(R.id.id_fab_navigation_close).performClick();
        assertTrue(activity.isFinishing());
        // Lets go of the recorder, whose thread outlives the test under Robolectric.
        controller.pause().stop().destroy();
    }
}
