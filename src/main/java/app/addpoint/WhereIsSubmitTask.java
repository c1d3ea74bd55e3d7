/*
 * Dialog action that turns the dialog's text input into a positive integer badge and sends it with
 * the hosting WhereIsActivity's region id, user token and city name. Empty input does nothing. A
 * valid badge shows the activity's loading state and closes the dialog before the request is
 * queued. Both callbacks clear loading and call loadData(1) before choosing a toast. An input that
 * fails to parse or is not positive keeps the dialog open and shows the invalid-input toast.
 */
package app.addpoint;

import android.widget.Toast;

import app.core.MessageDialog;
import app.data.ServiceFactory;
import app.map.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.activities.drawers.WhereIsActivity;

/**
 * The fragment is only used to reach its WhereIsActivity, which holds the request parameters and
 * the loading and reload methods.
 */
public class WhereIsSubmitTask extends MessageDialog.DialogAction {

    public final WhereIsFragment fragment;

    public WhereIsSubmitTask(WhereIsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (StringUtils.isNotEmpty(getInput())) {
            final WhereIsActivity activity = (WhereIsActivity) fragment.getActivity();

            // Starts at 0 so a parse failure falls through to the rejection branch. For example,
            // "abc" or "0" leave badge at 0 and show the invalid-input toast, while "123456"
            // passes.
            int badge = 0;
            try {
                badge = Integer.parseInt(StringUtils.normalize(getInput()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (badge > 0) {
                activity.showLoading();
                // The dialog is dismissed only once the badge is accepted, so a rejected value
                // leaves the dialog up for another try.
                getDialog().dismiss();

                ServiceFactory.getWhereIsService()
                        .sendWhereIsRequest(activity.regionId, activity.userToken, activity.cityName, badge)
                        .enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                activity.hideLoading();
                                activity.loadData(1);
                                // Three outcomes: a success toast, a separate toast for HTTP 404,
                                // and a generic one for anything else. The null check guards
                                // response.code().
                                if (ServiceFactory.isSuccessful(response)) {
                                    Toast.makeText(activity, "بعد از تایید کاربر، نتیجه به شما اطلاع داده می‌شود", Toast.LENGTH_SHORT).show();
                                } else if (response != null && response.code() == 404) {
                                    Toast.makeText(activity, "کاربر مورد نظر پیدا نشد", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                // A transport failure gets its own toast and still restores the
                                // loading state and reloads, just as a response does.
                                activity.hideLoading();
                                activity.loadData(1);
                                Toast.makeText(activity, "خطا در ارسال درخواست", Toast.LENGTH_SHORT).show();
                            }
                        });
            } else {
                Toast.makeText(activity, "شناشه وارد شده صحیح نیست، شناسه عددی شش رقمی است.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
