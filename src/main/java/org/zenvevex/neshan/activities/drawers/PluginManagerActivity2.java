/*
 * Shows the plugin catalogue as a list of rows. Each row has an action button (download, remove or
 * cancel), an optional update button and a progress bar, and the rows are kept in step with
 * PluginDownloadService through broadcasts. The plugins list is loaded once in initViews and
 * shared by every method: each row stores its list index on its buttons and its plugin tag on
 * itself. Clicks either start the service with url, tag and version extras or build a confirmation
 * dialog. Incoming "pluginDownloadService" broadcasts carry tag, status and progress; the receiver
 * writes them into the matching PluginItem and redraws that row through bindRowState.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.actions.plugins.PluginCancelTask;
import app.actions.plugins.PluginDeactivateTask;
import app.actions.plugins.PluginDialogDismissTask;
import app.actions.plugins.PluginDismissTask;
import app.actions.plugins.PluginRemoveTask;
import app.actions.plugins.PluginUpdateTask;
import app.base.BaseActivity;
import app.core.AppUtils;
import app.core.MessageDialog;
import app.core.PluginManager;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.map.ViewUtils;

import org.zenvevex.neshan.services.PluginDownloadService;
import org.zenvevex.neshan.tools.plugins.data.PluginItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class PluginManagerActivity2 extends BaseActivity
{
    /**
     * Built in initViews, registered in onResume and unregistered in onDestroy; the null check
     * there covers a destroy that happens before initViews has run.
     */
    public BroadcastReceiver downloadReceiver;
    /**
     * Container holding one inflated row per plugin, each row tagged with its plugin's tag string
     * so the receiver and resetOtherProgressBars can find it.
     */
    public LinearLayout pluginListLayout;
    /**
     * Rows and click handlers look items up by position in this list, so its order must not change
     * while rows built from it are on screen.
     */
    public List<PluginItem> plugins;

    @Override
    public void initToolbar()
    {

    }

    /**
     * initData and onResume depend on the layout, list and receiver created here, so this has to
     * run before them.
     */
    @Override
    public void initViews()
    {
        setContentView(R.layout.plugin_activity);
        pluginListLayout = (LinearLayout) findViewById(R.id.llBase);
        // Loaded only here; the refresh button rebuilds the rows from this same in-memory list, so
        // status changes made by clicks and broadcasts carry over to the rebuilt rows.
        plugins = PluginManager.getPluginList(this);
        downloadReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals("pluginDownloadService"))
                {
                    int status = intent.getExtras().getInt("status");
                    String tag = intent.getExtras().getString("tag");
                    // Any broadcast hides and zeroes the progress bar on every other row, so at
                    // most the broadcasting plugin's row shows a bar afterwards.
                    resetOtherProgressBars(tag);
                    View childView = pluginListLayout.findViewWithTag(tag);
                    // A tag not in the list gives -1 and the broadcast is otherwise ignored, apart
                    // from the reset above.
                    int pluginIndex = findPluginIndex(tag);
                    if (pluginIndex != -1)
                    {
                        PluginItem pluginItem = plugins.get(pluginIndex);
                        switch (status)
                        {
                            // Example: status 1 with progress 40 for tag "x" marks item x as
                            // Downloading at 40, and bindRowState shows a determinate bar at 40
                            // with the cancel label.
                            case 1: // download progress
                                int size = intent.getExtras().getInt("progress");
                                pluginItem.status = PluginItem.PluginStatus.Downloading;
                                pluginItem.progress = size;
                                bindRowState(childView, pluginItem);
                                break;
                            case 2: // download completed
                                pluginItem.status = PluginItem.PluginStatus.Active;
                                pluginItem.progress = 100;
                                bindRowState(childView, pluginItem);
                                break;
                            case 3: // download stopped
                                // Falls back to the status PluginManager reports for this tag, and
                                // to NotActive when it finds nothing, so a stopped download
                                // returns the row to its installed or not-installed state.
                                PluginItem p = PluginManager.findPlugin(PluginManagerActivity2.this, pluginItem.tag);
                                if (p != null)
                                    pluginItem.status = p.status;
                                else
                                    pluginItem.status = PluginItem.PluginStatus.NotActive;
                                pluginItem.progress = 0;
                                bindRowState(childView, pluginItem);
                                break;
                            case 4: // download failed
                                Toast.makeText(context, "خطا در دانلود افزونه", Toast.LENGTH_SHORT).show();
                                // p was declared under the case above; switch cases share one
                                // scope, and p is assigned here before it is read.
                                p = PluginManager.findPlugin(PluginManagerActivity2.this, pluginItem.tag);
                                if (p != null)
                                    pluginItem.status = p.status;
                                else
                                    pluginItem.status = PluginItem.PluginStatus.NotActive;
                                pluginItem.progress = 0;
                                bindRowState(childView, pluginItem);
                                break;
                            default: break;

                        }
                    }
                }
            }
        };
    }

    /**
     * Rows without a String tag are skipped; the tag comparison ignores case, unlike
     * findPluginIndex.
     */
    public final void resetOtherProgressBars(String keepTag)
    {
        for (int i = 0; i < pluginListLayout.getChildCount(); i++)
        {
            View child = pluginListLayout.getChildAt(i);
            if (child.getTag() != null && child.getTag() instanceof String)
            {
                if (!keepTag.equalsIgnoreCase((String) child.getTag()))
                {
                    ProgressBar progressBar = (ProgressBar) child.findViewById(R.id.pbDownload);
                    // Turning indeterminate mode off also makes the row's action button respond
                    // again, because its click handler refuses input while the bar is
                    // indeterminate.
                    progressBar.setIndeterminate(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setProgress(0);
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (downloadReceiver != null)
            unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only broadcasts whose action is exactly this string reach the receiver.
        registerReceiver(downloadReceiver, new IntentFilter("pluginDownloadService"));
    }

    @Override
    public void initListeners()
    {
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        // Refresh rebuilds the views and rechecks whether the download service is running, without
        // reloading the plugin list.
        findViewById(R.id.ibRefresh).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                initData();
            }
        });
    }

    @Override
    public void initData()
    {

        // Clears the old rows first so a refresh does not duplicate them; a null list leaves the
        // screen empty.
        pluginListLayout.removeAllViews();
        // Checked once and passed to every row, so all rows share the same indeterminate or idle
        // bar state.
        boolean isDownloadServiceRunning = AppUtils.isServiceRunning(this, PluginDownloadService.class);
        if (plugins != null)
            for (int j = 0; j < plugins.size(); j++)
                addPluginRow(j, isDownloadServiceRunning);
    }

    /**
     * The row's two buttons are tagged with pluginIndex rather than the item, so their click
     * handlers read the current PluginItem from plugins at click time.
     */
    public final void addPluginRow(int pluginIndex, boolean isDownloadServiceRunning)
    {
        // Inflated without a parent; the layout params are supplied when the row is added at the
        // end.
        final View childView = LayoutInflater.from(this).inflate(R.layout.plugin_activity_row, null);
        TypefaceHelper.applyFontsToViews(this, (ViewGroup) childView);
        final PluginItem item = plugins.get(pluginIndex);

        TextView title = (TextView) childView.findViewById(R.id.tvTitle);
        TextView description = (TextView) childView.findViewById(R.id.tvDescription);
        TextView action = (TextView) childView.findViewById(R.id.tvAction);
        TextView more = (TextView) childView.findViewById(R.id.tvMore);
        TextView version = (TextView) childView.findViewById(R.id.tvVersion);
        ProgressBar progressBar = (ProgressBar) childView.findViewById(R.id.pbDownload);
        title.setText(item.name);
        description.setText(item.description);
        version.setText("نسخه " + item.minVersionName);
        // The update button shows only for an active plugin whose installed version code is known
        // (not -1), lower than the listed version, and not currently downloading; for example,
        // installed 3 and listed 5 shows it, while installed 5 and listed 5 does not.
        if (PluginManager.isPluginActive(this, item.tag))
        {
            int currentPluginVersion = PluginManager.getPluginVersion(this, item.tag); //Version Code
            if (currentPluginVersion != -1 && currentPluginVersion < item.version && item.status != PluginItem.PluginStatus.Downloading)
            {
                more.setVisibility(View.VISIBLE);
                more.setText("به\u200cروزرسانی");
                more.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                more.setTextColor(getResources().getColor(R.color.theme_color));
            }
        }
        if (!isDownloadServiceRunning)
        {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setProgress(0);
        }
        else
        {
            // While the service runs, the state of every row is unknown until a broadcast arrives,
            // so the bar spins and the action click shows a wait message instead of acting.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
        switch (item.status)
        {
            case Active:
                action.getBackground().mutate().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                action.setTextColor(getResources().getColor(R.color.red));
                action.setText("حذف");
                break;
            case NotActive:
                action.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                action.setTextColor(getResources().getColor(R.color.theme_color));
                action.setText("دانلود");
                break;
            // Indeterminate mode is not cleared here, so when the service is running the bar keeps
            // spinning and the stored progress appears only after bindRowState runs.
            case Downloading:
                action.getBackground().mutate().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                action.setTextColor(getResources().getColor(R.color.red));
                action.setText("انصراف");
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(item.progress);
                break;
        }
        // Position in plugins, read back with an Integer cast in the click handler.
        action.setTag(pluginIndex);
        action.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // The progress bar doubles as a busy flag: until bindRowState clears indeterminate
                // mode for this row, the action is refused.
                if (!progressBar.isIndeterminate())
                {
                    final PluginItem item = plugins.get((Integer) view.getTag());
                    switch (item.status)
                    {
                        case NotActive:
                            // 12009 is this app's version code
                            if (12009 >= item.minVersionCode)
                            {
                                // Only one download runs at a time; a second start request is
                                // refused while the service is alive.
                                if (!AppUtils.isServiceRunning(PluginManagerActivity2.this, PluginDownloadService.class))
                                {
                                    PluginManager.clearCancelFlag(PluginManagerActivity2.this);
                                    Intent serviceIntent = new Intent(PluginManagerActivity2.this, PluginDownloadService.class);
                                    serviceIntent.putExtra("url", item.fileName);
                                    serviceIntent.putExtra("tag", item.tag);
                                    serviceIntent.putExtra("version", item.version);
                                    startService(serviceIntent);
                                    // The item is marked Downloading at 0 before any broadcast
                                    // arrives, so the row switches to its cancel state at once.
                                    item.status = PluginItem.PluginStatus.Downloading;
                                    item.progress = 0;
                                    bindRowState(childView, item);
                                }
                                else
                                    Toast.makeText(PluginManagerActivity2.this, "لطفا تا اتمام دانلود افزونه صبر کنید", Toast.LENGTH_SHORT).show();
                            }
                            else
                                new MessageDialog(PluginManagerActivity2.this, null, getResources().getString(R.string.plugin_app_update_request), null,
                                        null, new MessageDialog.DialogButton("انصراف", new PluginCancelTask(PluginManagerActivity2.this)),
                                        new MessageDialog.DialogButton("به\u200cروزرسانی", R.color.theme_color, new PluginUpdateTask(PluginManagerActivity2.this)), null);
                            break;
                        case Active:
                            MessageDialog dialog;

                                // Confirming runs PluginDeactivateTask with the item and its row
                                // view; the other button runs PluginDismissTask.
                                dialog = new MessageDialog(PluginManagerActivity2.this, null, getResources().getString(R.string.are_you_sure_to_delete), null,
                                        null, new MessageDialog.DialogButton("خیر",
                                        new PluginDismissTask(PluginManagerActivity2.this)),
                                        new MessageDialog.DialogButton("حذف", R.color.theme_color, new PluginDeactivateTask(PluginManagerActivity2.this, item, childView)), null);
                            break;
                        case Downloading:

                                // Confirming runs PluginRemoveTask with the item and row view;
                                // declining runs PluginDialogDismissTask.
                                dialog = new MessageDialog(PluginManagerActivity2.this, null, getResources().getString(R.string.are_you_sure_to_cancel_downloading), null,
                                        null, new MessageDialog.DialogButton("خیر",
                                        new PluginDialogDismissTask(PluginManagerActivity2.this)),
                                        new MessageDialog.DialogButton("بله", R.color.theme_color, new PluginRemoveTask(PluginManagerActivity2.this, item, childView)), null);
                            break;
                    }
                }
                else
                    Toast.makeText(PluginManagerActivity2.this, "درحال بررسی وضعیت افزونه ها", Toast.LENGTH_SHORT).show();

            }
        });
        // The update button follows the same download path as the NotActive action, sending the
        // listed version in the extras; when minVersionCode is above 12009 this handler does
        // nothing.
        more.setTag(pluginIndex);
        more.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final PluginItem item = plugins.get((Integer) view.getTag());
                if (12009 >= item.minVersionCode)
                {
                    if (!AppUtils.isServiceRunning(PluginManagerActivity2.this, PluginDownloadService.class))
                    {
                        PluginManager.clearCancelFlag(PluginManagerActivity2.this);
                        Intent serviceIntent = new Intent(PluginManagerActivity2.this, PluginDownloadService.class);
                        serviceIntent.putExtra("url", item.fileName);
                        serviceIntent.putExtra("tag", item.tag);
                        serviceIntent.putExtra("version", item.version);
                        startService(serviceIntent);
                        item.status = PluginItem.PluginStatus.Downloading;
                        item.progress = 0;
                        bindRowState(childView, item);
                    }
                    else
                        Toast.makeText(PluginManagerActivity2.this, "لطفا تا اتمام دانلود افزونه صبر کنید", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // findViewWithTag and resetOtherProgressBars locate this row by this tag.
        childView.setTag(item.tag);
        // Full width, wrapped height, with a 4 dp gap above each row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, ViewUtils.dpToPx(PluginManagerActivity2.this, 4.0F), 0, 0);
        pluginListLayout.addView(childView, params);
    }

    /**
     * Unlike addPluginRow, this always clears indeterminate mode, so after any redraw the row's
     * action button accepts clicks again.
     */
    public final void bindRowState(View rowView, PluginItem item)
    {
        TextView action = (TextView) rowView.findViewById(R.id.tvAction);
        TextView more = (TextView) rowView.findViewById(R.id.tvMore);
        ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.pbDownload);
        switch (item.status)
        {
            case Active:
                action.getBackground().mutate().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                action.setTextColor(getResources().getColor(R.color.red));
                action.setText("حذف");
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(0);
                break;
            case NotActive:
                action.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                action.setTextColor(getResources().getColor(R.color.theme_color));
                action.setText("دانلود");
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(0);
                break;
            case Downloading:
                action.getBackground().mutate().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                action.setTextColor(getResources().getColor(R.color.red));
                action.setText("انصراف");
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(item.progress);
                break;
        }
        // Hidden first so that a row that no longer qualifies, such as one now downloading, loses
        // its update button; the check below then shows it again under the same rule used in
        // addPluginRow.
        more.setVisibility(View.GONE);
        if (PluginManager.isPluginActive(this, item.tag))
        {
            int currentPluginVersion = PluginManager.getPluginVersion(this, item.tag); //Version Code
            if (currentPluginVersion != -1 && currentPluginVersion < item.version && item.status != PluginItem.PluginStatus.Downloading)
            {
                more.setVisibility(View.VISIBLE);
                more.setText("به\u200cروزرسانی");
                more.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                more.setTextColor(getResources().getColor(R.color.theme_color));
            }
        }

    }

    /**
     * Returns the first position whose tag equals the given tag, so with duplicate tags only the
     * earliest row is ever updated; entries whose tag StringUtils.isNotEmpty rejects are skipped.
     */
    public final int findPluginIndex(String tag)
    {
        if (plugins != null)
            for (int i = 0; i < plugins.size(); i++)
                if (StringUtils.isNotEmpty(plugins.get(i).tag))
                    if (plugins.get(i).tag.equals(tag))
                        return i;
        // Also returned when the list is null or the tag is not found; the receiver treats it as
        // not found.
        return -1;
    }


}
