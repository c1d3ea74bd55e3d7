/*
 * Fetches a JSON version descriptor over HTTP and, when it names a newer build for this target,
 * makes sure an APK with a matching MD5 sits in the app's external downloads folder, then records
 * its details in the "UPDATE" shared preferences. onHandleIntent reads the descriptor and passes
 * it to checkUpdate only when all five keys are present. checkUpdate reuses an existing file whose
 * checksum matches; otherwise it deletes that file and starts UpdateDownloadTask. The task
 * downloads and verifies the file, then saves the details on the main thread through
 * storeUpdateInfo, which forwards to saveUpdateInfo.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.core.AppUtils;
import app.network.HttpClient;
import app.map.FileUtils;
import app.map.JsonUtils;
import app.map.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateService extends IntentService {
    public String updateUrl = "http://update.example/";

    public AutoUpdateService() {
        super("AutoUpdateService");
    }

    /**
     * Static bridge that lets the inner task's onPostExecute reach saveUpdateInfo on the outer
     * service instance.
     */
    public static void storeUpdateInfo(AutoUpdateService autoUpdateService, int version, int target, String releaseType, String fileName, String md5) {
        autoUpdateService.saveUpdateInfo(version, target, releaseType, fileName, md5);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        updateUrl += "tehran/version.json";
        // When offline, no request is made and nothing is saved.
        if (AppUtils.isNetworkConnected(this)) {
            HttpClient.requestStream(HttpClient.HttpMethod.GET, updateUrl, null, new HttpClient.SuccessCallback<InputStream>() {
                @Override
                public void onSuccess(InputStream json) {
                    try {
                        // Reads the whole response body, which holds the raw JSON text.
                        String size = StringUtils.readStream(json);
                        if (StringUtils.isNotEmpty(size)) {
                            JSONObject jsonObject = new JSONObject(size);
                            // A descriptor missing any of the five keys is dropped silently, so
                            // later getInt and getString calls never fail on a missing key.
                            if (!JsonUtils.hasAllKeys(jsonObject, "version", "url", "type", "md5", "target")) {
                                return;
                            }

                            checkUpdate(jsonObject);
                        }
                    } catch (IOException | JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }, null);
        }
    }

    public void checkUpdate(JSONObject jsonObject) throws JSONException {
        int version;
        int target;
        String type;
        String md5;

        version = jsonObject.getInt("version");
        target = jsonObject.getInt("target");
        type = jsonObject.getString("type");
        md5 = jsonObject.getString("md5");

        // Example: target -1 with version 12010 passes, but target 12009 with version 12009 does
        // not, because the version must be strictly greater. Any other target is skipped.
        if ((target == 12009 || target == -1) && version > 12009) {
            // The download task builds this path the same way, so both refer to one file per
            // version, such as <downloads>/<package>.12010.apk.
            String fileName = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + getPackageName() + "." + version + ".apk";
            File file = new File(fileName);
            if (file.exists()) {
                // A file with a matching checksum counts as already downloaded, so its details are
                // saved without any network access.
                if (FileUtils.isFileMd5Match(md5, file)) {
                    saveUpdateInfo(version, target, type, fileName, md5);
                    return;
                }
                // A file with a mismatched checksum is removed before a fresh download replaces
                // it.
                file.delete();
            }

            new UpdateDownloadTask(jsonObject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The stored keys mirror the descriptor, except "address", which holds the local file path.
     * apply() writes the values asynchronously.
     */
    public final void saveUpdateInfo(int version, int target, String releaseType, String fileName, String md5) {
        SharedPreferences sp = getSharedPreferences("UPDATE", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("version", version);
        editor.putInt("target", target);
        editor.putString("type", releaseType);
        editor.putString("address", fileName);
        editor.putString("md5", md5);
        editor.apply();
    }


    /**
     * Declared as an inner class so it can call getExternalFilesDir and getPackageName on the
     * service.
     */
    public class UpdateDownloadTask extends AsyncTask<Void, Void, Boolean> {
        public URL newUrl;
        public int version;
        public int target;
        public String fileName;
        public String md5;
        public String type;

        public UpdateDownloadTask(JSONObject jsonObject) {
            try {
                newUrl = new URL(jsonObject.getString("url"));
                version = jsonObject.getInt("version");
                target = jsonObject.getInt("target");
                type = jsonObject.getString("type");
                md5 = jsonObject.getString("md5");
                fileName = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + getPackageName() + "." + version + ".apk";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) newUrl.openConnection();
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);

                urlConnection.connect();

                // Only a 200 response writes a file. Any other status falls through to return
                // false.
                if (urlConnection.getResponseCode() == 200) {
                    InputStream inputStream = urlConnection.getInputStream();
                    OutputStream outputStream = new FileOutputStream(fileName);

                    byte[] buffer = new byte[4096];
                    int bufferLength;
                    // Copies the body in 4096-byte chunks until read returns -1.
                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bufferLength);
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();

                    File file = new File(fileName);
                    // The checksum is checked only after both streams are closed. On a mismatch,
                    // the file is deleted so the next check starts clean.
                    if (file.exists() && FileUtils.isFileMd5Match(md5, file)) {
                        return true;
                    } else {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Boolean.TRUE.equals also treats a null result as failure.
            if (Boolean.TRUE.equals(success)) {
                storeUpdateInfo(AutoUpdateService.this, version, target, type, fileName, md5);
            }
        }
    }
}
