/*
 * Retrofit callback for body-less requests: responses trigger no action, and transport failures
 * just print their stack trace.
 */
package app.addpoint;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogErrorCallback implements Callback<Void> {

    public LogErrorCallback(WhereIsFragment.PlayerAdapter playerAdapter) {

    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {

    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        t.printStackTrace();
    }
}
