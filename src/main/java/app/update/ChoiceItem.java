package app.update;

import android.widget.TextView;

import app.access.CommandRouter;

/**
 * One settings row that opens a picker: kind 0 the publish mode, 1 the player, 2 what happens
 * when a video ends; item is the picker's router and label the row's value text.
 */
public final class ChoiceItem {
    public final int kind;
    public final CommandRouter item;
    public final TextView label;

    public ChoiceItem(int kind, CommandRouter item, TextView label) {
        this.kind = kind;
        this.item = item;
        this.label = label;
    }
}
