/*
 * Builds the spotlight guide for the routing fragment and picks its one step from the "shown once"
 * flags that earlier runs stored. On a first visit it highlights the routing-type button, and when
 * that step ends it stores a per-step key and starts polling for a route result. Once a result
 * exists, the guide manager is asked to handle the fragment again, and this time the
 * routing-results bar is highlighted. While the guide runs, the host activity's backPressHandled
 * flag is set, and it is cleared when the guide ends. If the fragment has no context or activity,
 * the constructor returns with the empty model and steps from GuideClass.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import app.spotlight.GuideChangeListener;
import app.spotlight.SpotlightListener;
import app.spotlight.Spotlight;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;
import org.zenvevex.neshan.traffic.tehran.R;

public class FloatRoutingFragmentGuide extends GuideClass {
    /**
     * Kept so the listeners and the poll can reach the fragment later; hasRoutingResult casts it
     * to FloatRoutingFragment, so it must be of that type.
     */
    public Fragment fragment;
    public String first_step_className;

    public FloatRoutingFragmentGuide(Fragment fragment) {
        super(fragment);
        this.fragment = fragment;
        if (fragment == null || fragment.getContext() == null || fragment.getActivity() == null) return;
        setGuideModel(new GuideModel()
                .setClassName(FloatRoutingFragment.class.getName())
                .setDelay(500)
                .setChangeListener(new GuideChangeListener() {
                    @Override
                    public void onStarted() {

                        ((MainActivity2) fragment.getActivity()).backPressHandled = true;
                    }

                    @Override
                    public void onEnded() {
                        // Clearing the shared running-guide list lets another guide start after
                        // this one.
                        Guide.RUNNING_GUIDES.clear();
                        ((MainActivity2) fragment.getActivity()).backPressHandled = false;
                    }
                }));
        // Gives the first step its own key, such as FloatRoutingFragment's full name followed by
        // ".FIRST_STEP_DONE", so it stays apart from the plain class-name key stored after the
        // results step.
        first_step_className = getGuideModel().getClassName() + "." + FloatRoutingFragmentGuide.CURRENT_STEP.FIRST_STEP_DONE.name();
        if (!Guide.showedGuideOnce(fragment.getContext(), first_step_className)) {
            getGuideSteps().add(new GuideStepModel(R.id.ibSelectRoutingType,
                    "نوع مسیریابی",
                    "با استفاده از این ابزار می‌توانید نوع مسیریابی را تعیین کنید",
                    GuideStepModel.SHAPE_TYPE.Circle, 35f)
                    .setOnChangeListener(new SpotlightListener<Spotlight>() {
                        @Override
                        public void onStarted(Spotlight spotlight) {

                        }

                        @Override
                        public void onEnded(Spotlight spotlight) {
                            Guide.setShowedGuideOnce(fragment.getContext(), first_step_className);
                            waitForFirstRoutingResult();
                        }
                    }));
        } else {
            // If the first step is done but no route exists yet, no step is added and polling
            // starts instead.
            if (hasRoutingResult()) {
                getGuideSteps().add(new GuideStepModel(R.id.rlRoutingStatus,
                        "نتایج مسیریابی",
                        "با کلیک برروی این نوار می‌توانید جزئیات هر مسیر را مشاهده کنید\n" +
                                "گزینه > (در صورت وجود چند مسیر این گزینه نمایش داده می‌شود) جهت مشاهده سایر مسیر‌ها استفاده می‌شود.",
                        GuideStepModel.SHAPE_TYPE.RoundedRectangle)
                        .setOnChangeListener(new SpotlightListener<Spotlight>() {
                            @Override
                            public void onStarted(Spotlight spotlight) {

                            }

                            @Override
                            public void onEnded(Spotlight spotlight) {

                                // Stores the plain class name, which marks the results step as
                                // shown.
                                Guide.setShowedGuideOnce(fragment.getContext(), getGuideModel().getClassName());

                            }
                        }));
            } else waitForFirstRoutingResult();
        }
    }

    private boolean hasRoutingResult() {
        // Needs a non-null result with a non-null, non-empty instruction list; any of these
        // missing counts as no result.
        return ((FloatRoutingFragment) fragment).routeResult != null && ((FloatRoutingFragment) fragment).routeResult.getRouteInstructions() != null && ((FloatRoutingFragment) fragment).routeResult.getRouteInstructions().size() != 0;
    }

    // Polls until the routing fragment has a result, then lets the guide run again.
    private void waitForFirstRoutingResult() {
        // Rechecks every 500 ms. The loop stops once a result arrives or fragment.isResumed() is false, so
        // it never restarts the guide on a fragment that fails that check.
        new Handler().postDelayed(() -> {
            if (fragment != null && fragment.isResumed())
                if (hasRoutingResult()) Guide.getInstance().checkForHandlingGuide(fragment);
                else waitForFirstRoutingResult();
        }, 500);
    }

    /**
     * FloatRoutingFragmentGuide uses FIRST_STEP_DONE through name() as the suffix of the first
     * step's key.
     */
    public static enum CURRENT_STEP {FIRST_STEP_DONE, BOTH_DONE}
}
