/*
 * Holds four web music sources as three constant maps that share the keys 0 to 3: the start URL,
 * the icon drawable and the title string for each.
 */
package wl.smartled.music;

import java.util.HashMap;
import java.util.Map;

import wl.smartled.chuangya.R;

public interface MusicSources {
    /**
     * Interface fields are implicitly static final, so the reference is fixed, but the
     * double-brace HashMap can still be changed with put.
     */
    Map<Integer, String> urls = new HashMap<Integer, String>() {
        {
            put(0, "http://music.baidu.com/home?fr=mo");
            put(1, "https://m.y.qq.com");
            put(2, "http://m.ximalaya.com");
            put(3, "http://web.kugou.com/");
        }
    };
    Map<Integer, Integer> icons = new HashMap<Integer, Integer>() {
        {
            put(0, R.drawable.ic_web_baidu);
            put(1, R.drawable.ic_web_qq);
            put(2, R.drawable.ic_web_xmly);
            put(3, R.drawable.ic_web_kugou);
        }
    };
    Map<Integer, Integer> titles = new HashMap<Integer,Integer>() {
        {
            put(0, R.string.string_online_music_baidu);
            put(1, R.string.string_online_music_qq);
            put(2, R.string.string_online_music_xmly);
            put(3, R.string.string_online_music_kugou);
        }
    };
}
