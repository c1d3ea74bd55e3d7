/*
 * Shows a debug screen with a text panel, a switch that toggles LayerHelper.showIds, and a button
 * that copies app data to external storage. The panel lists the sync user and player ids, fixed
 * version numbers and every entry of one shared preferences file. onCreate binds views before
 * filling the text, because populateDebugInfo writes into infoView. On Android M and later it then
 * asks for write-storage permission when that permission is not held.
 */
package org.zenvevex.neshan.activities;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Map;

import app.sync.jobs.SyncManager;
import app.maptiles.LayerHelper;
import app.map.FileUtils;

import org.zenvevex.neshan.traffic.tehran.R;

public class DebugActivity extends AppCompatActivity {

    public TextView infoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        bindViews();
        populateDebugInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    public final void bindViews() {
        Typeface font = Typeface.createFromAsset(this.getAssets(), getResources().getString(R.string.font_path));
        SwitchCompat serverIdSwitch = findViewById(R.id.serverIdSwitch);
        infoView = findViewById(R.id.txtDebugView);
        serverIdSwitch.setTypeface(font);
        infoView.setTypeface(font);
        findViewById(R.id.btnBackupDb).setOnClickListener(view -> {
            try {
                // Asks for the path of a database named "_" only to derive a folder from it.
                // Dropping the last character of, say, ".../databases/_" leaves ".../databases/",
                // which is the source before Android N. From N on, the whole data directory is
                // copied.
                String dataPath = getDatabasePath("_").getPath();
                // The target is a folder named after the package at the external storage root, and
                // an existing one is deleted first. Any failure, including missing permission,
                // only prints a stack trace.
                File localDataFolder = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/");
                if (localDataFolder.exists()) {
                    localDataFolder.delete();
                }
                File src = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getDataDir() : new File(dataPath.substring(0, dataPath.length() - 1));
                FileUtils.copyDirectory(src, localDataFolder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Writes a static flag, so the change reaches any code that reads LayerHelper.showIds, not
        // only this screen.
        serverIdSwitch.setOnCheckedChangeListener((compoundButton, checked) -> LayerHelper.showIds = checked);
    }

    /**
     * The app version and dbVersion lines come from numbers fixed in this method, not read from
     * the package or the database.
     */
    public final void populateDebugInfo() {
        SyncManager syncManager = SyncManager.getInstance(this);
        StringBuilder builder = new StringBuilder();
        appendLine(builder, "user pack", syncManager.getUserId());
        appendLine(builder, "player pack", syncManager.getPlayerId());
        appendLine(builder, "app version", 12009);
        appendLine(builder, "dbVersion", 1001);
        appendLine(builder, "shared Prefrences", "");
        appendSharedPreferences(builder);
        infoView.setText(builder);
    }

    /**
     * Lists keys in the map's iteration order, printing values via toString. LAST_ROUTES_JSON's
     * value is replaced with a fixed placeholder text.
     */
    public final void appendSharedPreferences(StringBuilder builder) {
        SharedPreferences pref = getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        Map<String, ?> map = pref.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (!entry.getKey().equals("LAST_ROUTES_JSON"))
                appendLine(builder, entry.getKey(), entry.getValue().toString());
            else
                appendLine(builder, entry.getKey(), "striped json");
        }
    }

    /**
     * Each call adds one "key: value" line; for example, the dbVersion call adds "dbVersion: 1001"
     * and a newline.
     */
    public final void appendLine(StringBuilder builder, String key, String value) {
        builder.append(key);
        builder.append(": ");
        builder.append(value);
        builder.append('\n');
    }

    public final void appendLine(StringBuilder builder, String key, int value) {
        builder.append(key);
        builder.append(": ");
        builder.append(value);
        builder.append('\n');
    }

}
