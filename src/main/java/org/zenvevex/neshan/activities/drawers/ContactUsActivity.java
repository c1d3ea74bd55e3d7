package org.zenvevex.neshan.activities.drawers;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * "Send us a message" (ShareAppActivity's send-message link, started for a result): the feedback
 * form, sent as a "contact" report.
 */
public class ContactUsActivity extends FeedbackActivity {

    /**
     * Sent as the Report request's "type", so the server files this form as a contact message
     * rather than feedback.
     */
    @Override
    public String getReportType() {
        return "contact";
    }

    @Override
    public int getTitleRes() {
        return R.string.screens_contact_us;
    }
}
