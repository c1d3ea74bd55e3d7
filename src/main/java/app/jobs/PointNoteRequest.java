/*
 * Posts a user note at a map position, with an optional image and audio clip sent as base64
 * strings. It calls setUserEvent on the map service directly instead of building a parameter map.
 * A reply with a body deletes the local attachment files and then removes the job from the queue.
 * A network failure is only logged, so the job stays queued for another attempt.
 */
package app.jobs;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.carto.core.MapPos;

import java.io.File;

import app.core.AppUtils;
import app.data.ServiceFactory;
import app.map.FileUtils;
import app.map.ImageUtils;
import app.map.StringUtils;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PointNoteRequest extends RestJob {

    public MapPos position;
    public String description;
    public String imagePath;
    public String audioPath;

    public PointNoteRequest(Context context, int jobId, MapPos position, String description,
                            String imagePath, String audioPath ) {
        super(context, jobId);
        this.position = position;
        this.description = description;
        this.imagePath = imagePath;
        this.audioPath = audioPath;
    }

    @Override
    public String serialize() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("x", position.getX());
        jsonObject.put("y", position.getY());
        jsonObject.put("description",  description);
        // Android's JSONObject.put removes the key when the value is null, so a null path is
        // simply absent; deserialize's isNull check maps it back to null.
        jsonObject.put(("imagePath"), imagePath);
        jsonObject.put("audioPath", audioPath);
        return jsonObject.toString();
    }

    @Override
    public void deserialize(String value) throws JSONException {
        JSONObject jsonObject = new JSONObject(value);
        // A path key that is missing or JSON null is read back as a null path.
        position = new MapPos(jsonObject.getDouble("x"), jsonObject.getDouble("y"));
        description = jsonObject.getString("description");
        imagePath = jsonObject.isNull("imagePath") ? null : jsonObject.getString("imagePath");
        audioPath = jsonObject.isNull("audioPath") ? null : jsonObject.getString("audioPath");
    }

    @Override
    public void sendRequest(final JobQueue queue) {
        // A missing attachment is sent as "". The image is decoded from its URI and re-encoded,
        // while the audio file's raw bytes are encoded, both on the calling thread before the call
        // is enqueued.
        String imageStr = "";
        if(StringUtils.isNotEmpty(imagePath)) {
            Bitmap bitmap = ImageUtils.loadBitmapFromUri(context, Uri.parse(imagePath));
            imageStr = ImageUtils.encodeToBase64(bitmap);
        }
        String audioStr = "";
        if(StringUtils.isNotEmpty(audioPath)) {
            File file = new File(audioPath);
            audioStr = FileUtils.encodeFileToBase64(file);
        }
        // Position, description and both encoded attachments go in a single call together with the
        // current login token.
        ServiceFactory.getNeshanService().setUserEvent(12009,
                AppUtils.getLoginToken(context), position.getX(), position.getY(), description,
                                imageStr, audioStr).enqueue(new Callback<Boolean>(){


            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // The job is left in the queue and the files are kept.
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response ) {
                // Only a non-null body counts as delivered; a Retrofit response whose body is null
                // leaves the files and the job in place. A body of false still counts, since its
                // value is not checked.
                if( null != response && null != response.body()){
                    if(StringUtils.isNotEmpty(imagePath))
                        FileUtils.deleteFile(new File(imagePath));

                    if(StringUtils.isNotEmpty(audioPath))
                        FileUtils.deleteFile(new File(audioPath));

                    // The files are deleted before the job is removed, so the job never outlives
                    // the call's success without its files having been cleared.
                    queue.deleteJob(getId());
                }
            }
        });
    }
}
