/*
 * Builds bottom sheet dialogs from subclass parts. setupDialog asks for the content view, applies
 * shared fonts, installs it, ties the sheet's height to it, then hands the dialog to initDialog
 * before setupListeners and setupContent run.
 */
package app.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.map.TypefaceHelper;

public abstract class BaseBottomSheetDialog extends BottomSheetDialogFragment {
    
    /**
     * Set by setupBottomSheet only when the content's parent carries a BottomSheetBehavior; stays
     * null otherwise.
     */
    public BottomSheetBehavior bottomSheetBehavior;
    
    public abstract View createContentView();
    public abstract void initDialog(Dialog dialog);
    public abstract void setupListeners();
    public abstract void setupContent();
    

    // Once laid out, opens the sheet to the full height of its content
    public void setupBottomSheet(final View view) {
        // The view must already sit inside the dialog, and its parent's layout params must be
        // CoordinatorLayout params, or the cast throws.
        View parent = (View) view.getParent();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior)
        {
            bottomSheetBehavior = (BottomSheetBehavior) behavior;
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()
                {
                    // Removed on the first callback, so the peek height is set once, from the
                    // first measured height.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int height = view.getMeasuredHeight();
                    bottomSheetBehavior.setPeekHeight(height);
                }});
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        
        View contentView = createContentView();
        TypefaceHelper.applyFontsToViews(getContext(), (ViewGroup) contentView);

        dialog.setContentView(contentView);
        // Must follow setContentView, since setupBottomSheet reads the parent the dialog gives the
        // view.
        setupBottomSheet(contentView);

        initDialog(dialog);
        setupListeners();
        setupContent();
    }

}
