/*
 * Observer that shows bitmaps from an RxJava stream in the panorama activity, reaching all of the
 * activity's state through its static accessors. Subscribing registers the disposable with the
 * activity and shows the progress bar, which completion or an error hides again. A bitmap reaches
 * the overlay only when the current code is -1 or equals the loaded code.
 */
package app.actions;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Toast;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class PanoramaImageCallback implements Observer<Bitmap> {

	public final PanoramaActivity activity;

	public PanoramaImageCallback(PanoramaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSubscribe(Disposable disposable) {
		PanoramaActivity.getDisposables(activity).add(disposable);
		PanoramaActivity.getProgressBar(activity).setVisibility(View.VISIBLE);
	}

	@Override
	public void onNext(Bitmap value) {
		if (PanoramaActivity.getCurrentCode(activity) == -1 || PanoramaActivity.getCurrentCode(activity) == PanoramaActivity.getLoadedCode(activity))
			PanoramaActivity.getOverlay(activity).setImage(new com.panoramagl.PLImage(value, false));
	}

	@Override
	public void onError(Throwable error) {
		PanoramaActivity.setHqEnabled(activity, false);
		PanoramaActivity.getProgressBar(activity).setVisibility(View.GONE);
		Toast.makeText(activity, "خطا در دریافت", Toast.LENGTH_SHORT)
				.show();
		// mutate() gives this button its own drawable state, so the dark gray tint does not carry
		// over to other views that share the same drawable.
		PanoramaActivity.getHqButton(activity).getDrawable().mutate().setColorFilter(activity.getResources().getColor(R.color.dark_gray),
				PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	public void onComplete() {
		PanoramaActivity.getProgressBar(activity).setVisibility(View.GONE);

	}

}
