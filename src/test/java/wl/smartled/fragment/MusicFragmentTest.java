/*
 * Opens the Music page of a StubHost activity and checks the online site grid and the playback of
 * a local song. The ShadowMediaPlayer create listener keeps the latest MediaPlayer the page makes,
 * so the second test can read its state and position. The grid test long presses a cell and drags
 * it onto another. It then checks the new order and that a tap opens OnlineMusicActivity with the
 * moved site's URL. The song test plays a stub song of 200000 ms and seeks it with a tap on the
 * progress bar.
 */
package wl.smartled.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
import java.util.Arrays;

import wl.smartled.Singletons;
import wl.smartled.activity.OnlineMusicActivity;
import wl.smartled.adapter.DragGridAdapter;
import wl.smartled.chuangya.R;
import wl.smartled.music.MusicSources;
import wl.smartled.stub.StubHost;
import wl.smartled.views.DragGridView;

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
        // The listener is set before the page opens, so the player made when a song is tapped is
        // captured, and any later player replaces it.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
                player = created;
            }
        });
    }

    @Test
    public void gridDragReordersAndTapOpensTheMovedSite() {
        AppCompatActivity activity = open();
        DragGridView grid = activity.findViewById(R.id.id_dgv_online_music);
        View from = grid.getChildAt(0);
        View over = grid.getChildAt(2);
        // The grid lists the sites in key order; a long press picks up key 0, dropped on cell 2.
        // A press turns long once the tap timeout and then the long-press timeout have passed.
        ColorFragmentTest.touch(grid, MotionEvent.ACTION_DOWN, from.getLeft() + 5, from.getTop() + 5);
        // The press is held for both timeouts added together plus 100 ms, measured on the looper's
        // clock.
        int hold = ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        ColorFragmentTest.touch(grid, MotionEvent.ACTION_MOVE, over.getLeft() + 5, over.getTop() + 5);
        ColorFragmentTest.touch(grid, MotionEvent.ACTION_UP, over.getLeft() + 5, over.getTop() + 5);
        DragGridAdapter adapter = (DragGridAdapter) grid.getAdapter();
        // Key 0 moves to position 2, keys 1 and 2 shift down one place, and key 3 stays where it
        // was.
        assertEquals(Arrays.asList(1, 2, 0, 3), Arrays.asList(adapter.getItemAt(0), adapter.getItemAt(1),
                adapter.getItemAt(2), adapter.getItemAt(3)));

        // Cell 2 now holds key 0, so the site opened is the first URL in MusicSources.
        tapChild(activity, R.id.id_dgv_online_music, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnlineMusicActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MusicSources.urls.get(0), started.getStringExtra("wl.extra.online.music.url"));
    }

    @Test
    public void localSongPlaysAndSeeks() {
        // Adds a stub song 200000 ms long, that is 3 min 20 s.
        StubHost.addSong("Song A", "Artist A", 200000);
        AppCompatActivity activity = open();
        tapChild(activity, R.id.id_lv_local_music, 0);
        // Tapping the first row creates the player and starts it.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        SeekBar bar = activity.findViewById(R.id.id_sb_music_progress);
        ModeFragmentTest.tap(bar, 0.5f);
        // Progress is a percentage of the duration, so a progress of 50 expects 50 * 200000 / 100
        // = 100000 ms.
        int expected = bar.getProgress() * 200000 / 100;
        assertTrue(bar.getProgress() > 0);
        // From there the song plays on with the clock; before the seek it was under a second in.
        int position = player.getCurrentPosition();
        // The position must be at or past the seek point and less than one second beyond it.
        assertTrue(position + " after a seek to " + expected, position >= expected && position < expected + 1000);
        // Shows minutes and seconds with two digits each, so 100000 ms reads "01:40".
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
        // The centre of the cell in the list's own coordinates, because the events go to the list
        // itself.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        ColorFragmentTest.touch(list, MotionEvent.ACTION_DOWN, x, y);
        ColorFragmentTest.touch(list, MotionEvent.ACTION_UP, x, y);
        // 600 ms of looper time lets the click that follows the pressed state run before the
        // caller checks its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
