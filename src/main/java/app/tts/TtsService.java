/*
 * Declares a Retrofit GET to tts, passing the text and voice as query parameters.
 */
package app.tts;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TtsService {

    @GET("tts")
    Call<ResponseBody> synthesize(@Query("string") String string, @Query("voice") String voice);

}
