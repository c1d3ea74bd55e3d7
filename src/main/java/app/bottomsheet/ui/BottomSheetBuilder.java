/*
 * Collects the options for showing a fragment inside a BottomSheetLayout and applies them in one
 * step. The nested Builder holds the defaults: every flag false, no peek heights, initialState 1
 * and no arguments. build copies every field into a BottomSheetBuilder through the static
 * accessors. show then pushes the flags to the layout, clears it, adds the peek heights, creates
 * the fragment through the activity's FragmentFactory, attaches the arguments and asks the layout
 * to show it at initialState.
 */
package app.bottomsheet.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

public class BottomSheetBuilder<C extends Fragment> {

    public FragmentActivity host;

    public BottomSheetLayout layout;

    public Class<C> fragmentClass;

    public boolean dimContentView;
    public boolean interceptContentTouch;
    public boolean peekOnDismiss;
    public boolean dismissByBack;
    public boolean canExpand;
    public boolean canHide;
    public boolean canSlowMoveDown;
    public boolean canSlowMoveUp;
    public boolean locked;
    public boolean defaultExpanded;

    public float[] peekHeights;

    public int initialState;

    public Bundle fragmentArgs;

    /**
     * Takes a snapshot of the Builder's fields, so later flag changes on the Builder do not reach
     * this instance. The peek heights array and the Bundle are shared by reference, not copied.
     */
    public BottomSheetBuilder(Builder<C> builder) {
        host = Builder.getHost(builder);
        layout = Builder.getLayout(builder);
        fragmentClass = Builder.getFragmentClass(builder);
        dimContentView = Builder.isDimContentView(builder);
        interceptContentTouch = Builder.isInterceptContentTouch(builder);
        peekOnDismiss = Builder.isPeekOnDismiss(builder);
        dismissByBack = Builder.isDismissByBack(builder);
        canExpand = Builder.isCanExpand(builder);
        canHide = Builder.isCanHide(builder);
        canSlowMoveDown = Builder.isCanSlowMoveDown(builder);
        canSlowMoveUp = Builder.isCanSlowMoveUp(builder);
        defaultExpanded = Builder.isDefaultExpanded(builder);
        locked = Builder.isLocked(builder);
        peekHeights = Builder.getPeekHeights(builder);
        initialState = Builder.getInitialState(builder);
        fragmentArgs = Builder.getFragmentArgs(builder);
    }

    /**
     * Pushes every flag to the layout. show calls it first, before clearSheet and addPeekHeights.
     */
    public final void applyConfig() {
        layout.setShouldDimContentView(dimContentView);
        layout.setInterceptContentTouch(interceptContentTouch);
        layout.setPeekOnDismiss(peekOnDismiss);
        layout.setDismissByBack(dismissByBack);
        layout.setCanExpand(canExpand);
        layout.setCanHide(canHide);
        layout.setCanSlowMoveDown(canSlowMoveDown);
        layout.setCanSlowMoveUp(canSlowMoveUp);
        layout.setLocked(locked);
        layout.setDefaultExpanded(defaultExpanded);
    }

    public void show() {
        applyConfig();
        layout.clearSheet();
        // peekHeights stays null unless setPeekHeights was called, and it is passed to the layout
        // as is.
        layout.addPeekHeights(peekHeights);
        try {
            // Creating the fragment by class name through the FragmentFactory means that, under
            // the default factory, the class needs a public no-argument constructor.
            Fragment frag = host.getSupportFragmentManager()
                    .getFragmentFactory().instantiate(fragmentClass.getClassLoader(), fragmentClass.getName());
            // Arguments are optional; without them no arguments are set on the fragment here.
            if (fragmentArgs != null) {
                frag.setArguments(fragmentArgs);
            }
            layout.showFragmentAtPeek(frag, initialState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutable staging object. Only canExpand, peekOnDismiss, peekHeights and fragmentArgs have
     * setters; the other public fields are assigned directly or left at their defaults.
     */
    public static class Builder<T extends Fragment> {

        public FragmentActivity host;

        public BottomSheetLayout layout;

        public Class<T> fragmentClass;

        public boolean dimContentView = false;
        public boolean interceptContentTouch = false;
        public boolean peekOnDismiss = false;
        public boolean dismissByBack = false;
        public boolean canExpand = false;
        public boolean canHide = false;
        public boolean canSlowMoveDown = false;
        public boolean canSlowMoveUp = false;
        public boolean locked = false;
        public boolean defaultExpanded = false;

        public float[] peekHeights = null;

        /**
         * Default state passed to showFragmentAtPeek; BottomSheetLayout defines what it means.
         */
        public int initialState = 1;

        public Bundle fragmentArgs = null;

        public Builder(FragmentActivity host, BottomSheetLayout layout, Class<T> fragmentClass) {
            this.host = host;
            this.layout = layout;
            this.fragmentClass = fragmentClass;
        }

        public Builder setCanExpand(boolean canExpand) {
            this.canExpand = canExpand;
            return this;
        }

        public Builder setPeekOnDismiss(boolean peekOnDismiss) {
            this.peekOnDismiss = peekOnDismiss;
            return this;
        }

        /**
         * Stores the varargs array itself. Calling with no arguments stores an empty array, not
         * null.
         */
        public Builder setPeekHeights(float... peekHeights) {
            this.peekHeights = peekHeights;
            return this;
        }

        public Builder setFragmentArgs(Bundle fragmentArgs) {
            this.fragmentArgs = fragmentArgs;
            return this;
        }

        /**
         * Returns the raw type, so callers get an unparameterized BottomSheetBuilder.
         */
        public BottomSheetBuilder build() {
            return new BottomSheetBuilder<>(this);
        }

        /**
         * Static accessors on a raw Builder; the BottomSheetBuilder constructor reads every field
         * through them.
         */
        public static FragmentActivity getHost(Builder b) {
            return b.host;
        }

        public static BottomSheetLayout getLayout(Builder b) {
            return b.layout;
        }

        public static boolean isCanSlowMoveUp(Builder b) {
            return b.canSlowMoveUp;
        }

        public static boolean isDefaultExpanded(Builder b) {
            return b.defaultExpanded;
        }

        public static boolean isLocked(Builder b) {
            return b.locked;
        }

        public static float[] getPeekHeights(Builder b) {
            return b.peekHeights;
        }

        public static int getInitialState(Builder b) {
            return b.initialState;
        }

        public static Bundle getFragmentArgs(Builder b) {
            return b.fragmentArgs;
        }

        public static Class getFragmentClass(Builder b) {
            return b.fragmentClass;
        }

        public static boolean isDimContentView(Builder b) {
            return b.dimContentView;
        }

        public static boolean isInterceptContentTouch(Builder b) {
            return b.interceptContentTouch;
        }

        public static boolean isPeekOnDismiss(Builder b) {
            return b.peekOnDismiss;
        }

        public static boolean isDismissByBack(Builder b) {
            return b.dismissByBack;
        }

        public static boolean isCanExpand(Builder b) {
            return b.canExpand;
        }

        public static boolean isCanHide(Builder b) {
            return b.canHide;
        }

        public static boolean isCanSlowMoveDown(Builder b) {
            return b.canSlowMoveDown;
        }

    }

}
