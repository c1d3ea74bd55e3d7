/*
 * Base for the guides: it holds one guide model and an ordered list of steps, which subclasses
 * replace or fill in their constructors. Both constructors ignore their argument and start with an
 * empty model and list. So a subclass that returns early still gives a valid guide with no steps.
 * getGuideSteps returns the stored list itself, so subclasses add steps by calling add on it.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;

public class GuideClass {
    public GuideModel guideModel;
    public ArrayList<GuideStepModel> guideStepModelArrayList;

    public GuideClass(Activity activity) {
        guideModel = new GuideModel();
        guideStepModelArrayList = new ArrayList<>();
    }

    public GuideModel getGuideModel() {
        return guideModel;
    }

    public ArrayList<GuideStepModel> getGuideSteps() {
        return guideStepModelArrayList;
    }

    public GuideClass(Fragment fragment) {
        guideModel = new GuideModel();
        guideStepModelArrayList = new ArrayList<>();
    }

    public void setGuideModel(GuideModel guideModel) {
        this.guideModel = guideModel;
    }

    public void setGuideSteps(ArrayList<GuideStepModel> guideStepModelArrayList) {
        this.guideStepModelArrayList = guideStepModelArrayList;
    }
}
