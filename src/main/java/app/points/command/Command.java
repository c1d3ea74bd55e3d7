/*
 * Base type for server commands that holds the context; subclasses implement execute and may
 * override onOpen, which does nothing by default.
 */
package app.points.command;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public abstract class Command {

    public final Context context;

    public Command(Context context) {
        this.context = context;
    }

    public void onOpen(AppCompatActivity activity){}

    public abstract void execute();
}
