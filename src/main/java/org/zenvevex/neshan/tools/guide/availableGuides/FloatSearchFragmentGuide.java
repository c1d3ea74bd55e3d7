/*
 * Builds a two-step guide for the routing search fragment: it highlights the search field and then
 * the filter options. Setup stops early when the fragment tagged "routing" is added or resumed, so
 * that case gets no steps. Before the guide runs, the soft keyboard is hidden and
 * keyboardRequested is turned off. When the guide ends, keyboardRequested and the activity's back
 * handling are restored, and the guide is recorded as shown.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import app.ixlafen.ui.RoutingSearchFragment;
import app.spotlight.GuideChangeListener;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;
import org.zenvevex.neshan.traffic.tehran.R;

public class FloatSearchFragmentGuide extends GuideClass {
    public FloatSearchFragmentGuide(Fragment fragment) {
        super(fragment);
        if (fragment == null || fragment.getContext() == null || fragment.getActivity() == null) return;
        FloatRoutingFragment routingFragment = (FloatRoutingFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag("routing");
        // Returning here keeps the default model from GuideClass with an empty step list.
        if (routingFragment != null && (routingFragment.isResumed() || routingFragment.isAdded()))
            return;
        ((RoutingSearchFragment) fragment).keyboardRequested = false;
        fragment.getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setGuideModel(new GuideModel()
                .setClassName(RoutingSearchFragment.class.getName())
                .setDelay(500)
                .setChangeListener(new GuideChangeListener() {
                    @Override
                    public void onStarted() {

                        ((MainActivity2) fragment.getActivity()).backPressHandled = true;
                    }

                    @Override
                    public void onEnded() {
                        Guide.RUNNING_GUIDES.clear();
                        ((RoutingSearchFragment) fragment).keyboardRequested = true;
                        ((MainActivity2) fragment.getActivity()).backPressHandled = false;
                        // Records the guide as shown under the RoutingSearchFragment class name.
                        Guide.setShowedGuideOnce(fragment.getContext(), getGuideModel().getClassName());
                    }
                }));

        // Steps run in the order they are added: the search field first, then the filters.
        getGuideSteps().add(new GuideStepModel(R.id.vSearchField,
                "کلید‌واژه جست‌و‌جو",
                "در این قسمت عنوان مکان یا معبر مورد نظر را وارد کنید",
                GuideStepModel.SHAPE_TYPE.RoundedRectangle));
        getGuideSteps().add(new GuideStepModel(R.id.vAdditionalOption,
                "فیلتر نتایج",
                "با استفاده از این فیلترها، نتایج مورد نظر خود را سریع‌تر پیدا کنید",
                GuideStepModel.SHAPE_TYPE.RoundedRectangle));
    }
}
