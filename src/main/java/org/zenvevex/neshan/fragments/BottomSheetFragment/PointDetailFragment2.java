/*
 * Shows the detail bottom sheet for one map point and lets the user validate, edit, delete,
 * report, photograph, rate and comment on it. openMetroPrice builds the sheet top to bottom:
 * header and icon, an optional validation prompt, creator and editor rows, and action items. For
 * points whose type is not 20000 it also builds the image loader, image viewer, rate view and
 * comments container, then calls loadDetails. Its asynchronous callback fills those views and
 * stores the response in details, which the bottom-reached listener needs before it pages more
 * comments through loadComments. Photos picked under request code 6000 come back through
 * onActivityResult as thumbnails, and sendImages uploads their paths.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import c.b_2;
import c.d;
import c.l;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.GalleryActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.adapter.list.StringListAdapter;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.PoiBottomSheetFragment;
import org.zenvevex.neshan.handler.ActivityHandler;
import org.zenvevex.neshan.handler.DeviceUtils;
import org.zenvevex.neshan.handler.LoginHandler;
import org.zenvevex.neshan.map.IconLoader;
import org.zenvevex.neshan.model.BottomSheetLayout.ActionItem;
import org.zenvevex.neshan.model.BottomSheetLayout.ColoredNotice;
import org.zenvevex.neshan.model.BottomSheetLayout.InfoRow;
import org.zenvevex.neshan.model.BottomSheetLayout.ValidationAction;
import org.zenvevex.neshan.tools.LoginDialog;
import org.zenvevex.neshan.tools.api.DatabaseHelper;
import org.zenvevex.neshan.tools.image.ImageLoader;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.AvatarLoader;
import org.zenvevex.neshan.utils.BitmapHelper;
import org.zenvevex.neshan.utils.DimensionUtils;
import org.zenvevex.neshan.utils.FontHelper;
import org.zenvevex.neshan.widget.InteractiveScrollView;
import org.zenvevex.neshan.zurich.data.PoiStore;
import org.zenvevex.neshan.zurich.request.CommentPage;
import org.zenvevex.neshan.zurich.request.PlayerComment;
import org.zenvevex.neshan.zurich.request.PointDetailsResponse;
import org.zenvevex.neshan.zurich.user.UserProfile;

/**
 * Relies on the inherited poiInfo, showIcon and extras fields and on the parent's view helpers
 * (addCustomView, addItem, increasePeekHeight and the like). None of them is declared here.
 */
public class PointDetailFragment2 extends PoiBottomSheetFragment {

    /**
     * Second separator, created just before the rate view and kept hidden until loadDetails finds
     * at least one image.
     */
    private View separatorView;
    /**
     * Image preview block, hidden until the details response has a non-empty images list.
     */
    private View imageViewerLayout;
    private ImageView imageViewerImage;
    /**
     * Its tag holds the images list from the details response, and the viewer's click handler
     * reads that tag to open the gallery.
     */
    private TextView imageCountText;
    /**
     * Holds the add-image button plus one thumbnail per picked photo. Each thumbnail's tag is its
     * file path, which is how sendImages tells thumbnails from the button.
     */
    private LinearLayout imageContainer;
    /**
     * Stays null for type 20000 points, because openMetroPrice only builds it in the non-20000
     * branch. The camera action checks for null before toggling it.
     */
    private View imageLoaderView;
    /**
     * The tag is null until the first comments page arrives. After that it holds the latest
     * CommentPage, which decides which branch onBottomReached takes.
     */
    private LinearLayout commentsContainer;
    private View rateLayout;
    private TextView commentTitleText;
    private TextView commentPointText;
    /**
     * Null until loadDetails succeeds. Until then scrolling to the bottom loads nothing.
     */
    private PointDetailsResponse details;

    /**
     * Tracks whether the image loader is expanded, so the camera action knows whether to expand or
     * collapse it.
     */
    private boolean imageLoaderOpen = false;
    /**
     * The player's previous rating and comment from the details response. showRateDialog pre-fills
     * its inputs from these, so before loadDetails returns they are 0 and an empty string.
     */
    private int playerRate = 0;
    private String playerText = "";
    /**
     * Set before each comments request and cleared on failure or shortly after a response. This
     * keeps repeated bottom-reached events from sending overlapping requests.
     */
    private boolean commentsLoading = false;

    /**
     * Adds comment paging on top of the parent's listeners. Each time the scroll view reaches its
     * bottom, either the first comments page or the next one is requested.
     */
    @Override
    protected void setClickListeners() {
        super.setClickListeners();
        getScrollView().setOnBottomReachedListener(new InteractiveScrollView.OnBottomReachedListener() {
            @Override
            public void onBottomReached() {
                // First branch: no page has been loaded yet, but details are in. The comments
                // already shown came from the details response, so page 1 is asked for and the
                // shown ones are skipped.
                if (commentsContainer.getTag() == null && details != null && !commentsLoading) {
                    // Counts rows already in the container. The player's own comment row does not
                    // come from the paged list, so it is taken off. Example: two listed comments
                    // plus the player's own gives 3 children, childs = 2, and page 1 skips its
                    // first 2 entries.
                    int childs = commentsContainer.getChildCount();
                    if (details.playerCommentAndRate != null && details.playerCommentAndRate.text != null
                            && details.playerCommentAndRate.text.trim().length() > 0)
                        childs--;
                    loadComments(1, 10, childs);
                } else if (commentsContainer.getTag() != null && commentsContainer.getTag() instanceof CommentPage && !commentsLoading) {
                    CommentPage commentPage = (CommentPage) commentsContainer.getTag();
                    if (!commentPage.last)
                        loadComments(commentPage.currentPage + 1, 10, 0);
                }
            }
        });
    }

    /**
     * Fills the sheet for the current point. It returns false without adding anything when the
     * parent's openMetroPrice fails, and true otherwise. The views are added in call order, so
     * moving calls around reorders the sheet.
     */
    @Override
    protected boolean openMetroPrice() {
        if (!super.openMetroPrice())
            return false;

        // When showIcon is set, the point's state is refreshed from the main fragment's map state
        // before its name and icon are read.
        if (showIcon)
            poiInfo.point.updateState(getActivity(), ((MainActivity2) getActivity()).getMainFragment().getMapState());

        setIcon(poiInfo.point.getName(), R.color.theme_color, R.color.white);
        setTitle(poiInfo.point.getSubtitle(), R.color.deep_gray, R.color.white);
        // Type 20000 points take their icon and overlay from poiInfo itself. Other points use the
        // point's own icon, drawn at 0.5 opacity while the point is pending and at full opacity
        // otherwise.
        if (poiInfo.point.getType() == 20000)
            setSecondText(IconLoader.getIcon(getContext(), poiInfo.iconName), poiInfo.iconOverlay, 1f);
        else
            setSecondText(IconLoader.getIcon(getActivity(), poiInfo.point.getIconName()), null, poiInfo.point.isPending() ? 0.5f : 1f);

        // Both flags depend on the context. Together with the pending state and the type, they
        // decide between the validation prompt, the validation notice, or neither.
        boolean canValidate = poiInfo.point.canValidate(getContext());
        boolean isValidated = poiInfo.point.isValidated(getContext());

        // The prompt appears only for a pending, non-20000 point that this user may validate and
        // has not validated yet.
        if (poiInfo.point.isPending() && canValidate && !isValidated && poiInfo.point.getType() != 20000) {
            setThirdText(getString(R.string.point_need_validate), R.color.warning, R.color.shine_yellow);
            // Three answers. The first sends validate(id, false), the third sends validate(id,
            // true), and the middle one sends nothing and only flips the panel away.
            showValidationQuestion("صحت مکان مورد تایید است؟", "صحت این مکان نیازمند ارزیابی است",
                    new ValidationAction("رد مکان", R.color.validatation_red, new Runnable() {
                        @Override
                        public void run() {
                            // A logged-out user first sees a LoginDialog. The same validate call
                            // and flip run as its callback, so the vote is only sent after a
                            // successful login.
                            if (LoginHandler.isLoggedIn(getContext())) {
                                PoiStore.getInstance(getContext()).validate(poiInfo.point.getId(), false);
                                flipActionContent();
                            } else {
                                new LoginDialog(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        PoiStore.getInstance(getContext()).validate(poiInfo.point.getId(), false);
                                        flipActionContent();
                                    }
                                }).show();
                            }
                        }
                    }),
                    new ValidationAction("نمی دانم", R.color.deep_gray, new Runnable() {
                        @Override
                        public void run() {
                            flipActionContent();
                            // After a 600 ms delay, the view stored under "reviewHandler" in
                            // extras, if one is present, is animated with
                            // DimensionUtils.animateHeight using a 32 dp pixel value.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (extras.get("reviewHandler") != null)
                                        DimensionUtils.animateHeight((View) extras.get("reviewHandler"), 75, DimensionUtils.dpToPx(getActivity(), 32));
                                }
                            }, 600);
                        }
                    }),
                    new ValidationAction("تایید", R.color.validatation_green, new Runnable() {
                        @Override
                        public void run() {
                            if (LoginHandler.isLoggedIn(getContext())) {
                                PoiStore.getInstance(getContext()).validate(poiInfo.point.getId(), true);
                                flipActionContent();
                            } else {
                                new LoginDialog(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        PoiStore.getInstance(getContext()).validate(poiInfo.point.getId(), true);
                                        flipActionContent();
                                    }
                                }).show();
                            }
                        }
                    }));

        }

        // Shown when this user can validate the point and isValidated is true. Tapping the notice
        // opens the validation screen for this point id and passes the same id to
        // setPeekActiveIndex.
        if (isValidated && canValidate && poiInfo.point.getType() != 20000) {
            addEndOfList(new ColoredNotice("صحت این مکان نیازمند ارزیابی است",
                    0, 0, 0,
                    R.color.warning, R.color.white, 17, new Runnable() {
                @Override
                public void run() {
                    ActivityHandler.openValidation((AppCompatActivity) getActivity(), poiInfo.point.getId());
                    setPeekActiveIndex(poiInfo.point.getId());
                }
            }), true);
        }

        getReviewSeprator(true);

        // Creator and editor rows apply only to points whose type is not 20000. A zero id means
        // there is no such person, so that row is skipped.
        if (poiInfo.point.getType() != 20000) {

            if (poiInfo.point.getCreatorId() != 0)
                addInfoRow(new InfoRow("ثبت شده توسط:", poiInfo.point.getCreatorName(),
                        R.drawable.ic_add_location_white_18dp, new Runnable() {
                    @Override
                    public void run() {
                        LoginHandler.showProfile(getActivity(), poiInfo.point.getCreatorId());
                    }
                }));

            if (poiInfo.point.getEditorId() != 0)
                addInfoRow(new InfoRow("ویرایش شده توسط:", poiInfo.point.getEditorName(),
                        R.drawable.ic_edit_location_white_18dp, new Runnable() {
                    @Override
                    public void run() {
                        LoginHandler.showProfile(getActivity(), poiInfo.point.getEditorId());
                    }
                }));

            // The closing separator is added only if at least one of the two rows above was added.
            if (poiInfo.point.getCreatorId() != 0 || poiInfo.point.getEditorId() != 0)
                getReviewSeprator(true);

        }

        // Adds 8 to the peek height. addInfoRow adds its own 32 for each row, and reloadPeekSize
        // at the end applies the total.
        increasePeekHeight(8);

        // Offered when canEdit allows it, or always for type 20000 points.
        if (poiInfo.point.canEdit(getContext()) || poiInfo.point.getType() == 20000) {
            addItem(new ActionItem("ویرایش یا تکمیل اطلاعات", R.drawable.ic_mode_edit_white_18dp, new Runnable() {
                @Override
                public void run() {
                    final MapView mapView = getMapView();
                    final UserProfile userProfile = UserProfile.getInstance(getContext());
                    // Picks the editor mode. Mode 8 is used for type 20000 points or points this
                    // player created. Otherwise mode 2 is used for level 2 and mode 3 for level 3
                    // or higher. A user at level 1, for example, gets no editor at all.
                    if (poiInfo.point.getType() == 20000 ||
                            poiInfo.point.getCreatorId() == userProfile.getPlayerId()) {

                        ActivityHandler.openPointEditor(getContext(), 8,
                                poiInfo.point.getLocation().getX(), poiInfo.point.getLocation().getY(),
                                poiInfo.point.getId(), -1,
                                mapView.getZoom(), mapView.getMapRotation(),
                                mapView.getFocusPos().getX(), mapView.getFocusPos().getY());

                    } else {
                        if (userProfile.getLevel() == 2)
                            ActivityHandler.openPointEditor(getContext(), 2,
                                    poiInfo.point.getLocation().getX(), poiInfo.point.getLocation().getY(),
                                    poiInfo.point.getId(), -1,
                                    mapView.getZoom(), mapView.getMapRotation(),
                                    mapView.getFocusPos().getX(), mapView.getFocusPos().getY());

                        else if (userProfile.getLevel() >= 3)
                            ActivityHandler.openPointEditor(getContext(), 3,
                                    poiInfo.point.getLocation().getX(), poiInfo.point.getLocation().getY(),
                                    poiInfo.point.getId(), -1,
                                    mapView.getZoom(), mapView.getMapRotation(),
                                    mapView.getFocusPos().getX(), mapView.getFocusPos().getY());


                    }
                }
            }), false);
        }

        // Both type 20000 and type 2000 points get the same delete action through
        // showDeleteDialog. Only the icon size differs.
        if (poiInfo.point.getType() == 20000)
            addItem(new ActionItem("حذف مکان شخصی", R.drawable.ic_delete_white_18dp, new Runnable() {
                @Override
                public void run() {
                    showDeleteDialog();
                }
            }), false);

        if (poiInfo.point.getType() == 2000) {
            addItem(new ActionItem("حذف مکان شخصی", R.drawable.ic_delete_white_24dp, new Runnable() {
                @Override
                public void run() {
                    showDeleteDialog();
                }
            }), false);
        }

        // Reporting needs a named, non-pending point whose type is not 20000. The report title
        // passed along is the name and subtitle joined by " - ".
        if (poiInfo.point.getName() != null && !poiInfo.point.isPending() && poiInfo.point.getType() != 20000) {
            addItem(new ActionItem("گزارش اشکال برای این مکان", R.drawable.ic_report_white_18dp, new Runnable() {
                @Override
                public void run() {
                    ActivityHandler.openReport(getActivity(), poiInfo.point.getId(),
                            poiInfo.point.getName() + " - " + poiInfo.point.getSubtitle());
                }
            }), false);
        }

        // Everything built in this block exists only for points whose type is not 20000. This is
        // why imageLoaderView, imageContainer and the other view fields can stay null.
        if (poiInfo.point.getType() != 20000) {

            addItem(new ActionItem("ارسال تصویر برای این مکان", R.drawable.ic_camera_alt_white_18dp, new Runnable() {
                @Override
                public void run() {

                    // Toggles the image loader with a 200 ms expand or collapse, then flips
                    // imageLoaderOpen so the next tap does the opposite.
                    if (poiInfo.point.getType() != 20000 && imageLoaderView != null) {
                        if (!imageLoaderOpen)
                            DimensionUtils.expand(imageLoaderView, 200);
                        else
                            DimensionUtils.collapse(imageLoaderView, 200);

                        imageLoaderOpen = !imageLoaderOpen;

                    }
                }
            }), false);


            // Creation order sets the layout order: image loader, separator, image viewer, a
            // hidden separator, rate view, comments container. Each one is stored in a field for
            // the details callback to use.
            imageLoaderView = createImageLoaderView();

            getReviewSeprator(false);
            imageViewerLayout = createImageViewer();

            separatorView = getReviewSeprator(false);
            separatorView.setVisibility(View.GONE);

            rateLayout = createRateView();

            commentsContainer = (LinearLayout) createCommentsContainer();

            // Must come last, because its callback writes to every view field assigned above.
            loadDetails();

        }

        // Applies the peek height built up by the increasePeekHeight calls above.
        reloadPeekSize();


        return true;

    }

    /**
     * Vertical list with 32 dp horizontal padding. It stays hidden until the first comment row is
     * added to it.
     */
    private View createCommentsContainer() {
        LinearLayout commentsContainer = new LinearLayout(getContext());
        commentsContainer.setPadding(DimensionUtils.dpToPx(getContext(), 32), 0, DimensionUtils.dpToPx(getContext(), 32), 0);
        commentsContainer.setOrientation(LinearLayout.VERTICAL);
        commentsContainer.setVisibility(View.GONE);

        addCustomViewWithParams(commentsContainer,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return commentsContainer;
    }

    /**
     * Inflates the rate row, sets the app font on its two labels, and makes the point label open
     * the rate dialog. The label's end-side compound drawable, index 2 of getCompoundDrawables, is
     * tinted dark gray.
     */
    private View createRateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_set_rate, null);

        commentTitleText = (TextView) view.findViewById(R.id.tvCommentTitle);
        commentPointText = (TextView) view.findViewById(R.id.tvCommentPoint);

        commentTitleText.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        commentPointText.setTypeface(FontHelper.getInstance(getContext()).getTypeface());

        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same drawable resource.
        commentPointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray),
                PorterDuff.Mode.SRC_ATOP);

        commentPointText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showRateDialog();

            }
        });

        addCustomView(view);

        return view;
    }

    /**
     * Modal rating dialog, pre-filled from playerRate and playerText. It submits only with a
     * rating above zero and, when needed, after logging in.
     */
    private void showRateDialog() {
        final Dialog dialog = new Dialog(getActivity());
        Window dialogWindow = dialog.getWindow();
        // requestFeature has to be called before setContentView, otherwise Android throws. This is
        // why it comes first here.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the dialog layout's own background shape show
        // without the default frame.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_rate);

        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.rtbRate);
        final EditText commentInput = (EditText) dialog.findViewById(R.id.etComment);
        final TextView acceptButton = (TextView) dialog.findViewById(R.id.tvAccept);
        final TextView playerNameText = (TextView) dialog.findViewById(R.id.tvPlayerName);
        final ImageView playerImageView = (ImageView) dialog.findViewById(R.id.ivAvatar);

        commentInput.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        acceptButton.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        playerNameText.setTypeface(FontHelper.getInstance(getContext()).getTypeface());

        // Puts back the player's earlier vote and comment, and places the cursor at the end of
        // that text.
        ratingBar.setRating(playerRate);
        commentInput.setText(playerText);
        commentInput.setSelection(commentInput.getText().length());

        // The player's name and avatar are filled in only for a logged-in user. Otherwise the
        // layout's defaults stay.
        if (LoginHandler.isLoggedIn(getContext())) {
            playerNameText.setText(UserProfile.getInstance(getContext()).getPlayerName());

            AvatarLoader.loadAvatar(getActivity(), playerImageView, -1, R.drawable.ic_avatar);
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A rating of zero only shows a toast. The float rating is cut to an int, so 3.5
                // stars would be sent as 3.
                if (ratingBar.getRating() > 0) {

                    if (LoginHandler.isLoggedIn(getContext())) {
                        submitRating((int) ratingBar.getRating(), commentInput.getText().toString());
                        dialog.cancel();
                    } else {
                        // Submitting and closing the dialog run as the login callback, so nothing
                        // is sent unless the login succeeds.
                        new LoginDialog(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                submitRating((int) ratingBar.getRating(), commentInput.getText().toString());
                                dialog.cancel();
                            }
                        }).show();
                    }
                } else
                    Toast.makeText(getActivity(), "امتیاز مورد نظر خود را مشخص کنید", Toast.LENGTH_SHORT).show();

            }
        });

        dialog.show();
    }

    /**
     * Sends the rating with a comment. Text made only of whitespace, such as "   ", is sent as "".
     * Any other text, including "", is sent exactly as typed, without trimming.
     */
    private void submitRating(int rate, String text) {
        if (text.length() > 0 && text.trim().length() == 0)
            PoiStore.getInstance(getContext()).rate(poiInfo.point.getId(), "", rate);
        else
            PoiStore.getInstance(getContext()).rate(poiInfo.point.getId(), text, rate);

        // The thank-you toast is shown right after the rate call, without waiting for any result
        // from it.
        Toast.makeText(getActivity(), "با تشکر از مشارکت شما نظر شما پس از بررسی منتشر خواهد شد", Toast.LENGTH_SHORT).show();

    }

    /**
     * Inflates the image preview. Tapping it opens GalleryActivity with the image id list, but
     * only after loadDetails has stored that list in imageCountText's tag.
     */
    private View createImageViewer() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_image_viewer, null);

        imageViewerImage = (ImageView) view.findViewById(R.id.ivImage);
        imageCountText = (TextView) view.findViewById(R.id.tvImageCount);

        imageCountText.setTypeface(FontHelper.getInstance(getContext()).getTypeface());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (imageCountText.getTag() != null && imageCountText.getTag() instanceof List) {
                    // The tag is details.images. It is cast to ArrayList because
                    // Bundle.putIntegerArrayList accepts only that type.
                    ArrayList<Integer> list = (ArrayList<Integer>) imageCountText.getTag();

                    Bundle bundle = new Bundle();
                    bundle.putIntegerArrayList("lists", list);

                    Intent intent = new Intent(getActivity(), GalleryActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

            }
        });

        view.setVisibility(View.GONE);

        addCustomView(view);

        return view;
    }

    /**
     * Builds one right-aligned row, 32 dp tall: a title in the theme color, then the value with
     * its icon tinted the same way. It adds 32 to the peek height so the sheet's peek covers the
     * new row.
     */
    private View addInfoRow(final InfoRow infoItem) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.RIGHT);

        // Resolves the theme's selectableItemBackground so the row gives touch feedback when
        // pressed.
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        container.setBackgroundResource(backgroundResource);

        TextView titleTextView = new TextView(getContext());
        titleTextView.setText(infoItem.title);
        titleTextView.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        titleTextView.setPadding(0, 0, DimensionUtils.dpToPx(getContext(), 12), 0);
        titleTextView.setGravity(Gravity.CENTER | Gravity.RIGHT);
        titleTextView.setTextColor(getResources().getColor(R.color.theme_color));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        container.addView(titleTextView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView valueTextView = new TextView(getContext());
        valueTextView.setText(infoItem.value);
        valueTextView.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        valueTextView.setPadding(0, 0, DimensionUtils.dpToPx(getContext(), 48), 0);
        valueTextView.setCompoundDrawablePadding(DimensionUtils.dpToPx(getContext(), 12));
        valueTextView.setGravity(Gravity.CENTER | Gravity.RIGHT);
        valueTextView.setTextColor(getResources().getColor(R.color.text));
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Places the icon on the right side of the value, which is index 2 of
        // getCompoundDrawables, and then tints that drawable.
        valueTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(infoItem.iconResId), null);
        valueTextView.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color),
                PorterDuff.Mode.SRC_ATOP);

        container.addView(valueTextView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The action is posted to the Handler, so it runs after the click dispatch returns
                // rather than inside it. A row with a null action does nothing.
                if (infoItem.action != null)
                    new Handler().post(infoItem.action);
            }
        });

        addCustomViewWithParams(container,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(getContext(), 32)));

        increasePeekHeight(32);

        return container;

    }


    /**
     * Inflates the hidden upload panel. The add button opens the source menu, Send uploads all
     * thumbnails (logging in first if needed), and Cancel collapses the panel but keeps the picked
     * thumbnails.
     */
    private View createImageLoaderView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_image_loader, null);

        imageContainer = (LinearLayout) view.findViewById(R.id.llAddImage);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.ibAddImage);

        TextView sendTextView = (TextView) view.findViewById(R.id.tvSendImage);
        TextView cancelTextView = (TextView) view.findViewById(R.id.tvCancelImage);

        imageButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.dark_gray),
                PorterDuff.Mode.SRC_ATOP);

        sendTextView.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        cancelTextView.setTypeface(FontHelper.getInstance(getContext()).getTypeface());

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showImageSourceMenu(v);

            }
        });

        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (LoginHandler.isLoggedIn(getContext())) {
                    sendImages();
                } else {
                    new LoginDialog(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            sendImages();
                        }
                    }).show();
                }

            }
        });

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DimensionUtils.collapse(imageLoaderView, 200);
                imageLoaderOpen = false;

            }
        });

        // Starts hidden. Only the camera action item expands it.
        view.setVisibility(View.GONE);

        addCustomView(view);

        return view;
    }

    /**
     * Popup with two choices, anchored to the add button. Position 0 picks from the camera,
     * position 1 from the gallery.
     */
    private void showImageSourceMenu(View view) {
        final ListPopupWindow popupWindow = new ListPopupWindow(getActivity());

        StringListAdapter popupAdapter = new StringListAdapter(getActivity(), FontHelper.getInstance(getContext()).getTypeface());
        popupAdapter.add(getString(R.string.image_from_camera));
        popupAdapter.add(getString(R.string.image_from_gallery));

        popupWindow.setAdapter(popupAdapter);
        popupWindow.setAnchorView(view);
        popupWindow.setWidth(DimensionUtils.dpToPx(getContext(), 150));
        popupWindow.setModal(true);

        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case 0:
                        // On API 23 and above, the camera path first checks the storage write
                        // permission. When it is missing, the permission is requested with code 1
                        // and the camera is not opened on this tap.
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            } else {
                                openCamera();
                            }
                        } else {
                            openCamera();
                        }
                        break;
                    case 1:
                        openGallery();
                        break;
                }

                // The popup closes after either choice.
                popupWindow.dismiss();

            }
        });

        popupWindow.show();
    }

    /**
     * Both pickers pass request code 6000. onActivityResult handles only that code, and it turns
     * the returned FILE_PATH into a thumbnail.
     */
    private void openCamera() {
        ActivityHandler.pickImage(getActivity(), 0, false, false, false, 6000);
    }

    private void openGallery() {
        ActivityHandler.pickImage(getActivity(), 1, false, false, false, 6000);
    }

    /**
     * Adds an 84 dp square thumbnail with an 8 dp left margin. Its path goes in the tag, which
     * sendImages later uses both to upload it and to remove it. It does nothing when the upload
     * panel was never built.
     */
    public void addImageThumbnail(Bitmap imageBitmap, String path) {
        if (imageContainer != null) {

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    DimensionUtils.dpToPx(getContext(), 84), DimensionUtils.dpToPx(getContext(), 84));
            layoutParams.setMargins(DimensionUtils.dpToPx(getContext(), 8), 0, 0, 0);

            ImageView imageView = new ImageButton(getContext());
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageBitmap(imageBitmap);
            imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_routing_location_detail));
            imageView.setTag(path);

            imageContainer.addView(imageView);

        }
    }

    /**
     * Uploads one image per path-tagged child, then collapses the panel, clears those thumbnails
     * and thanks the user. Children without a String tag, such as the add button, are skipped.
     */
    private void sendImages() {
        int i = 0;
        do {
            final View imageItem = imageContainer.getChildAt(i);
            if (imageItem instanceof ImageView && imageItem.getTag() != null && imageItem.getTag() instanceof String) {
                PoiStore.getInstance(getContext()).addImage(poiInfo.point.getId(), (String) imageItem.getTag());
            }
            i++;
        } while (i < imageContainer.getChildCount());

        DimensionUtils.collapse(imageLoaderView, 200);
        imageLoaderOpen = false;

        // remove the sent thumbnails, keeping the add button
        i = 0;
        // The index moves forward only when a child is kept, because removeViewAt shifts the later
        // children down. Example: [button, A, B] keeps the button (i=1), removes A (B moves to 1),
        // removes B, and the loop ends at 1 child.
        do {
            final View imageItem = imageContainer.getChildAt(i);
            if (imageItem instanceof ImageView && imageItem.getTag() != null && imageItem.getTag() instanceof String) {
                imageContainer.removeViewAt(i);
            } else
                i++;
        } while (i < imageContainer.getChildCount());

        Toast.makeText(getActivity(), "با تشکر از مشارکت شما تصویر ارسالی پس از بررسی منتشر خواهد شد", Toast.LENGTH_SHORT).show();

    }

    /**
     * Requests the point's details by remote id and device id. On a usable response it stores
     * details and fills the image preview, the rating, the player's own comment and the first
     * comments. On failure it only prints the stack trace.
     */
    private void loadDetails() {
        DatabaseHelper.getInstance().getPointDetails(poiInfo.point.getRemoteId(), 11166, DeviceUtils.getDeviceId(getContext())).a(new
                                                                                     d<PointDetailsResponse>() {
            @Override
            public void a(b_2<PointDetailsResponse> request, l<PointDetailsResponse> result) {
                // The views are touched only when getActivity() is non-null, n() is true, and both
                // result and result.b() are non-null. Otherwise the response is dropped.
                if (getActivity() != null &&
                        n() &&
                        result != null && result.b() != null) {
                    PointDetailFragment2.this.details = result.b();

                    if (details.images != null && details.images.size() > 0) {
                        imageViewerLayout.setVisibility(View.VISIBLE);
                        separatorView.setVisibility(View.VISIBLE);
                        // The count label appears only with two or more images. For example, 4
                        // images give the text "4" followed by the label's word, formatted with
                        // Locale.US so the digits stay Western.
                        if (details.images.size() > 1) {
                            imageCountText.setVisibility(View.VISIBLE);
                            imageCountText.setText(String.format(Locale.US, "%d عکس", details.images.size()));
                        } else {
                            imageCountText.setVisibility(View.GONE);
                        }

                        // Saved for the viewer's click handler, which opens the gallery with these
                        // ids.
                        imageCountText.setTag(details.images);

                        // The preview loads only the first image id.
                        String address = "http://media.example/api/Image/" + details.images.get(0) + "/getImage";

                        ImageLoader.with(getActivity()).load(address).into(imageViewerImage);

                        // A ColorMatrix with saturation 0 draws the preview in grayscale.
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);

                        imageViewerImage.setColorFilter(cf);
                    } else {
                        // With no images, the preview and its separator are hidden and the count
                        // label is cleared.
                        imageViewerLayout.setVisibility(View.GONE);
                        separatorView.setVisibility(View.GONE);

                        imageCountText.setText("");
                    }

                    // setting rate
                    if (details.rateResult.rate > 0) {
                        // Shown only for a positive average rate. The label carries the vote count
                        // in parentheses, or a fixed word in its place when the count is zero.
                        rateLayout.setVisibility(View.VISIBLE);
                        setRate("(" + (details.rateResult.rateCount > 0 ?
                                String.valueOf(details.rateResult.rateCount) : "بدون") + " رای)", R.color.deep_gray, R.color.white);
                        setRating(details.rateResult.rate);
                    }

                    // Stores the player's previous vote and text for the rate dialog. A non-blank
                    // text is shown as the first comment row, at index 0. If there is only a
                    // positive rate, just the title is shown, and either way the label changes to
                    // the edit-comment wording.
                    if (details.playerCommentAndRate != null) {
                        playerRate = details.playerCommentAndRate.rate;
                        playerText = details.playerCommentAndRate.text;

                        if (details.playerCommentAndRate.text != null && details.playerCommentAndRate.text.trim().length() > 0) {

                            UserProfile userProfile = UserProfile.getInstance(getContext());
                            ViewGroup commentItem = createCommentView(new PlayerComment(userProfile.getPlayerId(),
                                    userProfile.getPlayerName(), details.playerCommentAndRate.text, details.playerCommentAndRate.rate));

                            commentsContainer.setVisibility(View.VISIBLE);
                            commentsContainer.addView(commentItem, 0);
                            commentTitleText.setVisibility(View.VISIBLE);

                            commentPointText.setText("ویرایش نظر");

                        } else if (details.playerCommentAndRate.rate > 0) {

                            commentTitleText.setVisibility(View.VISIBLE);
                            commentPointText.setText("ویرایش نظر");

                        }
                    }

                    // the player's own comment takes the place of the third one
                    if (details.commentResults.size() == 3 && details.playerCommentAndRate != null)
                        details.commentResults.remove(2);

                    // Appends the remaining listed comments below the player's own row and makes
                    // the title and container visible.
                    if (details.commentResults.size() > 0) {
                        commentTitleText.setVisibility(View.VISIBLE);

                        for (final PlayerComment comment : details.commentResults) {
                            ViewGroup commentItem = createCommentView(comment);
                            commentsContainer.setVisibility(View.VISIBLE);
                            commentsContainer.addView(commentItem);
                        }
                    }
                }
            }

            // Failure leaves details null, so bottom-reached paging never starts for this sheet.
            @Override
            public void a(b_2<PointDetailsResponse> request, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Inflates one comment row with the author's name, text, rating and avatar. Tapping either the
     * avatar or the name opens that author's profile.
     */
    private ViewGroup createCommentView(PlayerComment playerCommentAndRate) {
        final PlayerComment comment = playerCommentAndRate;
        ViewGroup commentItem = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.row_point_rate, null);

        ImageView avatarImageView = (ImageView) commentItem.findViewById(R.id.ivAvatar);
        TextView nameTextView = (TextView) commentItem.findViewById(R.id.tvUserName);
        TextView commentTextView = (TextView) commentItem.findViewById(R.id.tvComment);
        RatingBar rateBar = (RatingBar) commentItem.findViewById(R.id.rtbPointRating);

        nameTextView.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        commentTextView.setTypeface(FontHelper.getInstance(getContext()).getTypeface());

        nameTextView.setText(comment.playerName);
        commentTextView.setText(comment.text);
        rateBar.setRating(comment.rate);

        AvatarLoader.loadAvatar(getActivity(), avatarImageView, comment.playerId, R.drawable.ic_avatar);

        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LoginHandler.showProfile(getActivity(), comment.playerId);

            }
        });
        nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LoginHandler.showProfile(getActivity(), comment.playerId);

            }
        });

        return commentItem;
    }

    /**
     * Requests one page of comments and stores the returned CommentPage as the container's tag. It
     * then appends every entry from index alreadyExists onward that was not written by the current
     * player. Example: alreadyExists 2 and 10 entries append entries 2 through 9.
     */
    private void loadComments(int page, int pageSize, final int alreadyExists) {
        commentsLoading = true;
        DatabaseHelper.getInstance().getComments(poiInfo.point.getRemoteId(), 11166, page, pageSize).a(new d<CommentPage>() {
            @Override
            public void a(b_2<CommentPage> request, l<CommentPage> result) {
                // The flag is cleared 300 ms later, before or after the result is checked, so a
                // null or empty result still lets the next bottom-reached event try again.
                new Handler().postDelayed(() -> commentsLoading = false, 300);
                if (getActivity() != null && n() && result != null && result.b() != null) {
                    // The page is stored even when it has no comments, so later scrolls move on to
                    // the next page or stop once last is set.
                    PointDetailFragment2.this.commentsContainer.setTag(result.b());
                    List<PlayerComment> comments = result.b().comments;
                    if (comments != null && comments.size() > 0) {
                        // skip the comments already shown and the player's own one
                        int playerId = UserProfile.getInstance(getContext()).getPlayerId();
                        for (int i = alreadyExists; i < comments.size(); i++) {
                            PlayerComment comment = comments.get(i);
                            // The player's own comment already sits at the top from loadDetails,
                            // so it is skipped here to avoid showing it twice.
                            if (comment.playerId != playerId) {
                                ViewGroup commentItem = createCommentView(comment);
                                commentsContainer.setVisibility(View.VISIBLE);
                                commentsContainer.addView(commentItem);
                            }
                        }
                    } else {
                        if (commentsContainer.getChildCount() == 0) {
                        }
                    }
                }
            }

            @Override
            public void a(b_2<CommentPage> request, Throwable t) {
                // On failure the flag is cleared right away, so the next bottom-reached event
                // retries the same request.
                commentsLoading = false;
                t.printStackTrace();
            }
        });
    }

    /**
     * Handles only a successful request 6000 that carries FILE_PATH. Every other result goes to
     * the parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 6000 &&
                data != null && data.hasExtra("FILE_PATH")) {

            // A null path or a file that no longer exists gives a toast and adds no thumbnail.
            String path = data.getExtras().getString("FILE_PATH");
            if (path == null || !new File(path).exists()) {
                Toast.makeText(getContext(), "عدم دسترسی به تصویر", Toast.LENGTH_SHORT).show();
                return;
            }
            Uri imageUri = Uri.parse(path);
            // The thumbnail is added only if the bitmap decodes. Otherwise a loading-error toast
            // is shown.
            Bitmap imageBitmap = BitmapHelper.decodeBitmap(getContext(), imageUri);
            if (imageBitmap != null)
                addImageThumbnail(imageBitmap, path);
            else
                Toast.makeText(getContext(), "خطا در بارگذاری تصویر", Toast.LENGTH_SHORT).show();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }


}
