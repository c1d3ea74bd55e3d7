/*
 * Runs an on-map routing session. start() puts the screen into routing mode and installs tap and
 * hardware-key handlers. Map taps, setStart or setEnd place the two endpoints, and a click on the
 * route notification view runs view.route on a background thread while a progress dialog and a
 * 60-second CountDownTimer wait for it. The step in _routingStep is the shared state, and every
 * change goes through setRoutingStep so the widget visibility follows it. The worker posts its
 * outcome to success() or cancel(), which act only while the step is still Loading, so a late
 * answer after a cancel or timeout is dropped.
 */
package org.zenvevex.neshan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import androidx.drawerlayout.widget.DrawerLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.json.JSONException;
import org.zenvevex.android.maps.rendertheme.renderinstruction.FontFamily;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.OnMapViewTapListener;
import org.zenvevex.map.RISMapView;
import org.zenvevex.map.routing.IRouteInstruction;
import org.zenvevex.map.routing.IRouteView;
import org.zenvevex.map.routing.IRoutingResult;
import org.zenvevex.map.routing.RoutingStep;
import org.zenvevex.map.routing.RoutingType;
import org.zenvevex.map.utils.SVGNumber;

public class Routing {

    private static final String TAG = "xx";
    /**
     * Toast text that cancel() shows when its flag is true: on timeout, on a failed result and on
     * a back press during loading.
     */
    private static final CharSequence ROUTING_NORESPONSE = "پاسخی از سرور دریافت نشد ";
    private RoutingUI ui;

    /**
     * Set by start() and cleared by back(); setStart and setEnd do nothing while it is false.
     */
    private boolean startRouting = false;
    private RoutingType routingType = null;

    private ViewFlipper vf;
    private ViewFlipper vfIns;
    private ViewFlipper vfRes;
    /**
     * Read everywhere but written only through setRoutingStep, so the visible controls always
     * match the current phase.
     */
    private RoutingStep _routingStep = RoutingStep.firstPoint;
    GeoPoint[] points = new GeoPoint[2];
    private IRouteView view;
    /**
     * True from the moment a request thread is created until that thread returns from view.route
     * or back() interrupts it; read and written only under this object's monitor.
     */
    private boolean sentRequest = false;
    protected ProgressDialog progress;
    /**
     * A non-null value means a result is on screen, which makes back() drop only the result
     * instead of ending the whole session.
     */
    protected IRoutingResult resultRouting;
    /**
     * Set once showDescription has opened its dialog, so that back() knows to call
     * ui.restoreMainView.
     */
    private boolean showDesc = false;

    /**
     * Holds the newest request thread; the worker compares it with Thread.currentThread so that
     * only the latest request may publish a result.
     */
    protected Thread requestThread = null;
    private Context context;

    /**
     * Reads the configuration through Factory.getInstance(null) and wires each control to one of
     * three shared listeners; the bus and car selectors are wired only when the configuration
     * enables that type.
     */
    public Routing(final Context act, IRouteView mv, RoutingUI ui1) {
        describtion_Dialog = new AlertDialog.Builder(act).create();

        this.context = act;
        this.ui = ui1;
        config = Factory.getInstance(null).getConfig();

        this.view = mv;
        vf = ui1.getToolbarHolder();
        vfIns = ui1.getNotificationToolbar();
        vfRes = ui1.getResultToolbar();

        ui.getRouteNotfication().setOnClickListener(clickListener);
        ui.getRouteDescription().setOnClickListener(clickListener);
        if (ui.getBackRouting() != null)
            ui.getBackRouting().setOnClickListener(clickListener);
        View backDescription = ui.getBackRouteDescription();
        if (backDescription != null)
            backDescription.setOnClickListener(clickListener);

        ui.getSwitchRouting().setOnClickListener(clickListener);
        ui.getBackRoutingSuggestion().setOnClickListener(clickListener);


        if (config.hasBusRouting())
            ui.getRadioBus().setOnClickListener(clickListenerType);
        if (config.hasCarRouting())
            ui.getRadioCar().setOnClickListener(clickListenerType);
        ui.getNextRoute().setOnClickListener(clickNextPreRoute);
        ui.getPreviousRoute().setOnClickListener(clickNextPreRoute);
    }

    /**
     * starts routing
     *
     * @return True: if routing started
     */
    public boolean start() {
        boolean ret = false;
        // Without a data connection no listener is installed, startRouting stays false and control
        // goes back to the host through ui.back().
        if (!ConnectivityChecker.getInstance(null).isDataConnected()) {
            Toast.makeText(context, "مسیریابی نیاز به اتصال اینترنت دارد",
                    Toast.LENGTH_SHORT).show();
            ui.back();
        } else {
            PhysicalKeyHaldler.getInstance().setOnPhysicalKeyPressed(onPhysicalkeyPress);
            view.setOnTapListener(ontTap);
            initView();

            // Only the first session picks the configured default, because back() never resets
            // routingType and later sessions keep the last chosen type.
            if (getRoutingType() == null)
                setRoutingType(Factory.getInstance(null).getConfig().defaultRoutType());
            startRouting = true;
            ret = true;
        }
        return ret;

    }

    private void initView() {
        // Paired with vf.showPrevious() in back(); start and back must stay balanced or the
        // toolbar flipper ends on the wrong child.
        if (vf != null)
            vf.showNext();
        if (met == null)
            met = new DisplayMetrics();
        ui.getSwitchRouting().setVisibility(View.INVISIBLE);

        Log.v("metrics width", String.valueOf(met.widthPixels));
        Log.v("metrics height", String.valueOf(met.heightPixels));
        Log.v("", "select density:" + met.toString());

        ui.getButtomLayout().setVisibility(View.INVISIBLE);
        ui.getRoutingButtomLayout().setVisibility(View.VISIBLE);
        // The drawer is locked closed for the whole session, and back() unlocks it again.
        ui.getSlidingMenu().setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        vfIns.setVisibility(View.VISIBLE);

        ui.getRouteButtom().setVisibility(View.VISIBLE);

    }

    /**
     * Works in two levels: with a stored result it only leaves the result view and returns to
     * readyToDirection; otherwise it stops a pending request, removes the listeners start()
     * installed, restores the layout and ends the session.
     */
    public void back() {
        ui.getButtomLayout().setVisibility(View.VISIBLE);
        ui.getRoutingButtomLayout().setVisibility(View.INVISIBLE);
        ui.getSlidingMenu().setDrawerLockMode(
                DrawerLayout.LOCK_MODE_UNLOCKED);
        if (showDesc) {

            ui.restoreMainView();
            showDesc = false;
        }
        if (resultRouting != null) {
            setRoutingStep(RoutingStep.readyToDirection);
            backShowResult();
        } else {
            // The worker still finds itself as requestThread after this, but once the step below
            // is set to firstPoint it sees the step is not Loading and discards its result.
            synchronized (this) {
                if (sentRequest) {
                    Log.d("xx", "intrupt");
                    requestThread.interrupt();
                    sentRequest = false;
                }
            }
            Log.d("mmm", "edame");
            view.removeOnTapListener(ontTap);

            PhysicalKeyHaldler.getInstance().removeOnPhysicalKeyPressed(onPhysicalkeyPress);
            vfIns.setDisplayedChild(0);
            setRoutingStep(RoutingStep.firstPoint);
            ui.getResultToolbarHolder().setVisibility(View.INVISIBLE);

            ui.getRouteButtom().setVisibility(View.INVISIBLE);
            vfIns.setVisibility(View.INVISIBLE);
            ui.getResultToolbar().setVisibility(View.INVISIBLE);
            // Undoes the vf.showNext() done in initView.
            vf.showPrevious();
            view.clearRouting(true);
            startRouting = false;
            ui.back();
        }
    }

    /**
     * Drops the stored result and the drawn route, passing false to clearRouting where the full
     * exit in back() passes true. Callers set the step first because the check below reads it.
     */
    private void backShowResult() {
        resultRouting = null;
        view.clearRouting(false);
        ui.getRouteDescription().setVisibility(View.INVISIBLE);
        ui.getResultToolbar().setVisibility(View.INVISIBLE);
        vfIns.setVisibility(View.VISIBLE);

        Log.d(TAG, "step:" + getRoutingStep() + ":" + getRoutingStep().ordinal() + ": " + getRoutingStep().inPointInputStep());
        // For example, after setRoutingStep(readyToDirection) the step is past point input, so the
        // flipper shows child 2, the same child that showStepUI picks for that step.
        if (!getRoutingStep().inPointInputStep())
            vfIns.setDisplayedChild(2);

    }

    AlertDialog describtion_Dialog;
    private DisplayMetrics met = null;

    /**
     * Builds one row per non-empty instruction of the current result inside the description
     * layout, then shows the layout in a new AlertDialog. A click on any row redraws the current
     * route on the map.
     */
    public void showDescription() {
        if (resultRouting == null) {
            Toast.makeText(context, "مسیریابی با خطامواجه شد.", Toast.LENGTH_SHORT).show();
        } else {
            View v = ui.getRouteDescriptionLayout();
            LinearLayout lv =
                    (LinearLayout) v.findViewById(ui.getLineRouteDescriptionId());
            Log.d(TAG, "!!!!:" + met.toString());
            boolean car = false;
            Typeface face = FontFamily.DEFAULT.toTypeface();
            int k = 0;
            try {
                ArrayList<IRouteInstruction> res = resultRouting.getResponseDescription();
                Log.d(TAG, res.toString());
                for (IRouteInstruction ins : res) {
                    // Instructions with empty text are skipped and do not advance the badge
                    // counter k.
                    if (ins.toString().compareTo("") != 0) {
                        View tmp = ui.getRouteInstructionLayout();
                        TextView txt = (TextView) tmp.findViewById(ui.getTextInstructionId());
                        txt.setTypeface(face);
                        txt.setText(Html.fromHtml(ins.toString()));

                        int img = ins.getImage();
                        Log.d(TAG, "image: " + String.valueOf(img));
                        // An image of -1 gets a numbered SVG badge instead of a resource. For
                        // example, instructions with images -1, a resource id and -1 get badges 1
                        // and 2, because k counts only the -1 rows. Any such row disables the
                        // route title view below.
                        if (img == -1) {
                            car = true;
                            View view1 = tmp.findViewById(ui.getImageInstructionId());
                            k++;
                            view1.setBackgroundDrawable(SVGNumber.svgOf(k).toDrawable());

                        } else
                            tmp.findViewById(ui.getImageInstructionId())
                                    .setBackgroundResource(img);
                        lv.addView(tmp);

                        tmp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    showRouting();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    }

                }
            } catch (JSONException e) {
                // A JSONException stops adding rows, but the dialog still opens with the rows
                // added so far.
                e.printStackTrace();
            }
            if (car)
                v.findViewById(ui.getRouteTitleId()).setEnabled(false);
            else
                v.findViewById(ui.getRouteTitleId()).setEnabled(true);
            // A new dialog is created on each call, replacing the one from the constructor or an
            // earlier call.
            describtion_Dialog = new AlertDialog.Builder(context).create();
            describtion_Dialog.setView(v);
            describtion_Dialog.show();
            v.invalidate();
            showDesc = true;
        }
    }

    /**
     * Consumes taps only while endpoints are being chosen; taps in other steps return false and go
     * on to the map.
     */
    private OnMapViewTapListener ontTap = new OnMapViewTapListener() {

        @Override
        public boolean onTap(GeoPoint pt, RISMapView view1) {

            IRouteView rt = (IRouteView) view1;
            if (getRoutingStep().inPointInputStep()) {
                // The first tap sets point A. Every later tap in point input sets point B.
                if (getRoutingStep() == RoutingStep.firstPoint)
                    rt.showPointA(pt);
                else
                    rt.showPointB(pt);

                // The route view decides the next step, so this class copies it and shows the
                // flipper child whose index is that step's ordinal.
                setRoutingStep(rt.getRoutingStep());
                vfIns.setDisplayedChild(getRoutingStep().ordinal());
                return true;
            }
            return false;
        }
    };
    private Configuration config;
    private View.OnClickListener clickNextPreRoute = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Views are told apart by id; any view other than the next button counts as previous.
            if (v.getId() == ui.getNextRoute().getId()) {
                nextRout();
            } else
                prevRoute();
        }
    };

    private OnPhysicalKeyPressed onPhysicalkeyPress = new OnPhysicalKeyPressed() {

        @Override
        public boolean onPresserd(int keyCode) {
            boolean ret = true;
            Log.d(TAG, "presssssssssssssssssssssssssssss:"
                    + String.valueOf(keyCode));
            // The menu key opens the instruction dialog; any other key returns false so that it is
            // handled elsewhere.
            switch (keyCode) {
                // Back during Loading cancels the request first. From showResult it returns to
                // readyToDirection and stays in routing mode; otherwise back() is called.
                case KeyEvent.KEYCODE_BACK:
                    Log.d(TAG, "back press" + getRoutingStep().toString());
                    // cancel() leaves the step at readyToDirection, not showResult, so a back
                    // press during Loading falls through to back() and, with no result stored,
                    // ends routing mode.
                    if (getRoutingStep() == RoutingStep.Loading)
                        cancel(true);
                    if (getRoutingStep() == RoutingStep.showResult) {
                        setRoutingStep(RoutingStep.readyToDirection);
                        backShowResult();
                    } else {
                        Log.d(TAG, "backed");
                        back();
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    showDescription();
                    break;

                default:
                    ret = false;
                    break;
            }

            return ret;
        }
    };

    private View.OnClickListener clickListenerType = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Log.d(TAG, "click type:");

            // Bus is chosen only when bus routing is enabled and the bus view was clicked; any
            // other click selects car if car routing is enabled, and otherwise nothing changes.
            if (config.hasBusRouting()
                    && v.getId() == ui.getRadioBus().getId())
                setRoutingType(RoutingType.BUS);
            else {
                if (config.hasCarRouting())
                    setRoutingType(RoutingType.CAR);
            }

        }
    };
    ;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The ids are read again on every click and compared with the clicked view's id to
            // pick a branch.
            int btnroute_description = ui.getRouteDescription().getId();
            int getRoutNotification = ui.getRouteNotfication().getId();
            int routing_bottom_layout = ui.getRoutingButtomLayout().getId();
            int btnBackRouting = ui.getBackRouting().getId();
            int btnBackRoutingSuggestions = ui.getBackRoutingSuggestion().getId();
            Log.d(TAG, "clicccccccccccccccccc");
            int btnSwitchRouting = ui.getSwitchRouting().getId();
            int id = v.getId();
            if (id == btnroute_description) {

                showDescription();
            }

            // send request to server
            else if (id == getRoutNotification) {

                // Raising the flag and creating the thread under the monitor means back() and the
                // worker always see the two together.
                synchronized (Routing.this) {
                    sentRequest = true;
                    requestThread = new Thread(routeThread);
                }
                // start thread
                setRoutingStep(RoutingStep.Loading);
                requestThread.start();
                // One shared timer is restarted for each request. The worker cancels it when it
                // returns; otherwise onFinish cancels the request after 60 s.
                routingWait.start();

                // The dialog can be cancelled; doing so sets readyToDirection, so the worker
                // discards its result when it returns.
                progress = ProgressDialog
                        .show(context,
                                "در حال دریافت مسیر",
                                "لطفا تا دریافت پاسخ صبر کنید",
                                true, true, new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface arg0) {
                                        synchronized (Routing.this) {
                                            Log.d(TAG, "on cancel");
                                            progress.dismiss();
                                            setRoutingStep(RoutingStep.readyToDirection);

                                        }
                                    }
                                });
                vfIns.showNext();

            } else if (id == btnBackRouting) {

                back();
            } else if (id == btnSwitchRouting) {
                // The two endpoints are swapped only in readyToDirection, when both are set and no
                // request is running.
                if (getRoutingStep() == RoutingStep.readyToDirection)
                    view.revese();
            } else if (id == btnBackRoutingSuggestions) {

                setRoutingStep(RoutingStep.readyToDirection);
                backShowResult();

            } else if (id == routing_bottom_layout) {

                Toast.makeText(context,
                        "سرویس مسیریابی مینی\u200cباس،در این نسخه قابل استفاده نیست",
                        Toast.LENGTH_LONG).show();

            }

        }
    };
    /**
     * Calls view.route off the UI thread. A result counts as a success only when it is non-null
     * and has at least one response; a non-null result with zero responses is reported as a
     * failure.
     */
    private Runnable routeThread = new Runnable() {
        @Override
        public void run() {
            boolean success = false;
            IRoutingResult result = view.route(routingType);
            // A thread that is no longer the newest request exits silently; otherwise sentRequest
            // is cleared so back() stops interrupting a thread that has finished routing.
            synchronized (Routing.this) {
                if (requestThread != Thread.currentThread())
                    return;
                sentRequest = false;
            }
            if (result != null)
                if (result.getResponseCount() > 0) {
                    Log.v("result", "result routing !=null" + result);
                    success = true;
                }
            // Checked again because a newer request may have started since the first check.
            synchronized (Routing.this) {
                if (requestThread != Thread.currentThread())
                    return;
                routingWait.cancel();
                // A cancel, a timeout or back() moved the step away from Loading, so the result is
                // discarded and nothing is posted.
                if (getRoutingStep() != RoutingStep.Loading) {
                    resultRouting = null;
                    return;
                }
                resultRouting = result;
            }
            Log.v("result", "result ese");
            // success() and cancel() touch views and the dialog, so the outcome is handed to the
            // UI thread.
            ui.runOnUiThread(new UIThread(success));

        }
    };

    /**
     * The total is 60000 ms with 1000 ms ticks; onTick does nothing, so only the end of the full
     * minute has an effect.
     */
    private CountDownTimer routingWait = new CountDownTimer(60000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            ui.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread because cancel() dismisses the dialog and changes
                    // views; it does nothing if the request has already finished.
                    Routing.this.cancel(true);
                }
            });
        }
    };

    /**
     * Carries the worker's success flag to the UI thread and turns it into success() or
     * cancel(true).
     */
    private class UIThread implements Runnable {
        private boolean success;

        public UIThread(boolean success) {
            this.success = success;
        }

        @Override
        public void run() {
            if (success)
                success();
            else
                cancel(true);
        }
    }

    public RoutingType getRoutingType() {
        return routingType;
    }

    /*
     * change routing type and reset the current route
     */
    public void setRoutingType(RoutingType routingType) {
        // Picking the same type again changes nothing. A new type drops any shown result and, past
        // point input, returns to readyToDirection so the route can be requested again;
        // backShowResult runs before the new type is stored.
        if (routingType != this.routingType)// if changed
        {
            if (!getRoutingStep().inPointInputStep())
                setRoutingStep(RoutingStep.readyToDirection);
            backShowResult();
            this.routingType = routingType;
        }
    }


    public RoutingStep getRoutingStep() {

        return _routingStep;

    }

    /*
     * set new step, and update UI according to step value
     */
    public void setRoutingStep(RoutingStep routingStep) {
        // Every step change passes through here, so the visibility of the controls depends on the
        // step alone.
        this._routingStep = routingStep;
        showStepUI();
    }

    private void showStepUI() {
        RoutingStep step = this.getRoutingStep();
        Log.d(TAG, "update ui:" + step.toString());
        // firstPoint and secondPoint share one layout. readyToDirection also selects flipper child
        // 2, Loading hides the instruction flipper, and showResult leaves it to success() to hide
        // that flipper.
        switch (step) {
            case firstPoint:
            case secondPoint:
                ui.getResultToolbarHolder().setVisibility(View.INVISIBLE);

                ui.getSwitchRouting().setVisibility(View.INVISIBLE);
                ui.getRouteDescription().setVisibility(View.INVISIBLE);
                ui.getBackRouting().setVisibility(View.VISIBLE);
                ui.getBackRoutingSuggestion().setVisibility(View.INVISIBLE);
                break;
            case readyToDirection:
                vfIns.setVisibility(View.VISIBLE);
                ui.getResultToolbarHolder().setVisibility(View.INVISIBLE);
                ui.getSwitchRouting().setVisibility(View.VISIBLE);
                ui.getRouteDescription().setVisibility(View.INVISIBLE);
                ui.getBackRouting().setVisibility(View.VISIBLE);
                ui.getBackRoutingSuggestion().setVisibility(View.INVISIBLE);
                vfIns.setDisplayedChild(2);

                break;
            case Loading:
                vfIns.setVisibility(View.INVISIBLE);
                ui.getResultToolbarHolder().setVisibility(View.INVISIBLE);

                ui.getSwitchRouting().setVisibility(View.INVISIBLE);
                ui.getRouteDescription().setVisibility(View.INVISIBLE);
                ui.getBackRouting().setVisibility(View.VISIBLE);
                ui.getBackRoutingSuggestion().setVisibility(View.INVISIBLE);
                break;
            case showResult:
                ui.getSwitchRouting().setVisibility(View.INVISIBLE);
                ui.getResultToolbarHolder().setVisibility(View.VISIBLE);
                ui.getRouteDescription().setVisibility(View.VISIBLE);
                ui.getBackRouting().setVisibility(View.INVISIBLE);
                ui.getBackRoutingSuggestion().setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Rebuilds the result flipper with one page per alternative, titled with getRouteTitle and a
     * 1-based number; for example, three responses give pages ending in 1, 2 and 3.
     */
    private void buildResultToolbar() {
        if (resultRouting != null) {
            ui.getResultToolbarHolder();

            vfRes.removeAllViews();
            int count = resultRouting.getResponseCount();
            for (int i = 0; i < count; i++) {
                View tmp = ui.getSuggestToolbarLayout();
                TextView txt = (TextView) tmp.findViewById(ui.getTextResultTitleId());
                txt.setText((ui.getRouteTitle()) + " " + String.valueOf(i + 1));
                vfRes.addView(tmp);
            }
            vfRes.invalidate();
            vfRes.setVisibility(View.VISIBLE);
        }
        // Runs even without a result, in which case both arrow buttons end up disabled.
        updateNextPreButton();

    }

    private void nextRout() {
        // The result's own index moves first, so showRouting draws the newly selected alternative
        // and the flipper page moves with it.
        resultRouting.next();

        try {
            showRouting();
            vfRes.showNext();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateNextPreButton();
    }

    private void prevRoute() {
        Log.d(TAG, "prev");

        // Mirrors nextRout, stepping the index and the flipper back by one.
        resultRouting.prev();
        try {
            showRouting();
            vfRes.showPrevious();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateNextPreButton();

    }

    private void showRouting() throws JSONException {
        // Clears the drawn route first so that only the selected alternative appears on the way
        // and point overlays.
        view.clearRouting(false);

        resultRouting.drawResponse(view.getWayOverlay(), view.getPointOverlay());

    }

    private void updateNextPreButton() {
        View next = ui.getNextRoute();
        View prev = ui.getPreviousRoute();
        // Both buttons start disabled and are turned on by index. For example, index 0 of 3
        // enables only next, index 2 of 3 enables only prev, and a count of 1 leaves both
        // disabled.
        next.setEnabled(false);
        prev.setEnabled(false);
        if (resultRouting != null) {
            int index = resultRouting.getIndex();
            Log.d(TAG, "index: " + String.valueOf(index));
            Log.d(TAG, "count: " + String.valueOf(resultRouting.getResponseCount()));
            if (index > 0)
                prev.setEnabled(true);
            if (index < resultRouting.getResponseCount() - 1)
                next.setEnabled(true);

        }

    }

    /*
     *  set first marker in route
     *
     */
    public void setStart(GeoPoint p) {
        // Follows the same path as a map tap, but only once start() has run.
        if (startRouting) {
            view.showPointA(p);
            setRoutingStep(view.getRoutingStep());
            vfIns.setDisplayedChild(this.getRoutingStep().ordinal());
        }

    }

    public void setEnd(GeoPoint pt) {
        // Mirrors setStart for the second point.
        if (startRouting) {
            view.showPointB(pt);
            setRoutingStep(view.getRoutingStep());
            vfIns.setDisplayedChild(this.getRoutingStep().ordinal());
        }
    }

    /*
     *  check if user started routing
     *  return true: routing started
     *  return false: routing not started
     */
    public boolean isStarted() {
        return startRouting;
    }

    /**
     * Synchronized, and acts only in Loading, so a second call from the timer, the dialog or the
     * worker after the first has no effect.
     */
    private synchronized void cancel(boolean showmes) {
        Log.d(TAG, "cancel");
        if (getRoutingStep() == RoutingStep.Loading) {
            progress.dismiss();
            Log.d("er", "ehereeeeeee");
            setRoutingStep(RoutingStep.readyToDirection);
            if (showmes)
                Toast.makeText(context, ROUTING_NORESPONSE,
                        Toast.LENGTH_SHORT).show();
            view.clearRouting(false);
        }

    }

    private synchronized void success() {

        // Acts only while Loading, so a result that arrives after a cancel or timeout leaves the
        // screen unchanged.
        if (getRoutingStep() == RoutingStep.Loading) {
            Log.v("mm", "routing step is loaadddding");
            try {
                progress.dismiss();
                // The step becomes showResult before drawing, so showStepUI shows the result
                // controls before the route and the toolbar are filled.
                setRoutingStep(RoutingStep.showResult);
                showRouting();
                if (vfIns != null && ui.getToolbarHolder() != null) {
                    vfIns.setVisibility(View.INVISIBLE);
                    ui.getToolbarHolder().setVisibility(View.VISIBLE);
                }
                buildResultToolbar();
                vfRes.setVisibility(View.VISIBLE);
                ui.getRouteButtom().setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            }
        }
    }
}
