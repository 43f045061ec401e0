package wl.smartled.beans;

/**
 * One picker row: its index, the text shown and the command it stands for.
 */
public class PickerItem {
    private int     index;
    private String  value;
    private String  command;

    public PickerItem(int index, String value, String command) {
        this.index      = index;
        this.value      = value;
        this.command    = command;
    }

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }

    public String getCommand() {
        return command;
    }
}
