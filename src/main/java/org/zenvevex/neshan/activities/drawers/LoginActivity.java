package org.zenvevex.neshan.activities.drawers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import app.core.AppUtils;
import app.core.SessionHelper;
import app.jobs.ConfirmTokenRequest;
import app.network.HttpClient;

import org.json.JSONObject;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Log in (or choose a password) with a user name and password. The gateway's login request answers
 * with the account's token; ConfirmTokenRequest then hands the server the swap from the current
 * token (the device id before any login) to that one, stores it (AppUtils.setLoginToken) and
 * fetches the profile. The screen closes once the profile is stored, i.e. when
 * SessionHelper.hasStoredKey holds.
 */
public class LoginActivity extends AppCompatActivity {

    public EditText userNameText, passwordText;
    public View loginButton;
    public ProgressBar progressBar;
    public SharedPreferences.OnSharedPreferenceChangeListener profileListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userNameText = findViewById(R.id.etUserName);
        passwordText = findViewById(R.id.etPassword);
        loginButton = findViewById(R.id.btnLogin);
        progressBar = findViewById(R.id.progressBar);
        loginButton.setOnClickListener(v -> login());
    }

    @Override
    public void onDestroy() {
        // Set only once the token has been confirmed. Removing it stops a later profile write from
        // calling finish() on a destroyed screen.
        if (profileListener != null)
            getSharedPreferences("PROFILE", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(profileListener);
        super.onDestroy();
    }

    public final void login() {
        String userName = userNameText.getText().toString().trim();
        // The password is not trimmed, because leading and trailing spaces belong to it.
        String password = passwordText.getText().toString();
        if (userName.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.screens_login_fields_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until an answer comes, so a second tap cannot send a second
        // login. Every failure path turns it back on through showFailure.
        setBusy(true);
        HttpClient.requestOnUiThread(this, buildLoginParams(userName, password), json -> {
            JSONObject res = json.optJSONObject("res");
            JSONObject data = res == null ? null : res.optJSONObject("data");
            String token = data == null ? "" : data.optString("token", "");
            // Fails unless there is a "res" with error 0 and a non-empty data.token. A missing
            // "error" is read as -1, so it also fails.
            if (res == null || res.optInt("error", -1) != 0 || token.isEmpty()) {
                showFailure();
                return;
            }
            confirmToken(token);
        }, error -> showFailure());
    }

    public final Map<String, String> buildLoginParams(String userName, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "login");
        params.put("username", userName);
        params.put("password", password);
        params.put("uuid", AppUtils.getLoginToken(this));
        params.put("resName", "res");
        return params;
    }

    /**
     * Sends the confirmToken request now (rather than through the job queue) so the screen can
     * tell whether it went through.
     */
    public final void confirmToken(String token) {
        ConfirmTokenRequest request = new ConfirmTokenRequest(this, 0, token);
        HttpClient.requestOnUiThread(this, request.buildParams(0), json -> {
            JSONObject res = json.optJSONObject(request.getResName());
            if (res == null || res.optInt("error", -1) != 0) {
                showFailure();
                return;
            }
            // The listener is registered before handleData so that the profile write it starts
            // cannot be missed. The screen stays busy while it waits.
            waitForProfile();
            request.handleData(res.optJSONObject("data"));
        }, error -> showFailure());
    }

    /**
     * ConfirmTokenRequest fetches the profile; the screen closes when it has been stored.
     */
    public final void waitForProfile() {
        // Any change to "PROFILE" wakes this. The screen closes only once
        // SessionHelper.hasStoredKey holds.
        profileListener = (preferences, key) -> {
            if (SessionHelper.hasStoredKey(this)) {
                Toast.makeText(this, R.string.screens_login_done, Toast.LENGTH_SHORT).show();
                finish();
            }
        };
        getSharedPreferences("PROFILE", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(profileListener);
    }

    public final void showFailure() {
        setBusy(false);
        Toast.makeText(this, R.string.screens_login_failed, Toast.LENGTH_SHORT).show();
    }

    public final void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!busy);
    }
}
