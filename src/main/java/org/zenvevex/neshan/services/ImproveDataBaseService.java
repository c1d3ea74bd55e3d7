/*
 * Runs two maintenance statements, SHUTDOWN DEFRAG and then SHUTDOWN COMPACT, each on a connection
 * obtained from ServiceFactory.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import java.sql.Connection;
import java.sql.PreparedStatement;

import app.data.ServiceFactory;

public class ImproveDataBaseService extends IntentService {
    public ImproveDataBaseService() {
        super("ImproveDataBase");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            Connection connection = ServiceFactory.getConnection(getBaseContext());
            PreparedStatement statement = connection.prepareStatement("SHUTDOWN DEFRAG");
            statement.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Separate try blocks let the second statement run even when the first fails. A connection
        // is requested again rather than reusing the first one, and errors are only printed.
        try {
            Connection connection = ServiceFactory.getConnection(getBaseContext());
            PreparedStatement statement = connection.prepareStatement("SHUTDOWN COMPACT");
            statement.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
