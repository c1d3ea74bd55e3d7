/*
 * Builds a spotlight walkthrough for MainActivity2 in three stages: the map screen's controls, the
 * right drawer and the left drawer. Each stage is recorded as shown under its own key, formed from
 * the activity class name plus a CURRENT_STEP name. The constructor reads those keys and the
 * drawers' open state, then adds the steps of at most one stage. Finishing the main stage, or
 * finding no stage to show, starts waitForOpenDrawer polling for each drawer, which calls
 * Guide.getInstance().checkForHandlingGuide once that drawer opens. While a guide runs, the
 * activity's backPressHandled flag is set; it is cleared, along with Guide.RUNNING_GUIDES, when
 * the guide ends.
 */
package org.zenvevex.neshan.tools.guide.availableGuides;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import app.spotlight.GuideChangeListener;
import app.spotlight.SpotlightListener;
import app.spotlight.Spotlight;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.tools.guide.models.GuideModel;
import org.zenvevex.neshan.tools.guide.models.GuideStepModel;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Must be built with a MainActivity2, since the listeners and drawer checks cast activity to it
 * and read its drawerLayout and backPressHandled fields.
 */
public class MainActivityGuide extends GuideClass {

    /**
     * Preference keys such as the activity class name followed by ".MAIN_DONE"; the drawer keys
     * are read again later by waitForOpenDrawer's delayed checks.
     */
    public String main_step_className;
    public String left_drawer_step_className;
    public String right_drawer_step_className;
    /**
     * Captured by every listener and by the polling lambda, which all cast it to MainActivity2.
     */
    public Activity activity;

    public MainActivityGuide(Activity activity) {

        super(activity);

        this.activity = activity;

        // The 500 ms delay stays only for the main stage, because both drawer stages reset it to
        // 0.
        setGuideModel(new GuideModel()
                .setClassName(MainActivity2.class.getName())
                .setDelay(500)
                .setChangeListener(new GuideChangeListener() {
                    @Override
                    public void onStarted() {
                        ((MainActivity2) activity).backPressHandled = true;
                    }

                    @Override
                    public void onEnded() {
                        ((MainActivity2) activity).backPressHandled = false;
                        // Empties the static list shared through Guide whenever this guide ends,
                        // whichever stage ran.
                        Guide.RUNNING_GUIDES.clear();
                    }
                }));

        // Built after setGuideModel because the keys depend on the model's class name.
        main_step_className = getGuideModel().getClassName() + "." + CURRENT_STEP.MAIN_DONE.name();
        left_drawer_step_className = getGuideModel().getClassName() + "." + CURRENT_STEP.LEFT_DRAWER_DONE.name();
        right_drawer_step_className = getGuideModel().getClassName() + "." + CURRENT_STEP.RIGHT_DRAWER_DONE.name();

        // Checks run in a fixed order: both drawers done, then main, then right, then left. A
        // drawer stage is picked only while its drawer is already open, so with main done and both
        // drawers closed, control falls to the final else and polling starts.
        if (Guide.showedGuideOnce(activity, left_drawer_step_className) && Guide.showedGuideOnce(activity, right_drawer_step_className)) {
            // Records the guide's own class name as shown and adds no steps, once both drawer
            // stages are done.
            Guide.setShowedGuideOnce(activity, getGuideModel().getClassName());
        } else if (!Guide.showedGuideOnce(activity, main_step_className)) {

                // The nine main-screen steps are shown in the order they are added; the compass
                // step is a circle with 35.0F as its extra shape argument.
                getGuideSteps().add(new GuideStepModel(R.id.ibCompass, "قطب‌نما",
                        "با کلیک بر روی این گزینه جهت نقشه به سمت شمال تنظیم می‌شود", GuideStepModel.SHAPE_TYPE.Circle, 35.0F));

                getGuideSteps().add(new GuideStepModel(R.id.tiltSeekBarContainer, "دید پرنده",
                        "تنظیم زاویه دید نقشه", GuideStepModel.SHAPE_TYPE.RoundedRectangle));

                getGuideSteps().add(new GuideStepModel(R.id.vZoom, "بزرگنمایی",
                        "تنظیم بزرگنمایی نقشه", GuideStepModel.SHAPE_TYPE.RoundedRectangle));

                getGuideSteps().add(new GuideStepModel(R.id.ibGPS, "موقعیت‌یاب",
                        "پیدا کردن مکان فعلی شما برروی نقشه", GuideStepModel.SHAPE_TYPE.RoundedRectangle));

                getGuideSteps().add(new GuideStepModel(R.id.tvSearch, "جست‌و‌جو",
                        "با کلیک بر روی این قسمت، به حالت جست‌و‌جو منتقل می‌شوید", GuideStepModel.SHAPE_TYPE.RoundedRectangle));

                getGuideSteps().add(new GuideStepModel(R.id.tvRouting, "مسیریابی",
                        "با کلیک بر روی این دکمه، وارد بخش مسیریابی می‌شوید", GuideStepModel.SHAPE_TYPE.RoundedRectangle));

                getGuideSteps().add(new GuideStepModel(R.id.tvNearby, "این دوروبرا",
                        "این قسمت مکان‌ها و معابر اطراف را نسبت به مرکز نمای جاری نقشه به شما نشان می‌دهد", GuideStepModel.SHAPE_TYPE.RoundedRectangle));

                getGuideSteps().add(new GuideStepModel(R.id.tvRightMenu, "لایه‌ها و مکان‌ها",
                        "با کلیک برروی این دکمه، منوی لایه ها و مکان ها باز می‌شود", GuideStepModel.SHAPE_TYPE.RoundedRectangle));

                // Last main step; its end listener closes this stage and hands over to the drawer
                // stages.
                getGuideSteps().add(new GuideStepModel(R.id.ibLeftMenu, "منو",
                        "با کلیک برروی این دکمه، منوی چپ باز می‌شود", GuideStepModel.SHAPE_TYPE.RoundedRectangle)
                        .setOnChangeListener(new SpotlightListener<Spotlight>() {
                            @Override
                            public void onStarted(Spotlight target) {

                            }

                            @Override
                            public void onEnded(Spotlight target) {
                                // Marked before polling starts, so a later construction skips this
                                // branch and goes on to the drawer checks.
                                Guide.setShowedGuideOnce(activity, main_step_className);
                                // Each side is polled on its own, so whichever drawer the user
                                // opens first gets its stage first.
                                waitForOpenDrawer(Gravity.RIGHT);
                                waitForOpenDrawer(Gravity.LEFT);
                            }
                        }));

        } else if (!Guide.showedGuideOnce(activity, right_drawer_step_className) &&
                ((MainActivity2) activity).drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            // The drawer is already open, so the steps begin at once.
            getGuideModel().setDelay(0);


            getGuideSteps().add(new GuideStepModel(R.id.ibClearMap, "حذف لایه‌ها",
                    "با کلیک برروی این دکمه، تمام لایه‌های فعال بسته می‌شوند", GuideStepModel.SHAPE_TYPE.Circle, 35.0F)
                    .setOnChangeListener(new SpotlightListener<Spotlight>() {
                        // Forces the right drawer open and the left closed, so the targets stay
                        // visible even if the user moved the drawers before this step began.
                        @Override
                        public void onStarted(Spotlight target) {
                            ((MainActivity2) activity).drawerLayout.openDrawer(Gravity.RIGHT);
                            ((MainActivity2) activity).drawerLayout.closeDrawer(Gravity.LEFT);
                        }

                        @Override
                        public void onEnded(Spotlight target) {

                        }
                    }));

            getGuideSteps().add(new GuideStepModel(R.id.vOtherLayer, "سایر لایه‌های آفلاین",
                    "با کلیک برروی این دکمه، به صفحه لایه‌های آفلاین منتقل می‌شوید", GuideStepModel.SHAPE_TYPE.RoundedRectangle)
                    .setOnChangeListener(new SpotlightListener<Spotlight>() {
                        @Override
                        public void onStarted(Spotlight target) {

                        }

                        @Override
                        public void onEnded(Spotlight target) {
                            // Set only when the last right-drawer step ends, so a guide that is
                            // cut short leaves this stage to be shown again.
                            Guide.setShowedGuideOnce(activity, right_drawer_step_className);
                        }
                    }));

        } else if (!Guide.showedGuideOnce(activity, left_drawer_step_className) &&
                ((MainActivity2) activity).drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            getGuideModel().setDelay(0);
            ScrollView scrollView = activity.findViewById(R.id.leftDrawerScroll);
            // Height of the content hidden below the drawer's visible area, read once when the
            // stage is built. For example, content of 1500 px, paddings of 20 and 20, and a view
            // of 1200 px give 340; zero or less means everything fits.
            int scrollHiddenContentHeight = activity.findViewById(R.id.leftDrawerScrollLayout).getHeight() +
                    scrollView.getPaddingTop() +
                    scrollView.getPaddingBottom() -
                    scrollView.getHeight();

            getGuideSteps().add(new GuideStepModel(R.id.flHeader, "بخش کاربری",
                    "با کلیک برروی این بخش به پروفایل کاربری منتقل می‌شوید. " +
                            "جهت مشارکت در جمع‌سپاری (CrowdSourcing) حتما باید وارد حساب کاربری خود شوید", GuideStepModel.SHAPE_TYPE.RoundedRectangle)
                    .setOnChangeListener(new SpotlightListener<Spotlight>() {
                        @Override
                        public void onStarted(Spotlight target) {
                            ((MainActivity2) activity).drawerLayout.openDrawer(Gravity.LEFT);
                            ((MainActivity2) activity).drawerLayout.closeDrawer(Gravity.RIGHT);
                            // Posted so the scroll runs after the drawer change queued just above,
                            // and the header step starts from the top.
                            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_UP));
                        }

                        @Override
                        public void onEnded(Spotlight target) {

                        }
                    }));

            getGuideSteps().add(new GuideStepModel(R.id.tvPointReview, "بررسی مکان‌های تایید نشده",
                    "در این قسمت می‌توانید مکان‌های ثبت شده توسط کاربران را بررسی و درستی یا نادرستی آن‌ها را مشخص کنید.", GuideStepModel.SHAPE_TYPE.RoundedRectangle));

            getGuideSteps().add(new GuideStepModel(R.id.tvPointErrorReview, "ارزیابی گزارش تغییرات مکان‌ها",
                    "در این قسمت می‌توانید خطاهای ثبت شده درمورد مکان‌ها را بررسی کنید.", GuideStepModel.SHAPE_TYPE.RoundedRectangle));

            getGuideSteps().add(new GuideStepModel(R.id.tvRoadErrorReview, "ارزیابی گزارش اصلاحات معابر",
                    "در این قسمت می‌توانید خطاهای ثبت شده مربوط به معابر را مورد بررسی قرار دهید", GuideStepModel.SHAPE_TYPE.RoundedRectangle));

            getGuideSteps().add(new GuideStepModel(R.id.tvSetting, "تنظیمات",
                    "در این بخش می‌توانید تنظیمات رابط کاربری را تغییر دهید", GuideStepModel.SHAPE_TYPE.RoundedRectangle)
                    .setOnChangeListener(new SpotlightListener<Spotlight>() {
                        @Override
                        public void onStarted(Spotlight target) {
                            // Scrolls only when content is hidden, so a drawer that fits is left
                            // as it is.
                            if (scrollHiddenContentHeight > 0) {
                                scrollView.post(() -> {
                                    scrollView.fullScroll(View.FOCUS_DOWN);
                                    // Done inside the same post, right after the scroll, with the
                                    // hidden height as the radius, for example 340.0F.
                                    target.setRadius((float) scrollHiddenContentHeight);
                                });
                            }
                        }

                        @Override
                        public void onEnded(Spotlight target) {

                        }
                    }));

            getGuideSteps().add(new GuideStepModel(R.id.tvFeedback, "ثبت نظر / گزارش خطا",
                    "در این بخش با ارسال نظرات، پیشنهادات و گزارش خطا می‌توانید به توسعه و بهبود اپ کمک کنید", GuideStepModel.SHAPE_TYPE.RoundedRectangle)
                    .setOnChangeListener(new SpotlightListener<Spotlight>() {
                        @Override
                        public void onStarted(Spotlight target) {
                            // No scroll here, because the settings step has already moved the
                            // drawer to its bottom; only the same radius is applied.
                            if (scrollHiddenContentHeight > 0)
                                target.setRadius((float) scrollHiddenContentHeight);
                        }

                        @Override
                        public void onEnded(Spotlight target) {
                            // As with the right drawer, the stage counts as done only after its
                            // final step ends.
                            Guide.setShowedGuideOnce(activity, left_drawer_step_className);
                        }
                    }));

        } else {
            // Reached when no stage can start now, such as a drawer stage whose drawer is closed,
            // so the guide waits for the user to open one.
            waitForOpenDrawer(Gravity.RIGHT);
            waitForOpenDrawer(Gravity.LEFT);
        }
    }

    // Polls every 200 ms until the given drawer is open, then restarts guide handling.
    private void waitForOpenDrawer(int drawerSide) {
        // Uses the Handler of the calling thread's Looper, so this must run on a thread that has
        // one, normally the main thread. Each call schedules one check; if the drawer is still
        // closed it schedules itself again, so polling keeps going until the drawer opens, the
        // activity is finishing, the page in flOver passes all three checks, or this side's guide
        // is already recorded as shown.
        new Handler().postDelayed(() -> {

            // The fragment currently in the flOver container, or null if it is empty.
            Fragment currentPage = ((MainActivity2) activity).getSupportFragmentManager().findFragmentById(R.id.flOver);

            // Polling stops without re-entering the guide while the activity is finishing or the
            // overlay fragment is resumed, visible and added; no later check is scheduled in that case.
            if (activity == null || activity.isFinishing() ||
                    (currentPage != null && currentPage.isResumed() && currentPage.isVisible() && currentPage.isAdded())) {
                return;
            }

            // Stops polling for a side whose stage finished in the meantime, so the guide is not
            // handled again for it.
            if (Guide.showedGuideOnce(activity, drawerSide == Gravity.RIGHT ? right_drawer_step_className : left_drawer_step_className)) {
                return;
            }

            if (((MainActivity2) activity).drawerLayout.isDrawerOpen(drawerSide)) {
                // Stops polling for this side and hands control back to the shared Guide instance,
                // which may build a new MainActivityGuide.
                Guide.getInstance().checkForHandlingGuide(activity);
            } else waitForOpenDrawer(drawerSide);

        }, 200);
    }


    /**
     * Only each constant's name() is used, as the suffix of a preference key; renaming a constant
     * changes its key, so progress already recorded would no longer match.
     */
    public enum CURRENT_STEP {MAIN_DONE, LEFT_DRAWER_DONE, RIGHT_DRAWER_DONE}
}
