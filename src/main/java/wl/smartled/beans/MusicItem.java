package wl.smartled.beans;

/**
 * A piece of music on the phone: duration in milliseconds, path the data to play.
 */
public class MusicItem {
    private String  title;
    private String  info;
    private long    duration;
    private String  path;

    public MusicItem(String title, String info, long duration, String path) {
        this.title      = title;
        this.info       = info;
        this.duration   = duration;
        this.path       = path;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }
}
