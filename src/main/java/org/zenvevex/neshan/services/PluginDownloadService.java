package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.AppUtils;
import app.core.PluginManager;

import org.zenvevex.neshan.tools.plugins.data.PluginItem;

public class PluginDownloadService extends IntentService {
    public PluginDownloadService() {
        super("PluginDownloadService");
    }

    /**
     * Unpacks the zip at zipPackage into dataDir/plugins, creating folders as needed and replacing
     * existing files, then deletes the zip. It returns false only when a directory cannot be
     * created; read and path errors throw IOException.
     */
    public boolean extractPlugin(Context context, String zipPackage) throws IOException {
        InputStream is = new FileInputStream(zipPackage);
        String extractPath = context.getApplicationInfo().dataDir + "/plugins";
        ZipInputStream zis = new ZipInputStream(is);
        File destinationDir = new File(extractPath);
        if (!destinationDir.exists() && !destinationDir.mkdirs()) {
            return false;
        }
        ZipEntry ze;
        // Each entry path goes through resolveEntry before use, so an entry that would land
        // outside the plugins directory stops extraction with an exception.
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.isDirectory()) {
                File createDir = resolveEntry(destinationDir, ze.getName());
                if (!createDir.exists() && !createDir.mkdirs()) {
                    return false;
                }
            } else {
                File oldFile = resolveEntry(destinationDir, ze.getName());
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(oldFile);
                // copyStream reads only the current entry, because ZipInputStream's read returns
                // -1 at the end of each entry.
                copyStream(zis, fos);
                fos.flush();
                fos.close();
            }
        }
        zis.close();
        is.close();
        File packageFile = new File(zipPackage);
        packageFile.delete();
        return true;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("url") && intent.hasExtra("tag")) {
                String url = intent.getStringExtra("url");
                String tag = intent.getStringExtra("tag");
                // version defaults to 1 when absent and is saved only after a successful install.
                int version = intent.getIntExtra("version", 1);
                // When AppUtils.isPingOnline reports false, status 4 is sent and no connection is
                // opened.
                if (!AppUtils.isPingOnline(this)) {
                    Intent downloadIntent = new Intent("pluginDownloadService");
                    downloadIntent.putExtra("status", 4);
                    downloadIntent.putExtra("tag", tag);
                    sendBroadcast(downloadIntent);
                    return;
                }
                boolean downloadStatus = false;
                try {
                    URL cachePath = new URL(url);
                    // For a url ending in "/maps.zip" the extension is "zip", so the file is saved
                    // in the cache directory as the tag plus ".zip".
                    String extension = url.substring(url.lastIndexOf('.') + 1);
                    URLConnection connection = cachePath.openConnection();
                    connection.setUseCaches(false);
                    connection.connect();
                    int fileLength = connection.getContentLength();
                    String pluginPath = getCacheDir() + "/" + tag + "." + extension;
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    OutputStream output = new FileOutputStream(pluginPath);
                    byte data[] = new byte[8 * 1024];
                    long total = 0;
                    int count;
                    int percent = 0;
                    while ((count = input.read(data)) != -1) {
                        // Cancellation is polled before each chunk of up to 8 KB is written, and
                        // it ends the download with status 3.
                        if (PluginManager.isCancelled(this)) {
                            Intent downloadIntent = new Intent("pluginDownloadService");
                            downloadIntent.putExtra("status", 3);
                            downloadIntent.putExtra("tag", tag);
                            sendBroadcast(downloadIntent);
                            return;
                        }
                        total += count;
                        output.write(data, 0, count);
                        // Progress is a whole percent of the reported content length: 40960 of
                        // 81920 bytes gives 50. A broadcast is sent only when the value rises
                        // above the last one sent, so at most one per percent.
                        int progress = (int) (total * 100 / fileLength);
                        if (progress > percent) {
                            Intent downloadIntent = new Intent("pluginDownloadService");
                            downloadIntent.putExtra("status", 1);
                            downloadIntent.putExtra("tag", tag);
                            downloadIntent.putExtra("progress", progress);
                            sendBroadcast(downloadIntent);
                            percent = progress;
                        }
                    }
                    output.flush();
                    output.close();
                    input.close();
                    // A tag unknown to PluginManager, or a type other than the two cases, leaves
                    // downloadStatus false and yields status 4.
                    PluginItem currentPlugin = PluginManager.findPlugin(this, tag);
                    if (currentPlugin != null) {
                        switch (currentPlugin.type) {
                            case dataBaseAdder:
                                downloadStatus = extractPlugin(this, pluginPath);
                                break;
                            case codeCompiler:
                                downloadStatus = true;
                                break;
                        }
                    }
                    if (downloadStatus) {
                        Intent downloadIntent = new Intent("pluginDownloadService");
                        downloadIntent.putExtra("status", 2);
                        downloadIntent.putExtra("tag", tag);
                        sendBroadcast(downloadIntent);
                        // The version is written only when PluginManager already lists the tag.
                        if (PluginManager.hasPlugin(this, tag)) {
                            PluginManager.savePluginVersion(this, tag, version);
                        }
                    } else {
                        Intent downloadIntent = new Intent("pluginDownloadService");
                        downloadIntent.putExtra("status", 4);
                        downloadIntent.putExtra("tag", tag);
                        sendBroadcast(downloadIntent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Intent downloadIntent = new Intent("pluginDownloadService");
                    downloadIntent.putExtra("status", 4);
                    downloadIntent.putExtra("tag", tag);
                    sendBroadcast(downloadIntent);
                }
            }
        }
    }

    /**
     * Builds the target file for an entry and compares canonical paths, which resolve ".." and
     * links. "a/b.db" maps inside the base and is returned, while "../x" resolves above it and
     * throws IOException. The separator suffix stops a sibling such as plugins2 from matching the
     * plugins prefix.
     */
    private File resolveEntry(File destinationDir, String entryName) throws IOException {
        File target = new File(destinationDir, entryName);
        String basePath = destinationDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of plugin directory: " + entryName);
        }
        return target;
    }

    /**
     * Copies through a 1 KB buffer until read returns 0 or -1. It neither flushes nor closes
     * either stream, leaving that to the caller.
     */
    public final void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
