/*
 * Builds, wires and shows a custom dialog, all inside the constructor. The title, input field and
 * checkbox row appear only when their text is non-empty. The left button appears only when ok is
 * non-null, while the right button is always used. A button click loads that button's DialogAction
 * with the dialog, the typed input and the checkbox state, then posts it to a Handler to run.
 * Clicks do not dismiss the dialog, so an action must dismiss it through getDialog(). Any
 * dismissal posts the optional runnable.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import app.map.TypefaceHelper;
import app.map.StringUtils;

import org.zenvevex.neshan.traffic.tehran.R;

public class MessageDialog {
    /**
     * cancel is used without a null check, so it must be non-null. ok and runnable may be null.
     */
    public MessageDialog(Activity activity, String title, String message, String inputMessage, String checkMessage, DialogButton ok, DialogButton cancel, Runnable runnable) {
        final Dialog dialog = new Dialog(activity);
        final Window window = dialog.getWindow();
        // requestFeature must come before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout's own background shape show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_base);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        TextView tvCheckMessage = (TextView) dialog.findViewById(R.id.tv1);
        TextView tvLeft = (TextView) dialog.findViewById(R.id.tvLeft);
        TextView tvRight = (TextView) dialog.findViewById(R.id.tvRight);
        AppCompatEditText etInput = (AppCompatEditText) dialog.findViewById(R.id.etInput);
        RelativeLayout llCheck = (RelativeLayout) dialog.findViewById(R.id.rlChecked);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) dialog.findViewById(R.id.chk1);

        tvTitle.setTypeface(TypefaceHelper.getInstance(activity).getRegularTypeface());
        tvMessage.setTypeface(TypefaceHelper.getInstance(activity).getRegularTypeface());
        tvCheckMessage.setTypeface(TypefaceHelper.getInstance(activity).getRegularTypeface());
        tvLeft.setTypeface(TypefaceHelper.getInstance(activity).getRegularTypeface());
        tvRight.setTypeface(TypefaceHelper.getInstance(activity).getRegularTypeface());
        etInput.setTypeface(TypefaceHelper.getInstance(activity).getRegularTypeface());

        // With an empty title, the title view keeps the visibility set in the layout.
        if (StringUtils.isNotEmpty(title)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }

        tvMessage.setText(message);

        if (StringUtils.isNotEmpty(inputMessage)) {
            etInput.setVisibility(View.VISIBLE);
            etInput.setHint(inputMessage);
        }

        if (StringUtils.isNotEmpty(checkMessage)) {
            llCheck.setVisibility(View.VISIBLE);
            tvCheckMessage.setText(checkMessage);
        }

        if (ok != null) {
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(ok.getLabel());
            tvLeft.setTextColor(activity.getResources().getColor(ok.getColorRes()));

            // The action object is reused on every click, and its fields are overwritten just
            // before it is posted. new Handler() binds to the current thread's looper, so run()
            // executes after the click handling returns.
            tvLeft.setOnClickListener(v -> {
                DialogAction r = ok.getAction();
                r.setDialog(dialog);
                // The input is read even when the field is hidden; it is then whatever the field
                // holds, normally empty.
                r.setInput(etInput.getText().toString());
                r.setChecked(checkBox.isChecked());
                new Handler().post(r);
            });
        }

        tvRight.setText(cancel.getLabel());
        tvRight.setTextColor(activity.getResources().getColor(cancel.getColorRes()));

        tvRight.setOnClickListener(v -> {
            DialogAction r = cancel.getAction();
            r.setDialog(dialog);
            r.setInput(etInput.getText().toString());
            r.setChecked(checkBox.isChecked());
            new Handler().post(r);
        });

        // Tapping anywhere on the row toggles the checkbox.
        llCheck.setOnClickListener(v -> {
            checkBox.setChecked(!checkBox.isChecked());
        });

        // Because the dialog is cancelable and cancels on outside touch, the runnable also runs
        // after a back press or a tap outside, not only after an action dismisses the dialog.
        dialog.setOnDismissListener(dialogInterface -> {
            if (runnable != null)
                new Handler().post(runnable);
        });
        dialog.show();
    }

    /**
     * Subclasses supply run(), which reads the dialog and input set just before it is posted.
     * setChecked stores nothing here, so a subclass must override it to keep the checkbox state.
     */
    public abstract static class DialogAction implements Runnable {
        public Dialog dialog = null;
        public String input = "";

        public Dialog getDialog() {
            return dialog;
        }

        public String getInput() {
            return input;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public void setInput(String input) {
            this.input = input;
        }

        public void setChecked(boolean checked) {

        }
    }

    public static class DialogButton {
        public String label;
        public int colorRes;
        public DialogAction action;

        /**
         * Without a color, the label uses R.color.text.
         */
        public DialogButton(String label, DialogAction action) {
            this.label = label;
            this.colorRes = R.color.text;
            this.action = action;
        }

        public DialogButton(String label, int colorRes, DialogAction action) {
            this.label = label;
            this.colorRes = colorRes;
            this.action = action;
        }

        public DialogAction getAction() {
            return action;
        }

        public String getLabel() {
            return label;
        }

        public int getColorRes() {
            return colorRes;
        }
    }
}
