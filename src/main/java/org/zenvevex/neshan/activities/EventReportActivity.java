/*
 * Collects a free-text description, an optional cropped photo and an optional voice clip of up to
 * 180 seconds for a map position, then queues them with JobQueue. A photo goes through camera
 * (6001) or gallery (6002), then a crop (6003), and the result is saved to cache, with its
 * returned value kept in imageData. Recording and playback share one button and one time label.
 * The recording and playing flags choose what a tap does, and Handler callbacks posted every
 * second update the label.
 */
package org.zenvevex.neshan.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.carto.core.MapPos;

import java.io.File;
import java.io.IOException;

import app.base.BaseActivity;
import app.map.ImageUtils;
import app.map.StringUtils;
import app.jobs.JobQueue;
import app.ui.adapters.MenuItemAdapter;

import org.zenvevex.neshan.model.MenuItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class EventReportActivity extends BaseActivity {

    public EditText descriptionEdit;
    public ImageView imageView;
    public ImageButton audioButton;
    public TextView timeText;
    public TextView sendText;
    public TextView addText;
    /**
     * Built in initData from the "x" and "y" extras and sent with the event.
     */
    public MapPos location;

    public MediaRecorder recorder;
    public boolean recording = false;
    public MediaPlayer player;
    public boolean playing = false;
    /**
     * Seconds left in the current recording. stopRecording sets it to -1, which ends the countdown
     * loop.
     */
    public int remainingSeconds;
    /**
     * Both paths start as empty strings and are sent as-is when no image or audio was added.
     */
    public String imageData = "";
    public String audioPath = "";
    public String cameraImagePath = null;
    public String pickedImagePath = null;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_event_report);

        descriptionEdit = findViewById(R.id.etText);
        imageView = findViewById(R.id.ivImage);
        audioButton = findViewById(R.id.ibAudio);
        timeText = findViewById(R.id.tvTime);
        sendText = findViewById(R.id.tvSend);
        addText = findViewById(R.id.tvAdd);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 6002 && data != null) {
                pickedImagePath = ImageUtils.cropPickedImage(this, this, data, 6003);
            } else if (requestCode == 6001) {
                pickedImagePath = ImageUtils.cropImageFromPath(this, this, cameraImagePath, 6003);
            } else if (requestCode == 6003) {
                Bitmap bitmap = BitmapFactory.decodeFile(pickedImagePath);
                if (bitmap != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                    imageData = ImageUtils.saveBitmapToCache(this, bitmap);
                }

                // Any exception from removing the camera file, including when no camera capture
                // set cameraImagePath, is printed and ignored.
                try {
                    new File(cameraImagePath).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (recording) {
            stopRecording();
        }
    }

    @Override
    public void initListeners() {
        findViewById(R.id.tvBack).setOnClickListener(v -> finish());

        sendText.setOnClickListener(v -> {
            // An active recording is stopped first, so its file is finished before audioPath is
            // queued.
            if (recording) {
                stopRecording();
            }

            JobQueue jobQueue = new JobQueue(this);
            jobQueue.enqueueAddEvent(location, descriptionEdit.getText().toString(), imageData, audioPath);
            Toast.makeText(this, R.string.review_tnx_for_taking_part, Toast.LENGTH_SHORT).show();
            finish();
        });

        addText.setOnClickListener(v -> {
            // Popup positions map to actions: 0 camera, 1 gallery, 2 audio recording.
            final ListPopupWindow popup = new ListPopupWindow(this);
            ArrayAdapter<MenuItem> adapter = new MenuItemAdapter(this);
            adapter.add(new MenuItem(getString(R.string.image_from_camera), R.drawable.ic_camera_white_24dp));
            adapter.add(new MenuItem(getString(R.string.image_from_gallery), R.drawable.ic_insert_photo_white_24dp));
            adapter.add(new MenuItem(getString(R.string.record_audio), R.drawable.ic_mic_white_24dp));

            popup.setAdapter(adapter);
            popup.setAnchorView(addText);
            popup.setModal(true);
            popup.setOnItemClickListener((parent, view1, position, id) -> {
                switch (position) {
                    case 0:
                        cameraImagePath = ImageUtils.startCameraWithPermission(this, this, 6001);
                        break;
                    case 1:
                        ImageUtils.pickImageWithPermission(this, this, 6002);
                        break;
                    case 2:
                        requestAudioPermission();
                        break;
                }

                popup.dismiss();
            });
            popup.show();
        });

        // While recording, a tap stops it. Otherwise the tap starts or stops playback, and
        // startPlayback records instead when no audio path exists yet.
        audioButton.setOnClickListener(v -> {
            if (recording) {
                stopRecording();
            } else {
                if (!playing) {
                    startPlayback();
                } else {
                    stopPlayback();
                }
            }
        });
    }

    @Override
    public void initData() {
        location = new MapPos(getIntent().getExtras().getDouble("x"), getIntent().getExtras().getDouble("y"));
    }

    @Override
    public void initToolbar() {
        // Tints the send label's left drawable with the theme colour. mutate keeps the tint off
        // other users of the same drawable.
        Drawable sendDrawable = sendText.getCompoundDrawables()[0].mutate();
        sendDrawable.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Each tick subtracts one second. At 0 it stops the recording, and while positive it shows the
     * time and schedules the next tick. After a manual stop the value is -1, so the next tick
     * makes it -2, matches neither branch and the loop ends.
     */
    public final void startCountdown() {
        new Handler().postDelayed(() -> {
            remainingSeconds--;
            if (remainingSeconds == 0) {
                stopRecording();
            } else if (remainingSeconds > 0) {
                showTime(remainingSeconds);
                startCountdown();
            }
        }, 1000);
    }

    /**
     * Shows the remaining playback seconds once a second and keeps rescheduling itself until the
     * player is null or reaches its duration.
     */
    public final void startPlaybackCountdown() {
        new Handler().postDelayed(() -> {
            if (player != null && player.getCurrentPosition() < player.getDuration()) {
                showTime((player.getDuration() - player.getCurrentPosition()) / 1000);
                startPlaybackCountdown();
            }
        }, 1000);
    }

    /**
     * Recording starts at once only below Android M or when RECORD_AUDIO is already granted.
     * Otherwise only the permission request with code 1000 is made here.
     */
    public final void requestAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1000);
            } else {
                startRecording();
            }
        } else {
            startRecording();
        }
    }

    /**
     * An empty audioPath means nothing has been recorded yet, so the tap starts recording instead
     * of playing.
     */
    public final void startPlayback() {
        if (!StringUtils.isNotEmpty(audioPath)) {
            startRecording();
        } else {
            playing = true;
            audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_white_48dp));

            player = new MediaPlayer();
            try {
                player.setDataSource(audioPath);
                player.prepare();
                player.start();
                // When playback finishes, stopPlayback resets the button and releases the player.
                player.setOnCompletionListener(mediaPlayer -> stopPlayback());

                showTime((player.getDuration() - player.getCurrentPosition()) / 1000);
                startPlaybackCountdown();
            } catch (IOException e) {
                // playback is skipped when the file cannot be prepared
            }
        }
    }

    public final void startRecording() {
        // A path is created once, with 24 random characters in the cache directory. Later
        // recordings reuse it, so each new recording replaces the previous one.
        if (!StringUtils.isNotEmpty(audioPath)) {
            audioPath = this.getCacheDir() + "/" + StringUtils.randomString(24) + ".mp3";
        }

        File file = new File(audioPath);
        if (file.exists()) {
            file.delete();
        }

        if (recording) {
            stopRecording();
        }

        audioButton.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);
        // The red background and stop icon mark recording mode; stopRecording switches them to
        // green and play.
        audioButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
        audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_white_48dp));
        recording = true;

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(audioPath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder.prepare();
        } catch (IOException e) {
            // a failed preparation is ignored
        }

        recorder.start();

        // recordings are limited to 180 seconds
        remainingSeconds = 180;
        showTime(remainingSeconds);
        startCountdown();
    }

    public final void stopPlayback() {
        playing = false;
        audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));
        // The remaining time is read before release, while the player still holds its position and
        // duration.
        showTime((player.getDuration() - player.getCurrentPosition()) / 1000);

        if (player != null) {
            player.release();
            player = null;
        }
    }

    public final void stopRecording() {
        audioButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
        audioButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));
        recording = false;

        // Example: stopping with 150 seconds left gives 30 seconds elapsed, shown as "00 : 30"; an
        // automatic stop at 0 shows "03 : 00".
        int passedTime = 180 - remainingSeconds;
        // -1 makes the pending countdown tick fall through and stop rescheduling.
        remainingSeconds = -1;
        showTime(passedTime);

        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop fails when no audio data was captured yet
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }

    @SuppressLint("DefaultLocale")
    public final void showTime(int seconds) {
        // Formats whole seconds as minutes and seconds; for example, 75 becomes "01 : 15".
        timeText.setText(String.format("%02d : %02d", seconds / 60, seconds % 60));
    }
}
