/*
 * Hosts a content view plus one fragment-backed sheet that slides up from the bottom. The sheet
 * stops at a list of peek heights or expands to the full layout height. Its position is a single
 * float, sheetTranslation: the number of pixels of sheet shown above the bottom edge.
 * setSheetTranslation moves the sheet view and the dim view, then notifies transformers, slide
 * listeners and the inner fragment; ObjectAnimators drive it through the SHEET_TRANSLATION
 * property. showFragment inflates the sheet, commits the fragment under fragmentTag and animates
 * on the first pre-draw; onTouchEvent drags between peeks and settles by position and fling
 * velocity; dismissWithAction animates to zero, then removes the fragment and sheet and clears
 * per-sheet listeners. Every fragment lookup casts the context to FragmentActivity, so the layout
 * must live in one.
 */
package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Property;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.bottomsheet.ui.BottomSheetCallback;
import app.bottomsheet.ui.BottomSheetCallbackAdapter;
import app.bottomsheet.ui.BottomSheetListener;
import app.bottomsheet.ui.MainActivityFragment;
import app.map.ViewUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zenvevex.neshan.traffic.tehran.R;

public class BottomSheetLayout extends FrameLayout {

    /**
     * Minimum finger travel in pixels, read from ViewConfiguration in init, before a touch counts
     * as a drag.
     */
    public float touchSlop;
    /**
     * Fling threshold in pixels per second; on release, slower velocities settle by position
     * instead of by direction.
     */
    public float minFlingVelocity;

    /**
     * Pixels of sheet shown above the bottom edge: 0 is fully hidden and getHeight() is fully
     * expanded. Only setSheetTranslation and resetSheetTranslation write it, so the sheet, the dim
     * view and visibleRect stay in step.
     */
    public float sheetTranslation;
    /**
     * Area above the sheet, from the top down to the height minus the rounded-up translation; kept
     * current on every move and every layout.
     */
    public Rect visibleRect = new Rect();

    /**
     * Shared by the expand, peek and dismiss animations.
     */
    public TimeInterpolator interpolator = new DecelerateInterpolator(1.6f);

    /**
     * Used for slide and dim callbacks whenever no per-sheet viewTransformer is set.
     */
    public BottomSheetCallback defaultViewTransformer = new NoOpViewTransformer();

    /**
     * Committed peek index into peekHeights. peekIndexInMove tracks the peek crossed during a drag
     * and is copied back here on UP or CANCEL.
     */
    public int peekIndex;
    /**
     * Peek heights in pixels, converted from dp when added. The drag code compares the translation
     * with the neighbouring entries as if they rise with the index.
     */
    public List<Float> peekHeights;
    /**
     * Obtained on attach and cleared at each DOWN and at the catch-up hand-off, so fling speed
     * counts only the current drag phase.
     */
    public VelocityTracker velocityTracker;

    public SheetState sheetState = SheetState.HIDDEN;

    public int peekIndexInMove;
    /**
     * When true, Back first steps the sheet down one peek, or from expanded to the top peek, and
     * only dismisses at peek 0.
     */
    public boolean peekOnDismiss = false;
    /**
     * Drag bookkeeping snapshotted at DOWN: the finger's start Y, the translation at that moment,
     * whether slop was passed, and the state to return to on CANCEL.
     */
    public float touchStartY;
    public float initialSheetTranslation;
    public boolean dragging;
    public SheetState stateAtTouchDown;
    /**
     * Set true only by a DOWN while the sheet is visible. Until then onTouchEvent passes each
     * event to onInterceptTouchEvent.
     */
    public boolean intercepting;

    /**
     * Black overlay added as child 1 above the content. Its alpha follows computeDimAlpha, and it
     * is made invisible at alpha 0.
     */
    public View dimView;

    /**
     * Behaviour switches, defaulted in init. canExpand allows going past the last peek to full
     * height, and canHide allows dragging below peek 0 to dismiss. The slow-move flags let drags
     * beyond those limits move at a quarter of the finger's pace instead of stopping.
     */
    public boolean canExpand;
    public boolean canHide;
    public boolean canSlowMoveUp;
    public boolean canSlowMoveDown;

    /**
     * Back dismisses only when both this and canDismissByBack are true.
     */
    public boolean dismissByBack;
    public boolean defaultExpanded;
    /**
     * While locked, each touch is first offered to the touch dispatcher view or the sheet, and is
     * dragged only if they do not consume it.
     */
    public boolean locked;
    /**
     * True from showFragment until a dismiss animation completes.
     */
    public boolean showing;
    /**
     * Last measured sheet height; layoutChangeListener compares against it so it reacts only when
     * the sheet gets shorter.
     */
    public int sheetHeight;

    public PeekChangeListener peekChangeListener;
    /**
     * Reset to false by each showFragment; this class only stores and returns it.
     */
    public boolean innerCloser;
    /**
     * Installed on the sheet by showFragment and removed at dismiss, so layout changes during the
     * exit no longer move the sheet.
     */
    public View.OnLayoutChangeListener layoutChangeListener;
    public boolean shouldDimContentView = true;
    public boolean useHardwareLayer = true;
    /**
     * Each listener gets onAttached once a dismiss animation completes, then the set is cleared,
     * so registrations last for one sheet. Copy-on-write sets allow changes while they are being
     * iterated.
     */
    public CopyOnWriteArraySet<BottomSheetListener> dismissCallbacks = new CopyOnWriteArraySet<>();
    public CopyOnWriteArraySet<StateChangeListener> stateListeners = new CopyOnWriteArraySet<>();
    /**
     * Per-sheet transformer set by showFragment and nulled when a dismiss completes; it takes
     * precedence over defaultViewTransformer.
     */
    public BottomSheetCallback viewTransformer;
    /**
     * When false, touches above the sheet top are not intercepted, and a tap there does not
     * dismiss.
     */
    public boolean interceptContentTouch = true;
    /**
     * The running animation, or null. End listeners null it only when not cancelled, so a
     * cancelled animation's end leaves its replacement in place.
     */
    public Animator animator;
    /**
     * Returned by getSheetView when there is no child 2, and offered touches first while locked.
     */
    public View touchDispatcherView;
    public String fragmentTag = "bsl_fragment";
    /**
     * Run after the dismiss animation completes; showFragment uses it to show a new sheet once the
     * old one is gone.
     */
    public Runnable pendingDismissAction;
    public SlideListener sheetSlideListener;
    public DismissListener dismissListener;
    public ShowListener showListener;
    public BackPressedListener backPressedListener;
    public ExpandListener expandListener;
    public FinishLoadListener finishLoadListener;
    public VisibilityListener visibilityListener;

    public BottomSheetLayout(@NonNull Context context) {
        super(context);
        init();
    }

    /**
     * Chains to the three-argument constructor, so init runs exactly once on either path.
     */
    public BottomSheetLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A third of the layout height when the sheet fills the layout, else the sheet's own height.
     * For example, a 1800 px layout with a full-height sheet gives 600.
     */
    private float getDefaultPeekTranslation() {
        return isSheetFullHeight() ? getHeight() / 3 : getSheetView().getHeight();
    }

    /**
     * Clamps a negative index, which movePeekIndexDown can produce from 0, back to 0 and stores
     * it.
     */
    private int getPeekIndex() {
        if (peekIndex < 0) peekIndex = 0;
        return peekIndex;
    }

    private int getPeekIndexInMove() {
        return peekIndexInMove;
    }


    /**
     * Looks the platform dimension up by name; returns 0 when the resource is absent.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }


    /**
     * Sets both the committed and the in-drag index, so the next drag starts counting from the
     * committed peek.
     */
    private void setPeekIndex(int position) {
        peekIndex = position;
        setPeekIndexInMove(position);
    }

    private void setPeekIndexInMove(int position) {
        peekIndexInMove = position;
    }

    /**
     * Peek animations set a hardware layer; expansion and the end of a dismiss set none. Nothing
     * happens when hardware layers are turned off or there is no sheet.
     */
    private void setSheetLayerTypeIfEnabled(int layerType) {
        if (useHardwareLayer) {
            View sheetView = getSheetView();
            if (sheetView != null) {
                sheetView.setLayerType(layerType, null);
            }
        }
    }

    /**
     * Clamps to getMaxSheetTranslation, so larger values pin the sheet at full height. The sheet's
     * translationY is height minus translation: with height 2000 and translation 600, the sheet
     * shifts down 1400 px and its top 600 px show. Transformers, slide progress and dim then
     * update, in that order.
     */
    private void setSheetTranslation(float sheetTranslation) {
        this.sheetTranslation = Math.min(sheetTranslation, getMaxSheetTranslation());
        visibleRect.set(0, 0, getWidth(), (int) (getHeight() - Math.ceil(this.sheetTranslation)));
        View sheetView = getSheetView();
        if (sheetView != null) {
            sheetView.setTranslationY(getHeight() - this.sheetTranslation);
        }
        notifyViewTransformer();
        notifySlideProgress();

        // The dim alpha comes from the active transformer, and the view is made invisible at 0 so
        // it is not drawn.
        if (shouldDimContentView) {
            float offset = computeDimAlpha(this.sheetTranslation);
            dimView.setAlpha(offset);
            dimView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Stores the state. On EXPANDED with canExpand, it also tells the inner fragment and
     * expandListener. State listeners hear every call, even one that repeats the current state.
     */
    private void setState(SheetState newState) {
        sheetState = newState;
        if (canExpand) {
            if (newState == SheetState.EXPANDED) {
                Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
                if (fragment instanceof MainActivityFragment) {
                    ((MainActivityFragment) fragment).onSheetShown();
                }
                if (expandListener != null) {
                    expandListener.onExpand();
                }
            }
        }

        for (StateChangeListener listener : stateListeners) {
            listener.onStateChanged(newState);
        }
    }

    /**
     * Every addView overload routes here. Only a first child is accepted, as the content, and
     * setContentView adds the dim view after it. The sheet is added later through super.addView,
     * which bypasses this check.
     */
    @Override
    public void addView(View child) {
        if (getChildCount() > 0) {
            throw new IllegalArgumentException(
                    "You may not declare more then one child of bottom sheet. "
                            + "The sheet view must be added dynamically with showWithSheetView()");
        }
        setContentView(child);
    }

    /**
     * Index and layout params are dropped; the content always gets default layout params.
     */
    @Override
    public void addView(View child, int index) {
        addView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        addView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addView(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        addView(child);
    }

    /**
     * The content is always child 0.
     */
    @Nullable
    public View getContentView() {
        if (getChildCount() > 0) {
            return getChildAt(0);
        }
        return null;
    }


    /**
     * Finds the fragment committed by showFragment under fragmentTag; null when none is attached.
     */
    public Fragment getInnerFragment() {
        return ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
    }

    public boolean getInterceptContentTouch() {
        return interceptContentTouch;
    }


    /**
     * Full expansion equals the layout height, so an expanded sheet covers the whole layout.
     */
    public float getMaxSheetTranslation() {
        return getHeight();
    }

    public int getPeekActiveIndex() {
        return peekIndex;
    }

    /**
     * Converts the active peek height back to dp; peekIndex must index an existing entry, as
     * List.get throws otherwise.
     */
    public int getPeekActiveIndexSize() {
        return ViewUtils.pxToDp(getContext(), (int) (float) peekHeights.get(peekIndex));
    }

    public boolean getPeekOnDismiss() {
        return peekOnDismiss;
    }

    public int getPeekSheetSize() {
        if (peekHeights != null) {
            return peekHeights.size();
        } else {
            return 0;
        }
    }

    /**
     * Committed peek height in pixels, or 0 when there are no peek heights or the index is outside
     * the list.
     */
    public float getPeekSheetTranslation() {
        return getPeekHeightSafe(getPeekIndex());
    }


    /**
     * Children are ordered content (0), dim (1), sheet (2). Without a third child, the touch
     * dispatcher view is returned instead.
     */
    public View getSheetView() {
        View sheetView = null;
        if (getChildCount() > 2) {
            sheetView = getChildAt(2);
        }
        if (sheetView == null) {
            sheetView = getTouchDispatcherView();
        }
        return sheetView;
    }

    public SheetState getState() {
        return sheetState;
    }


    public View getTouchDispatcherView() {
        return touchDispatcherView;
    }

    /**
     * Puts the sheet fully below the bottom edge and hides the dim view. Unlike
     * setSheetTranslation, it notifies no transformer or listener; showFragment calls it before
     * the first animation.
     */
    public final void resetSheetTranslation() {
        sheetTranslation = 0;
        visibleRect.set(0, 0, getWidth(), getHeight());
        View sheetView = getSheetView();
        if (sheetView != null) {
            sheetView.setTranslationY(getHeight());
        }
        dimView.setAlpha(0);
        dimView.setVisibility(INVISIBLE);
    }

    /**
     * onTouchEvent ignores touches while this is true.
     */
    public final boolean isAnimating() {
        return animator != null;
    }

    public boolean canExpand() {
        return canExpand;
    }

    public boolean canHide() {
        return canHide;
    }

    public boolean canSlowMoveDown() {
        return canSlowMoveDown;
    }

    public boolean canSlowMoveUp() {
        return canSlowMoveUp;
    }

    public boolean isDefaultExpanded() {
        return defaultExpanded;
    }

    public boolean isDismissByBack() {
        return dismissByBack;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new tracker is obtained on each attach.
        velocityTracker = VelocityTracker.obtain();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        velocityTracker.clear();
        // Stops any running animation so it does not keep driving a detached view.
        cancelAnimation();
    }

    /**
     * Takes only DOWN events while the sheet is visible, so the content never sees a gesture that
     * starts while a sheet is showing. With interceptContentTouch off, touches above the sheet top
     * are left to the content. For example, with height 2000 and translation 600, a touch at y
     * 1200 is left alone and one at y 1500 is taken.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A DOWN clears any earlier intercept decision.
        boolean isDown = ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        if (isDown) {
            intercepting = false;
        }
        if (!interceptContentTouch && !(ev.getY() > getHeight() - sheetTranslation)) {
            return intercepting = false;
        }
        intercepting = isDown && isVisible();
        return intercepting;
    }

    /**
     * Handles Back before the IME while a sheet is visible: DOWN starts tracking, and UP acts only
     * when tracked and not cancelled. With peekOnDismiss, an expanded sheet goes to the top peek
     * and a higher peek steps down one. Otherwise, or at peek 0, Back dismisses only when
     * dismissByBack is set, deferring to backPressedListener when one exists. Unhandled cases fall
     * through to the superclass.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && canDismissByBack && isVisible()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state != null) {
                    state.startTracking(event, this);
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state != null) {
                    state.handleUpEvent(event);
                }
                if (isVisible() && event.isTracking() && !event.isCanceled()) {
                    if (getPeekOnDismiss()) {
                        if (sheetState == SheetState.EXPANDED) {
                            // The top peek is the last index.
                            setPeekIndex(getPeekSheetSize() - 1);
                            animateToPeek();
                            return true;
                        } else if (sheetState == SheetState.PEEKED && getPeekIndex() > 0) {
                            movePeekIndexDown();
                            animateToPeek();
                            return true;
                        } else if (isDismissByBack()) {
                            if (backPressedListener != null) {
                                backPressedListener.onBackPressed();
                            } else {
                                dismiss();
                            }
                            return true;
                        }
                    } else {
                        if (isDismissByBack()) {
                            if (backPressedListener != null) {
                                backPressedListener.onBackPressed();
                            } else {
                                dismiss();
                            }
                            return true;
                        }
                    }

                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bottom edge is rounded so the area excludes the row the sheet partly covers. For
        // example, translation 600.4 on height 2000 gives ceil 601 and a bottom of 1399.
        visibleRect.set(0, 0, getWidth(), (int) (getHeight() - Math.ceil(sheetTranslation)));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }
        if (isAnimating()) {
            return false;
        }

        // When locked, the event goes first to the dispatcher view unchanged, or else to the sheet
        // shifted into sheet coordinates. Dragging continues only if the event is not consumed.
        if (isLocked()) {
            View view = null;
            if (getTouchDispatcherView() != null) {
                view = getTouchDispatcherView();
            } else {
                // Sheet coordinates subtract the sheet top, height minus translation. For example,
                // y 1500 with height 2000 and translation 600 becomes 100.
                event.offsetLocation(0, sheetTranslation - getHeight());
                view = getSheetView();
            }
            if (view != null && view.dispatchTouchEvent(event)) {
                return true;
            }
        }
        if (!intercepting) {
            return onInterceptTouchEvent(event);
        }

        // Each DOWN snapshots the start point, translation and state, and empties the tracker so
        // earlier gestures do not add to the fling speed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            touchStartY = event.getY();
            initialSheetTranslation = sheetTranslation;
            stateAtTouchDown = sheetState;
            velocityTracker.clear();
        }

        notifySlideProgress();

        velocityTracker.addMovement(event);

        // Pulling a peeked sheet past full height hands it over to EXPANDED.
        float catchUpThreshold = getMaxSheetTranslation();
        // Positive when the finger moved up, which raises the sheet because the translation grows
        // upward.
        float yOffset = touchStartY - event.getY();
        if (!dragging) {
            // Once slop is passed, the start point resets to the current Y and the offset to 0, so
            // the sheet does not jump by the slop distance.
            dragging = Math.abs(yOffset) > touchSlop;
            if (dragging) {
                // A peeked sheet may already be treating the touch as a press, so it gets a CANCEL
                // in its own coordinates when the drag takes over.
                if (sheetState == SheetState.PEEKED) {
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.offsetLocation(0, sheetTranslation - getHeight());
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    View sheetView = getSheetView();
                    if (sheetView != null) {
                        sheetView.dispatchTouchEvent(cancel);
                    }
                    cancel.recycle();
                }

                touchStartY = event.getY();
                yOffset = 0;
            }
        }

        // Start translation plus finger travel; for example, 600 plus 150 px upward gives 750.
        float newTranslation = initialSheetTranslation + yOffset;

        if (dragging) {
            boolean swipeDown = yOffset < 0;
            // Checks whether the content under the finger, in sheet coordinates, can still scroll
            // up. If it can, a downward swipe stays with that content.
            boolean hasScrollableContent = hasScrollableContentAt(getSheetView(), event.getX(),
                    event.getY() + (sheetTranslation - getHeight()));

            // Catch-up with the content as we scroll down/up if it is at least peeking.
            if (sheetState == SheetState.EXPANDED && swipeDown && !hasScrollableContent) {
                // The content is already at its top, so the sheet drops to PEEKED and the drag
                // restarts from the current position. The sheet's own gesture is cancelled, so
                // from here the sheet itself moves down.
                setState(SheetState.PEEKED);
                setSheetLayerTypeIfEnabled(View.LAYER_TYPE_HARDWARE);
                touchStartY = event.getY();
                initialSheetTranslation = sheetTranslation;
                newTranslation = sheetTranslation;
                velocityTracker.clear();

                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                View sheetView = getSheetView();
                if (sheetView != null) {
                    sheetView.dispatchTouchEvent(cancel);
                }
                cancel.recycle();
            }
            // A peeked sheet pulled past full height is pinned at full height. A fresh DOWN is
            // sent into the sheet so its content takes over scrolling, and the state becomes
            // EXPANDED.
            if (sheetState == SheetState.PEEKED && newTranslation > catchUpThreshold && canExpand()) {
                setSheetTranslation(catchUpThreshold);
                newTranslation = Math.min(catchUpThreshold, newTranslation);
                MotionEvent action_down = MotionEvent.obtain(event);
                action_down.setAction(MotionEvent.ACTION_DOWN);
                getSheetView().dispatchTouchEvent(action_down);
                action_down.recycle();
                setState(SheetState.EXPANDED);
                setSheetLayerTypeIfEnabled(View.LAYER_TYPE_NONE);
            }

            // While expanded, the sheet stays in place and events go to its content in sheet
            // coordinates.
            if (sheetState == SheetState.EXPANDED) {
                event.offsetLocation(0, sheetTranslation - getHeight());
                getSheetView().dispatchTouchEvent(event);
            } else {
                // The in-drag index moves down only once the translation falls below the next
                // lower peek, and up only once it rises above the next higher one, one step per
                // event. With peeks 300, 800 and 1400 at index 1, translation 750 keeps index 1
                // and 250 gives index 0.
                if (newTranslation < getPeekHeightSafe(getPeekIndexInMove()) && getPeekIndexInMove() > 0) {
                    if (newTranslation < getPeekHeightSafe(getPeekIndexInMove() - 1)) {
                        peekIndexInMove -= 1;
                        if (peekChangeListener != null) {
                            peekChangeListener.onPeekChange(getPeekIndexInMove());
                        }
                        // The inner fragment and peekChangeListener hear each crossing while the
                        // finger is still down.
                        Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
                        if (fragment instanceof MainActivityFragment) {
                            ((MainActivityFragment) fragment).onSheetState(getPeekIndexInMove());
                        }
                    }
                } else if (newTranslation >= getPeekHeightSafe(getPeekIndexInMove()) && getPeekIndexInMove() < getPeekSheetSize() - 1) {
                    if (newTranslation > getPeekHeightSafe(getPeekIndexInMove() + 1)) {
                        peekIndexInMove += 1;
                        if (peekChangeListener != null) {
                            peekChangeListener.onPeekChange(getPeekIndexInMove());
                        }

                        Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
                        if (fragment instanceof MainActivityFragment) {
                            ((MainActivityFragment) fragment).onSheetState(getPeekIndexInMove());
                        }
                    }
                }
                // At the two ends, the sheet moves a quarter of the excess or stops: below peek 0
                // without canHide, and above the last peek without canExpand. For example, with
                // peek 0 at 300 and a request for 200, slow mode gives 300 - 100/4 = 275 and the
                // other mode gives 300.
                if (newTranslation < getPeekHeightSafe(getPeekIndexInMove()) && getPeekIndexInMove() == 0 && !canHide()) {
                    if (canSlowMoveDown()) {
                        float range = getPeekHeightSafe(getPeekIndexInMove()) - newTranslation;
                        newTranslation = getPeekHeightSafe(getPeekIndexInMove()) - (float) (range / 4.0f);
                    } else {
                        newTranslation = getPeekHeightSafe(getPeekIndexInMove());
                    }
                } else if (newTranslation >= getPeekHeightSafe(getPeekIndexInMove()) && getPeekIndexInMove() == getPeekSheetSize() - 1 && !canExpand()) {
                    if (canSlowMoveUp()) {
                        float range = newTranslation - getPeekHeightSafe(getPeekIndexInMove());
                        newTranslation = getPeekHeightSafe(getPeekIndexInMove()) + (float) (range / 4.0f);
                    } else {
                        newTranslation = getPeekHeightSafe(getPeekIndexInMove());
                    }
                } else {
                    // Within the limits, the computed translation is kept, since the peek height
                    // cancels out.
                    float range = getPeekHeightSafe(getPeekIndexInMove()) - newTranslation;
                    newTranslation = getPeekHeightSafe(getPeekIndexInMove()) - range;
                }

                setSheetTranslation(newTranslation);
                // A cancelled gesture commits the in-drag peek and returns to where the touch
                // started. That is a peek (also for PREPARING), dismissal if it began hidden and
                // hiding is allowed, or expansion when allowed.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    setPeekIndex(getPeekIndexInMove());
                    switch (stateAtTouchDown) {
                        case PEEKED:
                        default:
                            animateToPeek();
                            break;
                        case HIDDEN:
                            if (canHide()) {
                                dismiss();
                            }
                            break;
                        case EXPANDED:
                            if (canExpand()) {
                                animateExpand();
                            }
                            break;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On release, the in-drag peek is committed first; the branches below then
                    // pick the end position relative to that peek. Below peek 0, the sheet is
                    // dismissed when hiding is allowed.
                    setPeekIndex(getPeekIndexInMove());
                    if (newTranslation < getPeekSheetTranslation() && getPeekIndex() == 0 && canHide()) {
                        dismiss();
                    } else if (newTranslation < getPeekSheetTranslation() && getPeekIndex() > 0 && getPeekIndex() < getPeekSheetSize() - 1) {
                        // Velocity in pixels per second; a negative Y velocity means the finger
                        // moved up the screen.
                        velocityTracker.computeCurrentVelocity(1000);
                        float yVelocity = velocityTracker.getYVelocity();
                        if (Math.abs(yVelocity) < minFlingVelocity) {
                            if (sheetTranslation > (getPeekSheetTranslation() + getPeekHeightSafe(getPeekIndex() + 1)) / 2) {
                                movePeekIndexUp();
                            }
                            animateToPeek();
                        } else {
                            // Below a middle peek, a downward fling steps one peek lower, while an
                            // upward fling returns to the current peek.
                            if (yVelocity >= 0) {
                                movePeekIndexDown();
                            }
                            animateToPeek();
                        }
                    } else if (newTranslation < getPeekSheetTranslation() && getPeekIndex() > 0 && getPeekIndex() == getPeekSheetSize() - 1) {
                        velocityTracker.computeCurrentVelocity(1000);
                        float yVelocity = velocityTracker.getYVelocity();
                        if (Math.abs(yVelocity) < minFlingVelocity) {
                            // Below the last peek, a slow release checks canExpand; a downward
                            // fling steps down a peek.
                            if (sheetTranslation > (getPeekSheetTranslation() + getPeekSheetTranslation()) / 2 && canExpand()) {
                                animateExpand();
                            } else {
                                animateToPeek();
                            }
                        } else if (yVelocity < 0) { // fling up
                            animateToPeek();
                        } else {
                            if (getPeekIndex() > 0) {
                                movePeekIndexDown();
                                animateToPeek();
                            } else if (canHide()) {
                                dismiss();
                            }
                        }
                    } else {
                        velocityTracker.computeCurrentVelocity(1000);
                        float yVelocity = velocityTracker.getYVelocity();
                        if (Math.abs(yVelocity) < minFlingVelocity) {
                            // Slow release at or above the peek: past the midpoint to the next
                            // peek it moves up. With peeks 800 and 1400 at index 1, the midpoint
                            // is 1100, so 1150 goes to 1400 and 1050 returns to 800.
                            if (getPeekIndex() < getPeekSheetSize() - 1 && sheetTranslation > (getPeekHeightSafe(getPeekIndex() + 1) + getPeekSheetTranslation()) / 2) {
                                movePeekIndexUp();
                                animateToPeek();
                            } else if (getPeekIndex() == getPeekSheetSize() - 1 && sheetTranslation > (getHeight() + getPeekSheetTranslation()) / 2) {
                                if (canExpand()) {
                                    animateExpand();
                                } else {
                                    animateToPeek();
                                }
                            } else {
                                animateToPeek();
                            }
                        } else if (yVelocity < 0) { // fling up
                            // An upward fling goes one peek higher, or expands from the last peek
                            // when allowed.
                            if (getPeekIndex() < getPeekSheetSize() - 1) {
                                movePeekIndexUp();
                                animateToPeek();
                            } else {
                                if (canExpand()) {
                                    animateExpand();
                                } else {
                                    animateToPeek();
                                }
                            }
                        } else {
                            // A downward fling from at or above the peek returns to that same
                            // peek.
                            animateToPeek();
                        }
                    }
                }
            }
        } else {
            // No drag happened. An UP above the sheet top counts as a tap outside and dismisses;
            // anything else goes to the sheet shifted into its coordinates.
            boolean isDismissKey = event.getY() < getHeight() - sheetTranslation;
            if (event.getAction() == MotionEvent.ACTION_UP && isDismissKey && interceptContentTouch) {
                dismiss();
                return true;
            } else {
                event.offsetLocation(0, sheetTranslation - getHeight());
                View sheetView = getSheetView();
                if (sheetView != null) {
                    sheetView.dispatchTouchEvent(event);
                }
            }
        }
        // Every event that gets this far is consumed.
        return true;
    }

    public boolean isInnerCloser() {
        return innerCloser;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isVisible() {
        // Any state except HIDDEN counts, so PREPARING is already visible.
        return sheetState != SheetState.HIDDEN;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Idle means no sheet is on screen: the sheet is hidden.
     */
    public boolean isIdle() {
        return sheetState == SheetState.HIDDEN;
    }


    public void setCanExpand(boolean canExpand) {
        this.canExpand = canExpand;
    }


    /**
     * onKeyPreIme handles Back at all only while this is true; defaults to true.
     */
    public void setCanHandlerDismissByBack(boolean canDismissByBack) {
        this.canDismissByBack = canDismissByBack;
    }

    public void setCanHide(boolean canHide) {
        this.canHide = canHide;
    }

    public void setCanSlowMoveDown(boolean canSlowMoveDown) {
        this.canSlowMoveDown = canSlowMoveDown;
    }

    public void setCanSlowMoveUp(boolean canSlowMoveUp) {
        this.canSlowMoveUp = canSlowMoveUp;
    }

    /**
     * Adds the content and then the dim view above it, giving the child order content, dim; the
     * sheet becomes child 2 later.
     */
    public void setContentView(View view) {
        super.addView(view, -1, generateDefaultLayoutParams());
        super.addView(dimView, -1, generateDefaultLayoutParams());
    }

    public void setDefaultExpanded(boolean defaultExpanded) {
        this.defaultExpanded = defaultExpanded;
    }

    public void setDefaultViewTransformer(BottomSheetCallback viewTransformer) {
        this.defaultViewTransformer = viewTransformer;
    }

    public void setDismissByBack(boolean dismissByBack) {
        this.dismissByBack = dismissByBack;
    }

    public void setInnerCloser(boolean innerCloser) {
        this.innerCloser = innerCloser;
    }

    public void setInterceptContentTouch(boolean interceptContentTouch) {
        this.interceptContentTouch = interceptContentTouch;
    }

    /**
     * Same effect as lock and unlock.
     */
    @Deprecated
    public void setLocked(boolean locked) {
        this.locked = locked;
    }


    public void setOnBackPressedListener(BackPressedListener backPressedListener) {
        this.backPressedListener = backPressedListener;
    }

    public void setOnDismissSheetListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setOnExpandSheetListener(ExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    public void setOnFinishLoadListener(FinishLoadListener finishLoadListener) {
        this.finishLoadListener = finishLoadListener;
    }

    public void setOnPeekChangeListener(PeekChangeListener callback) {
        this.peekChangeListener = callback;
    }

    public void setOnShowSheetListener(ShowListener showListener) {
        this.showListener = showListener;
    }

    public void setOnVisibilityChangeListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    /**
     * An index past the end falls back to 0, so with three peeks, 5 becomes 0. Negative values are
     * clamped to 0 later by getPeekIndex. Animates immediately.
     */
    public void setPeekActiveIndex(int position) {
        if (position > peekHeights.size() - 1) position = 0;
        setPeekIndex(position);
        animateToPeek();
    }

    public void setPeekOnDismiss(boolean peekOnDismiss) {
        this.peekOnDismiss = peekOnDismiss;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }


    public void setTouchDispatcherView(View view) {
        this.touchDispatcherView = view;
    }
    public void setUseHardwareLayerWhileAnimating(boolean useHardwareLayerWhileAnimating) {
        useHardwareLayer = useHardwareLayerWhileAnimating;
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }


    /**
     * No bounds check: a step below 0 is clamped by getPeekIndex, and one past the end makes
     * getPeekHeightSafe return 0.
     */
    public final void movePeekIndexDown() {
        setPeekIndex(peekIndex - 1);
    }

    public final void movePeekIndexUp() {
        setPeekIndex(peekIndex + 1);
    }

    /**
     * Stores dp converted to pixels; for example, 100 dp at density 2.75 becomes 275 px.
     */
    public void addPeekHeight(float peekHeightDp) {
        peekHeights.add(dpToPx(peekHeightDp));
    }

    public void addPeekHeights(float... peekHeightDps) {
        for (float peekHeightDp : peekHeightDps) {
            addPeekHeight(peekHeightDp);
        }
    }

    /**
     * Inserts at position, shifting later peeks up one index.
     */
    public void addPeekHeightAt(int position, float peekHeightDp) {
        peekHeights.add(position, dpToPx(peekHeightDp));
    }

    /**
     * Animates to full height over 300 ms. It sets EXPANDED at the start, not at the end, so state
     * listeners and onExpand fire while the sheet is still moving.
     */
    public void animateExpand() {
        cancelAnimation();

        setSheetLayerTypeIfEnabled(View.LAYER_TYPE_NONE);

        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, SHEET_TRANSLATION,
                getMaxSheetTranslation());
        objectAnimator.setDuration(300);
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.addListener(new CancelTrackingListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    animator = null;
                }
            }
        });
        objectAnimator.start();
        animator = objectAnimator;

        setState(SheetState.EXPANDED);
    }


    /**
     * Animates to the committed peek height over 300 ms and sets PEEKED at once. Each uncancelled
     * end reports the index to the fragment. At peek 0 it also calls onSheetHidden, clears
     * dismissing and fires showListener once until the next dismiss.
     */
    public void animateToPeek() {
        cancelAnimation();

        setSheetLayerTypeIfEnabled(View.LAYER_TYPE_HARDWARE);

        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, SHEET_TRANSLATION, getPeekSheetTranslation());
        objectAnimator.setDuration(300);
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.addListener(new CancelTrackingListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    animator = null;
                    if (getPeekIndex() == 0) {
                        Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
                        if (fragment instanceof MainActivityFragment) {
                            ((MainActivityFragment) fragment).onSheetHidden();
                        }
                        dismissing = false;
                        if (showListener != null && !sheetShown) {
                            sheetShown = true;
                            showListener.onShow();
                        }
                    }
                    Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
                    if (fragment instanceof MainActivityFragment) {
                        ((MainActivityFragment) fragment).onSheetState(getPeekIndex());
                    }
                }
            }
        });
        objectAnimator.start();
        animator = objectAnimator;

        setState(SheetState.PEEKED);

        // Hears the target index when the animation starts, not when it ends.
        if (peekChangeListener != null) {
            peekChangeListener.onPeekChange(getPeekIndex());
        }
    }

    /**
     * Reports the position to the per-sheet transformer, or to the default one when none is set.
     */
    public final void notifyViewTransformer() {
        if (viewTransformer != null) {
            viewTransformer.onSlide(sheetTranslation, getMaxSheetTranslation(),
                    getPeekSheetTranslation(), this, getContentView());
        } else if (defaultViewTransformer != null) {
            defaultViewTransformer.onSlide(sheetTranslation, getMaxSheetTranslation(),
                    getPeekSheetTranslation(), this, getContentView());
        }
    }


    /**
     * sheetShown limits showListener to one call per shown sheet. dismissing mutes
     * sheetSlideListener from the start of a dismiss until a peek-0 animation completes.
     */
    public boolean sheetShown = false;
    public boolean dismissing = false;
    public boolean canDismissByBack = true;

    /**
     * Drops every peek height, removes the inner fragment without animating and resets the index
     * to 0. The sheet view and state are not touched.
     */
    public void clearSheet() {
        peekHeights.clear();
        FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
        setPeekIndex(0);
    }

    public void dismiss() {
        dismissWithAction(null);
    }

    /**
     * Always resets the fragment's flag and sets dismissing. When already hidden, the action is
     * discarded and nothing animates. Otherwise the sheet animates to 0 over 300 ms, and only an
     * uncancelled end runs the cleanup and then the action. dismissListener is called as the
     * animation starts.
     */
    public final void dismissWithAction(final Runnable action) {
        dismissing = true;
        sheetShown = false;
        final FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment instanceof MainActivityFragment) {
            ((MainActivityFragment) fragment).resetMainActivityFlag();
        }
        if (sheetState == SheetState.HIDDEN) {
            pendingDismissAction = null;
            return;
        }

        pendingDismissAction = action;

        // With no sheet view, it returns with the action still stored in pendingDismissAction.
        final View sheetView = getSheetView();
        if (sheetView == null) {
            return;
        }
        // Removed first so layout changes during the exit no longer call setSheetTranslation.
        sheetView.removeOnLayoutChangeListener(layoutChangeListener);
        cancelAnimation();

        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, SHEET_TRANSLATION, 0);
        objectAnimator.setDuration(300);
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.addListener(new CancelTrackingListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Any exception during cleanup is printed and not rethrown; steps after the
                // failing one do not run.
                try {
                    if (!cancelled) {
                        if (fragment != null) {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.remove(fragment);
                            // Allows state loss, because the end callback can fire after the
                            // activity has saved its state.
                            transaction.commitAllowingStateLoss();
                        }
                        animator = null;
                        setState(SheetState.HIDDEN);
                        setSheetLayerTypeIfEnabled(View.LAYER_TYPE_NONE);
                        removeView(sheetView);
                        for (BottomSheetListener callback : dismissCallbacks) {
                            callback.onAttached(BottomSheetLayout.this);
                        }
                        if (visibilityListener != null) {
                            visibilityListener.onVisibilityChanged(false);
                        }
                        showing = false;
                        viewTransformer = null;
                        dismissCallbacks.clear();
                        stateListeners.clear();
                        // Runs last, after the state is HIDDEN, so a showFragment inside the
                        // action takes the fresh-show path.
                        if (pendingDismissAction != null) {
                            pendingDismissAction.run();
                            pendingDismissAction = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        objectAnimator.start();
        animator = objectAnimator;

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }

        sheetShown = false;
    }

    /**
     * Cancelling marks the old listener as cancelled, so its end callback leaves animator for the
     * caller to replace.
     */
    public final void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Returns 0 for a null or empty list or for any index outside it, such as -1, or 3 with three
     * peeks.
     */
    public final float getPeekHeightSafe(int position) {
        try {
            if (peekHeights != null && peekHeights.size() > 0 && position > -1 && peekHeights.size() > position) {
                return peekHeights.get(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0f;
    }

    /**
     * A showing sheet is dismissed first and this method runs again from the dismiss action, so
     * two sheets never overlap. Otherwise it enters PREPARING, inflates the sheet, commits the
     * fragment into the bsl_base container under fragmentTag and adds the sheet off-screen as
     * child 2. On the first pre-draw, when sizes are known, it animates to peekIndex or expands.
     */
    public void showFragment(Fragment fragment, BottomSheetCallback viewTransformer, int peekIndex) {
        if (sheetState != SheetState.HIDDEN) {
            dismissWithAction(() -> {
                showFragment(fragment, viewTransformer, peekIndex);
            });
            return;
        }

        setState(SheetState.PREPARING);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(true);
        }

        showing = true;
        innerCloser = false;

        View sheetView = LayoutInflater.from(getContext())
                .inflate(R.layout.bottom_sheet_layout, this, false);
        // Inflated with this as parent but not attached, so the layout file supplies the params;
        // the fallback is full width, wrap content, centred.
        LayoutParams layoutParams = (LayoutParams) sheetView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL);
        }

        FragmentTransaction transaction = ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.bsl_base, fragment, fragmentTag);
        transaction.commit();

        super.addView(sheetView, -1, layoutParams);
        resetSheetTranslation();
        this.viewTransformer = viewTransformer;
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed straight away, so it runs for this show only.
                getViewTreeObserver().removeOnPreDrawListener(this);
                if (getSheetView() != null) {
                    // peekIndex here is the parameter captured by the closure, not the field.
                    setPeekIndex(peekIndex);
                    if (isDefaultExpanded()) {
                        animateExpand();
                    } else {
                        animateToPeek();
                    }
                }
                return true;
            }
        });
        // A freshly inflated view has not been measured, so this is 0 and the first layout just
        // records the real height.
        sheetHeight = sheetView.getMeasuredHeight();
        // Reacts only when a shown sheet gets shorter. It drops EXPANDED to PEEKED and sets the
        // translation to the new height so the whole sheet stays in view. For example, a sheet
        // shrinking from 900 to 700 px moves to translation 700.
        layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int height = v.getMeasuredHeight();
            if (sheetState == SheetState.HIDDEN || height >= sheetHeight) {
                sheetHeight = height;
                return;
            }
            if (sheetState == SheetState.EXPANDED) {
                setState(SheetState.PEEKED);
            }
            setSheetTranslation(height);
            sheetHeight = height;
        };
        sheetView.addOnLayoutChangeListener(layoutChangeListener);

        // Fires synchronously, before the pre-draw starts the first animation.
        if (finishLoadListener != null) {
            finishLoadListener.onFinishLoad();
        }
    }

    /**
     * Maps the translation to a segment index and a 0 to 100 progress within it. Segment i spans
     * peek i-1 to peek i, from 0 below peek 0, and segment size() spans the last peek to full
     * height. For example, with peeks 300 and 800 and translation 550: segment 1, progress 250/500
     * × 100 = 50.
     */
    public final void notifySlideProgress() {
        int sheetIndex = -1;
        int sheetProgress = -1;
        int maxSheetPeek = 0;
        int minSheetPeek = 0;
        // At or past full height, or resting on the last peek when expansion is off, the last peek
        // is reported at 100.
        if (sheetTranslation >= getMaxSheetTranslation() || !canExpand() && sheetTranslation == getPeekHeightAt(getPeekSheetSize() - 1)) {
            sheetIndex = getPeekSheetSize() - 1;
            sheetProgress = 100;
        } else if (!canHide() && sheetTranslation <= getPeekHeightAt(0)) {
            sheetIndex = 0;
            sheetProgress = 0;
        } else {
            if (canExpand() && sheetTranslation <= getMaxSheetTranslation() && sheetTranslation > getPeekHeightAt(getPeekSheetSize() - 1)) {
                sheetIndex = getPeekSheetSize();
                maxSheetPeek = (int) getMaxSheetTranslation();
                minSheetPeek = (int) getPeekHeightAt(getPeekSheetSize() - 1);
            } else {
                // The loop stops at the first peek above the translation, which wins. Below
                // peek 0, the lower bound comes from getPeekHeightAt(-1), which is 0.
                for (int i = 0; i < getPeekSheetSize(); i++) {
                    if (sheetTranslation < getPeekHeightAt(i)) {
                        sheetIndex = i;
                        maxSheetPeek = (int) getPeekHeightAt(i);
                        minSheetPeek = (int) getPeekHeightAt(i - 1);
                        break;
                    }
                }
            }
        }
        // Computed only when no end case set it, then clamped into 0 to 100.
        if (sheetProgress == -1) {
            sheetProgress = (int) (((int) (sheetTranslation - minSheetPeek) / (float) (maxSheetPeek - minSheetPeek)) * 100);
        }
        if (sheetProgress < 100) {
            if (sheetProgress <= 0) {
                sheetProgress = 0;
            }
        } else {
            sheetProgress = 100;
        }

        // The fragment always hears the values; the slide listener does not while dismissing is
        // set.
        Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment instanceof MainActivityFragment) {
            ((MainActivityFragment) fragment).onSheetSize(sheetIndex, sheetProgress);
        }

        if (sheetSlideListener != null && !dismissing) {
            sheetSlideListener.onSlide(sheetIndex, sheetProgress);
        }
    }

    public final float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Depth-first search: returns true if a child under the point can still scroll up, with the
     * point shifted into that child's coordinates, or if the view itself can
     * (canScrollVertically(-1)). A point exactly on a child's edge counts as outside it.
     */
    public final boolean hasScrollableContentAt(View view, float x, float y) {
        if (view == null) {
            return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                boolean containsPoint = x > childView.getLeft() && x < childView.getRight()
                        && y > childView.getTop() && y < childView.getBottom();
                if (containsPoint && hasScrollableContentAt(childView, x - childView.getLeft(),
                        y - childView.getTop())) {
                    return true;
                }
            }
        }

        return view.canScrollVertically(-1);
    }

    /**
     * Runs from every constructor. It creates the dim view that setContentView later adds and sets
     * every behaviour default, so callers change them after construction. Focusable in touch mode
     * lets the layout take focus, which key dispatch to onKeyPreIme relies on.
     */
    public final void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();

        dimView = new View(getContext());
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        dimView.setVisibility(View.INVISIBLE);

        peekIndex = 0;
        peekIndexInMove = 0;
        peekHeights = new ArrayList<>();
        canExpand = true;
        canHide = true;
        canSlowMoveUp = true;
        canSlowMoveDown = true;
        locked = false;
        dismissByBack = false;
        defaultExpanded = false;
        showing = false;

        setFocusableInTouchMode(true);
    }

    /**
     * True when there is no sheet, or the sheet is exactly as tall as the layout.
     */
    public final boolean isSheetFullHeight() {
        return getSheetView() == null || getSheetView().getHeight() == getHeight();
    }

    /**
     * Dim alpha from the per-sheet transformer, else from the default one; 0 with neither.
     */
    public final float computeDimAlpha(float sheetTranslation) {
        if (viewTransformer != null) {
            return viewTransformer.computeSlideOffset(sheetTranslation, getMaxSheetTranslation(),
                    getPeekSheetTranslation(), this, getContentView());
        } else if (defaultViewTransformer != null) {
            return defaultViewTransformer.computeSlideOffset(sheetTranslation, getMaxSheetTranslation(),
                    getPeekSheetTranslation(), this, getContentView());
        }
        return 0;
    }

    /**
     * Negative positions return 0, which notifySlideProgress uses as the floor below peek 0. The
     * position must be below the list size, as List.get throws otherwise.
     */
    public float getPeekHeightAt(int position) {
        if (position >= 0 && peekHeights.size() > 0) {
            return peekHeights.get(position);
        }
        return 0f;
    }

    /**
     * Takes a 1-based peek count, so peeksize 2 shows at index 1, with no per-sheet transformer.
     */
    public void showFragmentAtPeek(Fragment fragment, int peeksize) {
        showFragment(fragment, null, peeksize - 1);
    }

    /**
     * Replaces in place only when the position exists; the new height is converted from dp.
     */
    public void replacePeekHeight(int position, float peekHeightDp) {
        if (peekHeights != null && peekHeights.size() > position) {
            peekHeights.remove(position);
            addPeekHeightAt(position, peekHeightDp);
        }
    }

    public void setSheetSlideListener(SlideListener callback) {
        this.sheetSlideListener = callback;
    }

    /**
     * Does nothing on slide; dim alpha comes from BottomSheetCallbackAdapter's computeSlideOffset,
     * which it does not override.
     */
    public static class NoOpViewTransformer extends BottomSheetCallbackAdapter {

        public NoOpViewTransformer() {
        }

        @Override
        public void onSlide(
                float sheetTranslation, float maxSheetTranslation,
                float peekSheetTranslation, BottomSheetLayout sheet, View content) {
        }
    }


    /**
     * A {@link Animator.AnimatorListener} that keeps track whether it has been cancelled
     */
    public static class CancelTrackingListener extends AnimatorListenerAdapter {

        /**
         * Set on cancel and checked by end callbacks, since Animator calls onAnimationEnd after
         * onAnimationCancel.
         */
        public boolean cancelled;

        public CancelTrackingListener() {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }
    }

    /**
     * PREPARING covers the time from showFragment until the pre-draw starts the first animation.
     */
    public enum SheetState {
        HIDDEN,
        PREPARING,
        PEEKED,
        EXPANDED;
    }

    /**
     * Called on every setState, including repeats of the same state; the set is cleared after each
     * dismiss.
     */
    public interface StateChangeListener {
        void onStateChanged(SheetState newState);
    }

    /**
     * Lets ObjectAnimator read and write the translation. Writes go through setSheetTranslation,
     * so each frame moves the views and notifies listeners.
     */
    public static final Property<BottomSheetLayout, Float> SHEET_TRANSLATION =
            new Property<BottomSheetLayout, Float>(Float.class, "sheetTranslation") {

                @Override
                public Float get(BottomSheetLayout object) {
                    return object.sheetTranslation;
                }

                @Override
                public void set(BottomSheetLayout object, Float value) {
                    object.setSheetTranslation(value);
                }
            };

    /**
     * When set, it replaces the built-in dismiss wherever Back would dismiss.
     */
    public interface BackPressedListener {
        void onBackPressed();
    }

    /**
     * Called as a dismiss animation starts.
     */
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Called when the state becomes EXPANDED while canExpand is set.
     */
    public interface ExpandListener {
        void onExpand();
    }

    /**
     * Called at the end of showFragment.
     */
    public interface FinishLoadListener {
        void onFinishLoad();
    }

    /**
     * Gets the index each time a drag crosses a peek and when animateToPeek starts.
     */
    public interface PeekChangeListener {
        void onPeekChange(int peekIndex);
    }

    /**
     * Called when an animation to peek 0 completes, at most once until the next dismiss.
     */
    public interface ShowListener {
        void onShow();
    }

    /**
     * Gets the segment index and the 0 to 100 progress from notifySlideProgress.
     */
    public interface SlideListener {
        void onSlide(int sheetIndex, int sheetProgress);
    }

    /**
     * True when showFragment starts; false once a dismiss completes.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
}
