package app.jobs;

import android.content.Context;

import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

/**
 * A player's answer on a point of the validation game: the impact request for the point (by its
 * server id) with validate=1 when the player chose it and 0 when not.
 */
public class ValidateRequest extends ImpactRequest {
    public boolean validate;

    public ValidateRequest(Context context, int jobId, int pointId, boolean validate) {
        super(context, jobId, pointId);
        this.validate = validate;
    }

    @Override
    public String serialize() {
        // "id online validate", e.g. "42 1 1".
        return String.format(Locale.US, "%d %d %d", pointId, online, validate ? 1 : 0);
    }

    @Override
    public void deserialize(String value) {
        Scanner sc = new Scanner(value);
        pointId = sc.nextInt();
        // A saved text holding only the id leaves online at -1.
        this.online = sc.hasNext() ? sc.nextInt() : -1;
        // A missing third number, or any number but 1, reads as not chosen.
        validate = sc.hasNext() && sc.nextInt() == 1;
    }

    @Override
    public Map<String, String> buildParams(int jobId) {
        Map<String, String> params = super.buildParams(jobId);
        // The server gets validate as "1" or "0", never as true or false.
        params.put("validate", validate ? "1" : "0");
        return params;
    }
}
