/*
 * Speaks navigation text by fetching synthesized audio from a TTS server through Retrofit, caching
 * it as files under cacheDir/speech and playing it with MediaPlayer. The static speak and preload
 * methods start the service with an action and the text, and onHandleIntent routes these to
 * readAloud (fetch and play) or fetchAndCache (fetch only). synthesize checks the cache first; on
 * a miss it enqueues a server call whose callback writes the file, records its timestamp and plays
 * it if asked. The "TTS" SharedPreferences hold a last-access time per file, a file count and the
 * newest playback timestamp. trimCache uses them to evict the least recently used files, and
 * claimPlaybackSlot uses them to stop an older request from playing after a newer one.
 */
package org.zenvevex.neshan.speech;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import app.tts.TtsService;
import app.tts.TtsText;
import app.map.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;

public class TextToSpeechService extends IntentService {
    /**
     * These action and extra keys are shared by the static starters and onHandleIntent; a request
     * is handled only when they match.
     */
    private static final String ACTION_READ_IMMEDIATELY = "org.zenvevex.mocklocation.action.READ_IMMEDIATELY";
    private static final String ACTION_CACHE = "org.zenvevex.mocklocation.action.CACHE";
    private static final String EXTRA_TEXT = "org.zenvevex.mocklocation.extra.TEXT";
    /**
     * Holds the current player, or null when nothing is loaded; it is replaced in playFile and
     * cleared on completion and in stopService.
     */
    public MediaPlayer mediaPlayer;
    public OkHttpClient httpClient;
    /**
     * Built lazily, together with httpClient, on the first cache miss and reused for later
     * requests.
     */
    public Retrofit ttsClient;

    /**
     * Supplies the speaker name; it is created and loaded on the first handled intent.
     */
    public NavigatorDataSaverHandler dataSaverHandler;


    public TextToSpeechService() {
        super("TextToSpeechService");
    }

    /**
     * Fetches and stores the audio for text without playing it, so a later speak call for the same
     * text can play straight from the cache.
     */
    public static void preload(Context context, String text) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_CACHE);
        intent.putExtra(EXTRA_TEXT, text);
        context.startService(intent);
    }

    public static void speak(Context context, String text) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_READ_IMMEDIATELY);
        intent.putExtra(EXTRA_TEXT, text);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Loaded before the action is dispatched so that readAloud and fetchAndCache always have a
        // speaker.
        if (dataSaverHandler == null) {
            dataSaverHandler = new NavigatorDataSaverHandler(getBaseContext());
            dataSaverHandler.load();
        }
        if (intent != null) {
            final String action = intent.getAction();
            String text = intent.getStringExtra(EXTRA_TEXT);
            if (ACTION_READ_IMMEDIATELY.equals(action)) {
                readAloud(text);
            } else if (ACTION_CACHE.equals(action)) {
                fetchAndCache(text);
            }
        }
    }

    public final void readAloud(String text) {
        synthesize(text, true, dataSaverHandler.getSpeaker());
    }

    public final void fetchAndCache(String text) {
        synthesize(text, false, dataSaverHandler.speaker);
    }


    /**
     * The cache name is the normalized text, with "_" appended for speaker "ava" so that its audio
     * is kept apart; for example, normalized text t is stored as "t_". The timestamp is taken
     * before any network wait, so it ranks this request by when it was asked for, in
     * claimPlaybackSlot.
     */
    public final void synthesize(String text, final boolean play, String speaker) {
        String normalizedText = StringUtils.normalize(text);
        final String cacheName = speaker.equalsIgnoreCase("ava") ? normalizedText + "_" : normalizedText;
        final long timestamp = System.currentTimeMillis();
        // On a hit the cached file is played if requested, and no request is sent.
        if (playIfCached(cacheName, play, timestamp))
            return;
        // query TTS server
        if (ttsClient == null) {
            // Reads may wait up to 60 s for the server; connection attempts give up after 10 s.
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.readTimeout(60, TimeUnit.SECONDS);
            httpClient.connectTimeout(10, TimeUnit.SECONDS);
            this.httpClient = httpClient.build();

            Retrofit.Builder retrofit = new Retrofit.Builder().baseUrl("http://tts.example/");
            retrofit.addConverterFactory(GsonConverterFactory.create());
            retrofit.client(this.httpClient);
            ttsClient = retrofit.build();
        }
        TtsService ttsService = ttsClient.create(TtsService.class);
        // The call is asynchronous, and its callback runs later. The server receives the original
        // text, while the cache name uses the normalized form.
        ttsService.synthesize(new TtsText(text).string, speaker).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // received response from server, store to file and update timestamp
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // The file is stored and its timestamp recorded before playback, so an
                        // IOException thrown during playback still leaves the audio cached.
                        File audioFile = saveStreamToCache(TextToSpeechService.this, responseBody.byteStream(), cacheName);
                        touchCacheEntry(TextToSpeechService.this, cacheName);
                        // if must play, play this file
                        if (play) {
                            playCachedFile(TextToSpeechService.this, audioFile, timestamp);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failures are only logged; nothing is cached or played.
                t.printStackTrace();
            }
        });
    }

    /**
     * Returns true only when the file exists and both the timestamp update and the optional
     * playback finish without IOException. It returns false when the speech directory is missing
     * and cannot be created, or when playback fails; in either case synthesize fetches the audio
     * again.
     */
    public final synchronized boolean playIfCached(String fileName, boolean play, long timestamp) {
        // first try to find cached file
        File rootDir = new File(getCacheDir().getAbsolutePath() + "/speech");
        if (!rootDir.exists()) {
            if (!rootDir.mkdir()) return false;

        }
        File cachedFile = new File(rootDir + "/" + fileName);
        if (cachedFile.exists()) {
            try {
                updateCacheTimestamp(fileName);
                if (play) {
                    playFile(cachedFile, timestamp);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * These static helpers forward to the given service's instance methods, and the Retrofit
     * callback calls them with TextToSpeechService.this.
     */
    public static void playCachedFile(TextToSpeechService ref, File file, long timestamp) throws IOException {
        ref.playFile(file, timestamp);
    }

    public static void touchCacheEntry(TextToSpeechService ref, String cacheName) {
        ref.updateCacheTimestamp(cacheName);
    }

    public static File saveStreamToCache(TextToSpeechService ref, InputStream stream, String cacheName) throws IOException {
        return ref.writeStreamToFile(stream, cacheName);
    }

    /**
     * A name seen for the first time gets an entry and raises key_count, while a repeat only
     * refreshes its time. Trimming runs when the count before the insert exceeds 200; for example,
     * the count goes from 201 to 202 and trimCache is then called.
     */
    public final synchronized void updateCacheTimestamp(String fileName) {
        final SharedPreferences cacheTimestamps = getSharedPreferences("TTS", MODE_PRIVATE);
        // if file is not present in cache, insert stat entry, and delete old
        // files if required
        if (cacheTimestamps.getLong("file_" + fileName, -1) == -1) {
            int fileCount = cacheTimestamps.getInt("key_count", 0);
            cacheTimestamps.edit().putLong("file_" + fileName, System.currentTimeMillis())
                    .putInt("key_count", fileCount + 1).apply();
            if (fileCount > 200) trimCache();
        } else { // file is available
            cacheTimestamps.edit().putLong("file_" + fileName, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Deletes the oldest entries first (the queue is ordered by ascending timestamp), and stops
     * when 133 entries remain, e.g. 202 entries lead to 69 deletions.
     */
    public final void trimCache() {
        final SharedPreferences cacheTimestamps = getSharedPreferences("TTS", MODE_PRIVATE);
        // queue of cache entries, oldest timestamp first
        final int COUNT = 200;
        final int DELETE_COUNT = 133;
        final PriorityQueue<Map.Entry<String, Long>> oldFiles = new PriorityQueue<>(COUNT,
                (lhs, rhs) -> lhs.getValue().compareTo(rhs.getValue()));
        // getAll also returns key_count and lastPlay, so only keys starting with "file_" are
        // queued; the cast below relies on those keys holding only Long values.
        final Map<String, ?> items = cacheTimestamps.getAll();
        for (Map.Entry<String, ?> item : items.entrySet()) {
            if (item.getKey().startsWith("file_")) {
                oldFiles.add((Map.Entry<String, Long>) item);
            }
        }
        // delete files from cache dir until DELETE_COUNT entries remain
        while (oldFiles.size() > DELETE_COUNT) {
            final Map.Entry<String, Long> deleteNow = oldFiles.poll();
            // The file name is everything after the "file_" prefix (it may hold "_" itself, like
            // the "ava" suffix).
            final String fileName = deleteNow.getKey().substring("file_".length());
            // An entry whose file fails to delete has already been polled off the queue, so it is
            // not retried in this pass and stays in the preferences.
            deleteCachedFile(fileName);
        }
    }


    /**
     * key_count drops, and the file's entry is forgotten, only when the file was actually removed.
     */
    public final synchronized void deleteCachedFile(String fileName) {
        File f = new File(this.getCacheDir().getAbsolutePath() + "/speech/" + fileName);
        if (f.delete()) {
            // file deleted from cache, decrease file count
            final SharedPreferences cacheTimestamps = getSharedPreferences("TTS", MODE_PRIVATE);
            int fileCount = cacheTimestamps.getInt("key_count", 0);
            cacheTimestamps.edit().putInt("key_count", fileCount - 1).remove("file_" + fileName).apply();
        }
    }

    public final File writeStreamToFile(InputStream stream, String cacheName) throws IOException {
        // The speech directory is created by playIfCached, which synthesize calls before every
        // fetch; if the directory is absent, opening the temp file throws.
        final File cachedFile = new File(getCacheDir().getAbsolutePath() + "/speech/" + cacheName);
        final File tempFile = new File(cachedFile.getPath() + ".tmp");
        final FileOutputStream outputStream = new FileOutputStream(tempFile);
        byte buffer[] = new byte[1024];
        int len;
        // Stops at end of stream (-1); the data is written to a temporary file that only takes
        // the final name once complete, and is deleted if an exception is thrown.
        try {
            while ((len = stream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.close();
            if (!tempFile.renameTo(cachedFile)) {
                throw new IOException("Could not store " + cachedFile.getPath());
            }
        } catch (IOException e) {
            outputStream.close();
            tempFile.delete();
            throw e;
        }
        return cachedFile;
    }

    /**
     * Returns without playing when a newer request has already played, or when a phone call is
     * active. Otherwise any current clip is stopped and released first, so at most one player
     * exists at a time.
     */
    public final synchronized void playFile(File f, long timestamp) throws IOException {
        if (!claimPlaybackSlot(timestamp)) return;

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }


        // The call check comes after the old player is released, so an active call also silences a
        // clip that was already playing.
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        boolean isInCall = manager.getMode() == AudioManager.MODE_IN_CALL;
        if (isInCall) return;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(this, Uri.fromFile(f));
        // On completion the player releases itself and clears the field, so the next playFile
        // starts fresh.
        mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            mediaPlayer.release();
            this.mediaPlayer = null;
        });
        // Returning false from the error listener makes MediaPlayer call the completion listener,
        // which releases the player.
        mediaPlayer.setOnErrorListener((mediaPlayer, i, i1) -> false);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    /**
     * Compares the request with the newest timestamp played so far. For example, with lastPlay at
     * 1000, a request stamped 900 (its fetch finished late) is refused, while one stamped 1200 is
     * accepted and becomes lastPlay. Equal timestamps are accepted.
     */
    public final synchronized boolean claimPlaybackSlot(long timestamp) {
        SharedPreferences data = getSharedPreferences("TTS", MODE_PRIVATE);
        long last = data.getLong("lastPlay", 0);
        if (last > timestamp) return false;
        data.edit().putLong("lastPlay", timestamp).apply();
        return true;
    }

    /**
     * Calling onHandleIntent directly runs each request on the thread that delivers onStartCommand
     * instead of IntentService's worker thread. With START_STICKY the system may restart the
     * service with a null intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        return START_STICKY;
    }

    /**
     * Releases the player before passing the stop request on.
     */
    @Override
    public boolean stopService(Intent name) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        return super.stopService(name);
    }

    /**
     * Returning null refuses binding; requests arrive through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
