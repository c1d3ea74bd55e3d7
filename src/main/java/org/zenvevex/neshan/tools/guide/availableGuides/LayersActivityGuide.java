/*
 * Builds a one-step guide for the layers activity that highlights its search box for offline
 * layers. While the guide runs, the activity's backDisabled flag blocks back navigation. When the
 * guide ends, it clears the shared running-guide list, turns back navigation on again and stores
 * the guide as shown under the LayersActivity class name. There is no null check, and the listener
 * casts the given activity to LayersActivity, so it must be of that type.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.app.Activity;

import app.spotlight.GuideChangeListener;

import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;
import org.zenvevex.neshan.traffic.tehran.R;

public class LayersActivityGuide extends GuideClass {
    public LayersActivityGuide(Activity activity) {
        super(activity);

        setGuideModel(new GuideModel()
                .setClassName(LayersActivity.class.getName())
                .setDelay(500).setChangeListener(new GuideChangeListener() {
                    @Override
                    public void onStarted() {

                        ((LayersActivity) activity).backDisabled = true;
                    }

                    @Override
                    public void onEnded() {
                        // Emptying the shared list lets another guide start once this one is done.
                        Guide.RUNNING_GUIDES.clear();
                        ((LayersActivity) activity).backDisabled = false;

                        Guide.setShowedGuideOnce(activity, getGuideModel().getClassName());
                    }
                }));

        getGuideSteps().add(new GuideStepModel(R.id.etSearchWord,
                "جست‌و‌جو",
                "در این قسمت می‌توانید بین لایه های آفلاین جست‌و‌جو کنید",
                GuideStepModel.SHAPE_TYPE.RoundedRectangle));
    }
}
