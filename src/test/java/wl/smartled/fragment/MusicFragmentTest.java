package wl.smartled.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import wl.smartled.Singletons;
import wl.smartled.activity.OnlineMusicActivity;
import wl.smartled.chuangya.R;
import wl.smartled.music.MusicSources;
import wl.smartled.stub.StubHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wl.smartled.fragment.ColorFragmentTest.idle;

@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {
    private MediaPlayer player;

    @Before
    public void setUp() {
        Singletons.reset();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
                player = created;
            }
        });
    }

    @Test
    public void gridTapOpensTheSite() {
        AppCompatActivity activity = open();
        tapChild(activity, R.id.id_dgv_online_music, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnlineMusicActivity.class.getName(), started.getComponent().getClassName());
        // The grid lists the sites in key order: the second cell is key 1.
        assertEquals(MusicSources.urls.get(1), started.getStringExtra("wl.extra.online.music.url"));
    }

    @Test
    public void localSongPlaysAndSeeks() {
        StubHost.addSong("Song A", "Artist A", 200000);
        AppCompatActivity activity = open();
        tapChild(activity, R.id.id_lv_local_music, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        SeekBar bar = activity.findViewById(R.id.id_sb_music_progress);
        ModeFragmentTest.tap(bar, 0.5f);
        int expected = bar.getProgress() * 200000 / 100;
        assertTrue(bar.getProgress() > 0);
        // From there the song plays on with the clock; before the seek it was under a second in.
        int position = player.getCurrentPosition();
        assertTrue(position + " after a seek to " + expected, position >= expected && position < expected + 1000);
        assertEquals(String.format("%02d:%02d", expected / 60000, expected / 1000 % 60),
                ((TextView) activity.findViewById(R.id.id_tv_music_time)).getText().toString());
    }

    private AppCompatActivity open() {
        AppCompatActivity activity = StubHost.launch(RuntimeEnvironment.getApplication()).get();
        activity.findViewById(R.id.id_btn_page_music).performClick();
        idle();
        return activity;
    }

    /**
     * A finger's tap on the index-th cell of a grid or list; the click follows the pressed state.
     */
    private static void tapChild(AppCompatActivity activity, int listId, int index) {
        ViewGroup list = activity.findViewById(listId);
        View cell = list.getChildAt(index);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        ColorFragmentTest.touch(list, MotionEvent.ACTION_DOWN, x, y);
        ColorFragmentTest.touch(list, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
