/*
 * Shows a prompt that offers to rate the app in a store app, share it or send a message, with a
 * close button. Rating, sharing and messaging first store the "shareActivity_dont_show" flag in
 * the "NESHAN" preferences. Every path ends the activity: directly, after the store intent, or
 * when the message screen returns.
 */
package org.zenvevex.neshan.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppUtils;

import org.zenvevex.neshan.activities.drawers.ContactUsActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class ShareAppActivity extends AppCompatActivity implements View.OnClickListener {

    public View rateBazaarLayout;

    public ImageButton closeButton;
    public TextView shareBazaarView;
    public TextView titleView;
    public TextView shareAppView;
    public TextView descriptionView;
    public TextView sendMessageView;

    /**
     * This only writes the flag. apply() saves it in the background, and nothing here reads it
     * back.
     */
    public final void markDontShowAgain() {
        getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putBoolean("shareActivity_dont_show", true).apply();
    }

    /**
     * Runs when the message screen started from onClick returns, whatever its result, so the
     * prompt closes once the user comes back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llRateBazaar:
                markDontShowAgain();

                openBazaar();
                break;
            case R.id.tvSendMessage:
                markDontShowAgain();

                startActivityForResult(new Intent(this, ContactUsActivity.class), 1);
                break;
            case R.id.tvShareApp:
                markDontShowAgain();

                AppUtils.shareApp(this);

                break;
            // Reached only by views registered with this listener that match no case. closeButton
            // is not one of them, because its listener is replaced at 250.
            default:
                finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_share_app);

        rateBazaarLayout = findViewById(R.id.llRateBazaar);
        closeButton = (ImageButton) findViewById(R.id.ibClose);
        shareBazaarView = (TextView) findViewById(R.id.tvShareBazaar);
        sendMessageView = (TextView) findViewById(R.id.tvSendMessage);
        shareAppView = (TextView) findViewById(R.id.tvShareApp);
        descriptionView = (TextView) findViewById(R.id.tvDescription);
        titleView = (TextView) findViewById(R.id.tvTitle);

        Typeface iranSansTypeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));

        shareBazaarView.setTypeface(iranSansTypeface);
        sendMessageView.setTypeface(iranSansTypeface);
        shareAppView.setTypeface(iranSansTypeface);
        descriptionView.setTypeface(iranSansTypeface);
        titleView.setTypeface(iranSansTypeface);

        closeButton.setOnClickListener(this);
        rateBazaarLayout.setOnClickListener(this);
        sendMessageView.setOnClickListener(this);
        shareAppView.setOnClickListener(this);

        // A view keeps only one click listener, so this lambda replaces the one set above and
        // close simply finishes.
        closeButton.setOnClickListener(v -> finish());

        // This link opens the store without setting the don't-show flag.
        shareBazaarView.setOnClickListener(v -> openBazaar());
    }

    public final void openBazaar() {
        try {
            // If no app handles the intent, startActivity throws ActivityNotFoundException, which
            // is caught. The screen finishes in either case.
            Intent intent = new Intent(Intent.ACTION_EDIT);

            intent.setData(Uri.parse("bazaar://details?id=" + this.getPackageName()));
            intent.setPackage("com.farsitel.bazaar");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }
}
