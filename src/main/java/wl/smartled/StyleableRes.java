package wl.smartled;

import wl.smartled.chuangya.R;

/**
 * The attribute arrays the custom views read, in ascending id order as aapt sorts them.
 */
public class StyleableRes {
    public static class Styleable {
        public static final int[] SwitchButton = R.styleable.SwitchButton;
        public static final int[] rainbow_palette = R.styleable.rainbow_palette;
    }
}
