/*
 * Shows one-time spotlight tutorials for screens. A static map from screen class name to guide
 * class name is filled once, and checkForHandlingGuide passes an activity or fragment with its
 * class name to doCheck. doCheck proceeds only when no guide is running, a guide is mapped for the
 * screen and its "Guide." flag is unset. handleShowingGuide builds the guide class by reflection,
 * waits for the model's delay, turns each step model into a Spotlight for a visible view and opens
 * a GuideOverlay. RUNNING_GUIDES is the busy marker: this class adds to it before showing a guide
 * and clears it only on paths where nothing ends up shown.
 */
package org.zenvevex.neshan.tools.guide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import app.ixlafen.ui.RoutingSearchFragment;
import app.spotlight.GuideOverlay;
import app.spotlight.shape.CircleShape;
import app.spotlight.shape.RectShape;
import app.spotlight.shape.Shape;
import app.spotlight.Spotlight;

import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.tools.guide.availableGuides.FloatRoutingFragmentGuide;
import org.zenvevex.neshan.tools.guide.availableGuides.FloatSearchFragmentGuide;
import org.zenvevex.neshan.tools.guide.availableGuides.GuideClass;
import org.zenvevex.neshan.tools.guide.availableGuides.LayersActivityGuide;
import org.zenvevex.neshan.tools.guide.availableGuides.MainActivityGuide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;

public class Guide {
    /**
     * Non-empty while a guide is pending or shown, and doCheck refuses to start another until it
     * is cleared.
     */
    public static ArrayList<Guide> RUNNING_GUIDES = new ArrayList<>();
    /**
     * Maps a screen class name to a guide class name; each guide class must be a GuideClass with a
     * public constructor taking Fragment (for fragments) or Activity.
     */
    public static HashMap<String, String> available_guides = new HashMap<>();
    public static Guide guide = null;

    //####DEFINE AVILABLE GUIDES#######
    public Guide() {
        defineAvailableGuides();
    }

    private void defineAvailableGuides() {
        // The map is static, so instances created later skip refilling it.
        if (available_guides.size() != 0) return;
        available_guides.put(MainActivity2.class.getName(), MainActivityGuide.class.getName());
        available_guides.put(LayersActivity.class.getName(), LayersActivityGuide.class.getName());
        available_guides.put(FloatRoutingFragment.class.getName(), FloatRoutingFragmentGuide.class.getName());
        available_guides.put(RoutingSearchFragment.class.getName(), FloatSearchFragmentGuide.class.getName());
    }

    /**
     * Shows the guide mapped to the screen, unless one is already running or the screen's guide
     * has been shown (its "Guide." key is stored).
     */
    private synchronized void doCheck(final Activity activity, final Fragment fragment, String name) {
        if (activity == null || !RUNNING_GUIDES.isEmpty() || !available_guides.containsKey(name) || showedGuideOnce(activity, name))
            return;
        // The guide is marked as running before the delayed work starts, so a second check made
        // during the delay is refused.
        RUNNING_GUIDES.add(this);
        handleShowingGuide(available_guides.get(name), activity, fragment);
    }

    /**
     * Throws when the step's view is absent or not VISIBLE, and getGuideSteps then drops that
     * step. Circle steps use only the model radius; other steps get a rectangle sized from the
     * view's dimensions plus the model's organizer values.
     */
    private Spotlight generateStep(GuideStepModel model, Activity activity) throws Throwable {


        //####GET RECIEVING TARGET#######
        View target = activity.findViewById(model.getView_id());
        if (target != null && target.getVisibility() == View.VISIBLE) {

        } else {
            throw new Throwable("Error generating view!View set for target with '" + model.getTitle() + "' as it's title is not available to show guide on it");
        }
        //####GUIDE SHAPE STYLE#######
        Shape shape = model.getShape_type() == GuideStepModel.SHAPE_TYPE.Circle ? new CircleShape(model.getRadius()) : new RectShape(target.getHeight() + model.getWidth_organizer(), target.getWidth() + model.getHeight_organizer(), model.getRadius());
        Spotlight.ContentBuilder builder = new Spotlight.ContentBuilder(activity).centerOnView(target, model.getHorizontal_position_fixer(), model.getVertical_position_fixer()).setShape(shape).title(model.getTitle()).description(model.getDescription());
        if (model.getOnChangeListener() != null)
            builder.setListener(model.getOnChangeListener());
        return builder.create();
    }

    /**
     * Failed steps are logged and skipped, so the result may be shorter than models or empty;
     * showGuide treats an empty result as nothing to show.
     */
    private ArrayList<Spotlight> getGuideSteps(ArrayList<GuideStepModel> models, final Activity activity) {
        ArrayList<Spotlight> steps = new ArrayList<>();
        for (GuideStepModel model : models) {
            try {
                steps.add(generateStep(model, activity));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return steps;
    }

    public static Guide getInstance() {
        if (guide == null)
            guide = new Guide();
        return guide;
    }

    /**
     * When a fragment is given, the Fragment constructor is used; otherwise the Activity
     * constructor is used. Any reflection failure clears RUNNING_GUIDES so that later checks can
     * run again.
     */
    private void handleShowingGuide(String guideName, final Activity activity, final Fragment fragment) {
        final GuideClass guideClass;
        try {
            if (fragment != null) {
                Class<?> className = Class.forName(guideName);
                Constructor<?> constructor = className.getConstructor(Fragment.class);
                guideClass = (GuideClass) constructor.newInstance(fragment);
            } else {
                Class<?> className = Class.forName(guideName);
                Constructor<?> constructor = className.getConstructor(Activity.class);
                guideClass = (GuideClass) constructor.newInstance(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            RUNNING_GUIDES.clear();
            return;
        }
        if (guideClass == null) {
            RUNNING_GUIDES.clear();
            return;
        }
        // new Handler() binds to the calling thread's Looper, so this code must run on a Looper
        // thread. The views are looked up and measured only after the delay.
        new Handler().postDelayed(() -> {
            try {
                ArrayList<Spotlight> steps = getGuideSteps(guideClass.getGuideSteps(), activity);
                guideClass.getGuideModel().setSteps(steps);
                showGuide(guideClass.getGuideModel(), activity, fragment);
            } catch (Exception e) {
                e.printStackTrace();
                RUNNING_GUIDES.clear();
            }
        }, guideClass.getGuideModel().getDelay());
    }


    //####RESET GUIDE#######
    public static void resetGuide(Context context) {
        // Clearing these preferences forgets every shown flag, so each guide can appear again.
        SharedPreferences mSharedPreferences = context.getSharedPreferences("org.zenvevex.neshan.tools.guide", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.clear();
        mEditor.apply();
    }

    /**
     * Stores the key "Guide." followed by the screen's full class name, which is the key
     * showedGuideOnce reads.
     */
    public static void setShowedGuideOnce(Context context, String guide) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("org.zenvevex.neshan.tools.guide", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("Guide." + guide, true);
        mEditor.apply();
    }

    /**
     * The overlay opens only when there is at least one step and, for a fragment, only while the
     * fragment is resumed; otherwise RUNNING_GUIDES is cleared and nothing is shown.
     */
    private void showGuide(GuideModel model, Activity activity, Fragment fragment) {
        if (model.getSteps() != null && model.getSteps().size() != 0) {
            if (fragment == null || fragment.isResumed()) {
                GuideOverlay overlay = GuideOverlay.create(activity);
                overlay.setOverlayColor(model.getOverLayColor());
                overlay.setDuration(model.getDuration());
                overlay.setAnimation(model.getAnimation());
                overlay.setSteps(model.getSteps());
                overlay.setCloseOnTouchOutside(model.isCloseOnTouchOutSide());
                if (model.getChangeListener() != null)
                    overlay.setChangeListener(model.getChangeListener());

                overlay.show();
                return;
            }
        }
        RUNNING_GUIDES.clear();
    }


    public static boolean showedGuideOnce(Context context, String className) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("org.zenvevex.neshan.tools.guide", Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean("Guide." + className, false);
    }


    /**
     * activity must be non-null, because getClass is called before doCheck's null check.
     */
    public void checkForHandlingGuide(Activity activity) {
        doCheck(activity, null, activity.getClass().getName());
    }

    public void checkForHandlingGuide(Fragment fragment) {
        // A fragment that is not attached returns a null activity from getActivity, and doCheck
        // then ignores it.
        doCheck(fragment.getActivity(), fragment, fragment.getClass().getName());
    }


}
