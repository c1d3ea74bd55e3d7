/*
 * Runs point commands from the server; its one action, PointDeleted, removes the locally stored
 * point matching the given server id.
 */
package app.points.command;

import android.content.Context;

import org.json.JSONObject;

import app.points.db.SqlPointStore;

public class PointCommand extends Command {

    public PointAction action;
    /**
     * pointId stays 0 and action stays null when the data lacks a valid id or action; a null
     * action then makes the switch in execute throw.
     */
    public int pointId = 0;

    public PointCommand(Context context, JSONObject data) {
        super(context);
        try {
            pointId = data.getInt("id");
            action = PointAction.valueOf(data.getString("action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void execute() {
        switch (action) {
            case PointDeleted:
                try {
                    new SqlPointStore(context).deleteByServerId(pointId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public enum PointAction {
        PointDeleted
    }
}
