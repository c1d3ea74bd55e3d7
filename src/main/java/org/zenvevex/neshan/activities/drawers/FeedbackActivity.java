/*
 * Collects a typed message and posts it to the server as a report whose type comes from
 * getReportType, so subclasses such as ContactUsActivity reuse the whole form by overriding only
 * that and getTitleRes. onCreate wires the send button to send(), which checks the text, builds
 * the request map with buildReportParams and passes it to HttpClient.requestOnUiThread. On success
 * the screen reports RESULT_OK to its caller and finishes; on error it shows a toast and stays
 * open with the text intact.
 */
package org.zenvevex.neshan.activities.drawers;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import app.core.AppUtils;
import app.network.HttpClient;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * A message to the team, sent through the gateway's Report request (as ProfileActivity reports a
 * player) with the report type of this screen. The screen closes once the message is sent.
 */
public class FeedbackActivity extends AppCompatActivity {

    public EditText messageText;

    /**
     * The "type" of the Report request.
     */
    public String getReportType() {
        return "feedback";
    }

    /**
     * Resource id of the heading put into tvTitle; subclasses override it together with
     * getReportType.
     */
    public int getTitleRes() {
        return R.string.screens_feedback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ((TextView) findViewById(R.id.tvTitle)).setText(getTitleRes());
        // send() reads this field, so it must be bound here before the button can be tapped.
        messageText = findViewById(R.id.etMessage);
        findViewById(R.id.btnSend).setOnClickListener(v -> send());
    }

    public final void send() {
        // Trimmed, so a message of only spaces counts as empty and is refused; the trimmed text is
        // what gets sent.
        String message = messageText.getText().toString().trim();
        if (message.isEmpty()) {
            Toast.makeText(this, R.string.screens_message_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the success path sets RESULT_OK and closes the screen; on error the typed message
        // stays so the user can send again.
        HttpClient.requestOnUiThread(this, buildReportParams(message), response -> {
            Toast.makeText(this, R.string.report_sent, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }, error -> Toast.makeText(this, R.string.report_not_sent, Toast.LENGTH_SHORT).show());
    }

    public final Map<String, String> buildReportParams(String message) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "Report");
        params.put("type", getReportType());
        params.put("message", message);
        // The sender is identified by the current login token, the device id when no one has
        // logged in.
        params.put("uuid", AppUtils.getLoginToken(this));
        params.put("resName", "res");
        return params;
    }
}
