/*
 * Shows online music sources in a reorderable grid and the phone's own songs in a list. Grid keys
 * come from MusicSources.urls, and a tap opens OnlineMusicActivity with the tapped key's URL.
 * Local songs are read from MediaStore into items, and a tap plays the song on a single
 * MediaPlayer that is reset for each new song. progressUpdate polls the player on the handler
 * every 500 ms while it plays. The seek bar maps between percent and position through
 * ProgressUtil, using the song in playing.
 */
package wl.smartled.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wl.smartled.activity.OnlineMusicActivity;
import wl.smartled.adapter.DragGridAdapter;
import wl.smartled.adapter.MusicListAdapter;
import wl.smartled.beans.MusicItem;
import wl.smartled.chuangya.R;
import wl.smartled.control.ProgressUtil;
import wl.smartled.music.MusicSources;
import wl.smartled.views.DragGridView;

/**
 * The music page: the online music sites in a grid the user can reorder, and the phone's own
 * music in a list that plays a tapped song, with a bar that shows and sets its position.
 */
public class MusicFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private DragGridAdapter gridAdapter;
    private MusicListAdapter listAdapter;
    /**
     * loadMusic appends to this list, and onHiddenChanged then calls notifyDataSetChanged on the
     * adapter built from it.
     */
    private List<MusicItem> items = new ArrayList<>();
    /**
     * Created on the first play, reset for each later one, and released and nulled in onDestroy.
     */
    private MediaPlayer player;
    /**
     * The song in the player, or null before the first tap.
     */
    private MusicItem playing;
    private SeekBar seekBar;
    private TextView timeText;
    private final Handler handler = new Handler();

    /**
     * Shows the player's position, and comes back every 500 ms while it plays.
     */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            // ProgressUtil turns the position into a percent of the playing song; this runs only
            // after play has set both player and playing.
            seekBar.setProgress(ProgressUtil.getPercent(player.getCurrentPosition(), playing));
            timeText.setText(ProgressUtil.formatTime(player.getCurrentPosition()));
            if (player.isPlaying()) {
                handler.postDelayed(this, 500);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music, container, false);

        // Sorting the keys gives the grid the same starting order each time the view is built.
        List<Integer> sources = new ArrayList<>(MusicSources.urls.keySet());
        Collections.sort(sources);
        gridAdapter = new DragGridAdapter(sources);
        gridAdapter.setOnOrderChangedListener(new DragGridAdapter.OnOrderChangedListener() {
            @Override
            public void onOrderChanged() {
                // Redraws the grid after a drag has reordered the adapter's items.
                gridAdapter.notifyDataSetChanged();
            }
        });
        DragGridView gridView = view.findViewById(R.id.id_dgv_online_music);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getContext(), OnlineMusicActivity.class);
                // getItemAt maps the tapped position to the key now at that position, so after a
                // drag the tile's own source is opened.
                intent.putExtra("wl.extra.online.music.url", MusicSources.urls.get(gridAdapter.getItemAt(position)));
                startActivity(intent);
            }
        });

        loadMusic();
        // -1 is passed before any song has been tapped; play later sets the tapped index.
        listAdapter = new MusicListAdapter(items, getContext(), -1);
        ListView listView = view.findViewById(R.id.id_lv_local_music);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                play(position);
            }
        });

        seekBar = view.findViewById(R.id.id_sb_music_progress);
        seekBar.setOnSeekBarChangeListener(this);
        timeText = view.findViewById(R.id.id_tv_music_time);
        return view;
    }

    /**
     * Reads the phone's music again when the page is shown with an empty list, as after the
     * user allowed the storage permission that the first read lacked.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only an empty list triggers a reload, so a phone with no music is queried again each
        // time the page is shown.
        if (!hidden && items.isEmpty()) {
            loadMusic();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the phone's music from MediaStore. Without the storage permission the list stays
     * empty until the user allows it and the page is shown again.
     */
    private void loadMusic() {
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA};
        Cursor cursor;
        try {
            // The IS_MUSIC selection keeps only rows MediaStore flags as music. A
            // SecurityException from a missing storage permission returns with the list unchanged.
            cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        } catch (SecurityException e) {
            e.printStackTrace();
            return;
        }
        // The resolver can return null, and the list then stays as it was.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            items.add(new MusicItem(
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)),
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
        }
        cursor.close();
    }

    private void play(int position) {
        MusicItem item = items.get(position);
        // Polling stops before the reset so progressUpdate cannot read the old song. playing is
        // nulled so seek-bar drags are ignored until the new song starts, or for good if preparing
        // fails.
        handler.removeCallbacks(progressUpdate);
        playing = null;
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }
        try {
            player.setDataSource(item.getPath());
            // prepare blocks until the file is ready. On an IOException nothing plays, playing
            // stays null and the list selection is not moved.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        player.start();
        playing = item;
        listAdapter.setSelectedIndex(position);
        // Run once directly to show the start position; it keeps reposting itself while the player
        // reports isPlaying.
        progressUpdate.run();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser skips the changes that progressUpdate makes through setProgress, so only the
        // user's drags seek.
        if (fromUser && player != null && playing != null) {
            long position = ProgressUtil.getValueOfPercent(progress, playing);
            // The ProgressUtil value is cast to int because seekTo takes milliseconds as an int.
            player.seekTo((int) position);
            timeText.setText(ProgressUtil.formatTime(position));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onDestroy() {
        // Removed before release so a queued update cannot call a released player.
        handler.removeCallbacks(progressUpdate);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
