/*
 * Holds the settings for one spotlight guide: the ordered Spotlight steps, delay and duration
 * values, an overlay colour resource id, a time interpolator, whether a touch outside closes it,
 * an optional change listener and a class name string. Every field is public and also has a
 * getter. Each setter returns the same instance, so calls can be chained. The no-argument
 * constructor keeps the field defaults, while the full constructor overwrites every one of them.
 */
package org.zenvevex.neshan.tools.guide.models;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

import app.spotlight.GuideChangeListener;
import app.spotlight.Spotlight;

import org.zenvevex.neshan.traffic.tehran.R;

public class GuideModel {

    public ArrayList<Spotlight> steps = new ArrayList<>() ;
    public long duration = 100L ;
    public int delay = 2000 ;
    /**
     * A color resource id rather than a resolved color value, so readers must resolve it through
     * resources.
     */
    public int overLayColor = R.color.spot_light_background;
    /**
     * Decelerate interpolator with factor 2, which slows the motion more sharply toward its end
     * than the default factor of 1.
     */
    public TimeInterpolator animation  = new DecelerateInterpolator(2f);
    public boolean closeOnTouchOutSide = true;
    /**
     * Null by default, so users of the model must check it before calling it.
     */
    public GuideChangeListener changeListener = null ;
    public String className ;


    public GuideModel(String className, ArrayList<Spotlight> steps, int delay, long duration, int overLayColor, TimeInterpolator animation, boolean closeOnTouchOutSide, GuideChangeListener changeListener) {
        this.className = className;
        this.duration = duration;
        this.delay = delay;
        this.overLayColor = overLayColor;
        this.animation = animation;
        // The caller's list object is stored as is, so changes the caller later makes to that list
        // show up here.
        this.steps = steps;
        this.closeOnTouchOutSide = closeOnTouchOutSide;
        this.changeListener = changeListener;
    }

    public GuideModel() {

    }

    public TimeInterpolator getAnimation() {
        return animation;
    }

    public GuideChangeListener getChangeListener() {
        return changeListener;
    }

    public String getClassName() {
        return className;
    }

    public int getDelay() {
        return delay;
    }

    public long getDuration() {
        return duration;
    }

    public int getOverLayColor() {
        return overLayColor;
    }

    public ArrayList<Spotlight> getSteps() {
        return steps;
    }

    public boolean isCloseOnTouchOutSide() {
        return closeOnTouchOutSide;
    }

    public GuideModel setAnimation(TimeInterpolator animation) {
        this.animation = animation;
        return this ;
    }

    public GuideModel setChangeListener(GuideChangeListener changeListener) {
        this.changeListener = changeListener;
        return this ;
    }

    public GuideModel setClassName(String className) {
        this.className = className;
        return this ;
    }

    public GuideModel setCloseOnTouchOutSide(boolean closeOnTouchOutSide) {
        this.closeOnTouchOutSide = closeOnTouchOutSide;
        return this ;
    }

    public GuideModel setDelay(int delay) {
        this.delay = delay;
        return this ;
    }

    public GuideModel setDuration(long duration) {
        this.duration = duration;
        return this ;
    }

    public GuideModel setOverLayColor(int overLayColor) {
        this.overLayColor = overLayColor;
        return this ;
    }

    /**
     * Replaces the whole list reference rather than adding to the current steps.
     */
    public GuideModel setSteps(ArrayList<Spotlight> steps) {
        this.steps = steps;
        return this ;
    }
}
