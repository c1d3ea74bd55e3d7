/*
 * Fills a map point's bottom sheet with its title, icon, action buttons, photos, rating and
 * comments, and handles the user's contributions to that point. showPoi builds the rows in order
 * and, for points outside layer 20000, creates the image, rating and comment views before calling
 * loadPoiDetails, whose response fills them. Scrolling to the bottom pages in more comments
 * through loadComments, with commentsLayout's tag holding the last CommentPage. Photos go camera
 * or gallery, then crop, then thumbnail through onActivityResult using request codes 6001, 6002
 * and 6003. Uploads, comments and validations are handed to JobQueue rather than sent directly.
 */
package app.client.core.ui.sheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.carto.ui.MapView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.popup.ImageSelectionAdapter;
import app.core.ActivityNavigator;
import app.core.AppUtils;
import app.core.MessageDialog;
import app.core.SessionHelper;
import app.maptiles.LayerHelper;
import app.jobs.JobQueue;
import app.map2.Comment;
import app.map2.CommentPage;
import app.map2.PointDetail;
import app.profile.UserProfile;
import app.location.LoginRequiredDialog;
import app.data.ServiceFactory;
import app.network.ImageCache;
import app.bus.DismissAndRemoveTask;
import app.bus.DismissOnlyTask;
import app.map.AvatarHelper;
import app.map.ImageUtils;
import app.map.TypefaceHelper;
import app.map.ViewUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.activities.GalleryActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutChooserItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutPlayerItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Subclass of the base sheet that adds data loading and user actions; the views it creates here
 * are appended to the base layout in the order showPoi calls the create methods.
 */
public class PoiBottomSheet extends app.map.ui.PoiBottomSheet {

    /**
     * Row that receives the picked-image thumbnails; each thumbnail carries its file path as its
     * tag, which uploadSelectedImages reads.
     */
    public LinearLayout imageContainer;
    public View imageLoaderView;
    /**
     * Set when the camera is started and read twice later: as the crop source and as the file
     * deleted after cropping.
     */
    public String cameraImagePath = null;
    /**
     * Output path of the crop step, decoded into a thumbnail when the crop result arrives.
     */
    public String pickedImagePath = null;
    /**
     * Tracks whether the image loader row is expanded, so the send-image button toggles between
     * expand and collapse.
     */
    public boolean imageLoaderVisible = false;

    public TextView commentTitleView;
    public TextView commentPointView;

    public View rateView2;
    /**
     * Prefill values for the rate dialog, taken from the player's own earlier rating and comment
     * when the details arrive.
     */
    public int ratingValue = 0;
    public String commentText = "";

    public View imageViewerView;
    public View imagesRow;
    public ImageView imageView;
    public TextView imageCountView;

    /**
     * Holds comment rows; its tag stays null until the first comments page arrives and then holds
     * the latest CommentPage.
     */
    public LinearLayout commentsLayout;

    /**
     * Guards against overlapping comment requests from repeated bottom-reached events.
     */
    public boolean loadingComments = false;

    /**
     * Stays null until the first details response, which keeps scroll paging from starting before
     * the first comments are shown.
     */
    public PointDetail placeDetail;

    /**
     * Requests the point's details and, on success, fills the image viewer, the rating summary,
     * the player's own comment and the first comments; failures are only logged, leaving those
     * views as they were built.
     */
    public final void loadPoiDetails() {
        (ServiceFactory.getApiService())
                .getPointDetail(poiItem.poi.getPriority(), 12009, AppUtils.getLoginToken(getContext()))
                .enqueue(new Callback<PointDetail>() {

                    @Override
                    public void onResponse(Call<PointDetail> call, Response<PointDetail> itr) {
                        // The callback may arrive after the fragment left its activity; touching
                        // views or getContext then would fail, so the response is dropped.
                        if (getActivity() == null || !isAdded())
                            return;
                        if (itr == null || itr.body() == null)
                            return;
                        placeDetail = itr.body();

                        if (placeDetail.images != null && placeDetail.images.size() > 0) {
                            imageViewerView.setVisibility(View.VISIBLE);
                            imagesRow.setVisibility(View.VISIBLE);
                            // The count label appears only for two or more images; a single image
                            // shows no count.
                            if (placeDetail.images.size() > 1) {
                                imageCountView.setVisibility(View.VISIBLE);
                                imageCountView.setText(
                                        String.format(Locale.US,
                                                "%d عکس",
                                                placeDetail.images.size())
                                );
                            } else imageCountView.setVisibility(View.GONE);
                            // The whole id list is kept on the count view's tag so a tap on the
                            // viewer can pass it to the gallery.
                            imageCountView.setTag(placeDetail.images);
                            String rsc = "http://maps.example/api/Image/" + placeDetail.images.get(0) + "/getImage";
                            // Only the first image is shown inline, loaded through the disk cache
                            // into imageView.
                            ImageCache.getDiskCache(getActivity()).load(rsc).into(imageView);

                            // Saturation 0 turns the preview into grayscale before it is drawn.
                            ColorMatrix matrix = new ColorMatrix();
                            matrix.setSaturation(0);

                            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                            imageView.setColorFilter(filter);

                        } else {
                            imageViewerView.setVisibility(View.GONE);
                            imagesRow.setVisibility(View.GONE);
                            imageCountView.setText("");
                        }

                        // The summary row is shown only for a positive average; the vote count
                        // inside the parentheses falls back to a fixed word when it is zero.
                        if (placeDetail.rateResult.rate > 0) {
                            rateView2.setVisibility(View.VISIBLE);
                            setRateText("("
                                    + (placeDetail.rateResult.rateCount > 0 ?
                                    placeDetail.rateResult.rateCount : "بدون")
                                    + " "
                                    + "رای"
                                    + ")", R.color.deep_gray, R.color.white);
                            setRating(placeDetail.rateResult.rate);
                        }

                        if (placeDetail.playerCommentAndRate != null) {
                            ratingValue = placeDetail.playerCommentAndRate.rate;
                            commentText = placeDetail.playerCommentAndRate.text;
                            // A blank or whitespace-only text counts as no comment: the player
                            // then gets only the edit label if they rated, with no row of their
                            // own.
                            if (placeDetail.playerCommentAndRate.text != null &&
                                    placeDetail.playerCommentAndRate.text.trim().length() > 0) {
                                UserProfile profile = UserProfile.getInstance(getContext());
                                // The player's own comment is rebuilt from the local profile,
                                // since the detail response carries only its text and rate.
                                ViewGroup commentView = createCommentView(
                                        new Comment(
                                                profile.getPlayerId(),
                                                profile.getFullName(),
                                                placeDetail.playerCommentAndRate.text,
                                                placeDetail.playerCommentAndRate.rate
                                        ));
                                commentsLayout.setVisibility(View.VISIBLE);
                                // Index 0 pins the player's own comment above the comments of
                                // others appended below.
                                commentsLayout.addView(commentView, 0);
                                commentTitleView.setVisibility(View.VISIBLE);
                                commentPointView.setText("ویرایش نظر");
                            } else if (placeDetail.playerCommentAndRate.rate > 0) {
                                commentTitleView.setVisibility(View.VISIBLE);
                                commentPointView.setText("ویرایش نظر");
                            }
                        }

                        // With the player's own row already shown, a third server comment is
                        // dropped so three rows appear in total, e.g. own plus two others.
                        if (placeDetail.commentResults.size() == 3 && placeDetail.playerCommentAndRate != null) {
                            placeDetail.commentResults.remove(2);
                        }

                        // These rows are appended after the player's row, so the child count
                        // afterwards is used as the paging offset when scrolling.
                        if (placeDetail.commentResults.size() > 0) {
                            commentTitleView.setVisibility(View.VISIBLE);

                            for (Comment comment : placeDetail.commentResults) {
                                ViewGroup commentView = createCommentView(comment);
                                commentsLayout.setVisibility(View.VISIBLE);
                                commentsLayout.addView(commentView);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PointDetail> call, Throwable t) {
                        t.printStackTrace();
                    }

                });

    }


    /**
     * Shows a rating and comment dialog prefilled from ratingValue and commentText; accepting
     * submits through submitComment, asking for login first when no session key is stored.
     */
    public final void showRateDialog() {
        Dialog dialog = new Dialog(getActivity());

        Window window = dialog.getWindow();
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_rate);

        RatingBar rtbRate = dialog.findViewById(R.id.rtbRate);
        EditText etComment = dialog.findViewById(R.id.etComment);

        TextView tvAccept = dialog.findViewById(R.id.tvAccept);

        TextView tvPlayerName = dialog.findViewById(R.id.tvPlayerName);
        ImageView ivAvatar = dialog.findViewById(R.id.ivAvatar);

        etComment.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        tvAccept.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        tvPlayerName.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        rtbRate.setRating(ratingValue);
        etComment.setText(commentText);
        // Moves the cursor to the end of any prefilled text instead of its start.
        etComment.setSelection(etComment.getText().length());

        // Name and avatar are filled only for a logged-in user; otherwise the layout's defaults
        // stay.
        if (SessionHelper.hasStoredKey(getContext())) {
            tvPlayerName.setText(UserProfile.getInstance(getContext()).getFullName());
            AvatarHelper.loadAvatar(getActivity(), ivAvatar, -1, R.drawable.ic_avatar);
        }

        tvAccept.setOnClickListener(itr -> {
            // A zero rating blocks submission with a toast; the float rating is truncated by the
            // int cast, e.g. 3.5 becomes 3.
            if (rtbRate.getRating() > 0) {
                if (SessionHelper.hasStoredKey(getContext())) {
                    submitComment((int) rtbRate.getRating(), etComment.getText().toString());
                    dialog.cancel();
                } else {
                    // After login succeeds the same submit and close run as in the logged-in
                    // branch.
                    new LoginRequiredDialog(getActivity(), () -> {
                        submitComment((int) rtbRate.getRating(), etComment.getText().toString());
                        dialog.cancel();
                    }).show();
                }
            } else {
                Toast.makeText(getActivity(), "امتیاز مورد نظر خود را مشخص کنید", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();

    }

    /**
     * Adds comment paging to the base scroll setup; super must run first so the scroll view it
     * returns is ready.
     */
    @Override
    public void initScrollState() {
        super.initScrollState();

        // loads the next comments page when the sheet is scrolled to the bottom
        getScrollView().setOnBottomReachedListener(() -> {
            // First page request: the offset skips the rows already shown from the details, minus
            // the player's own row, e.g. own plus two others gives 3 children and offset 2.
            if (commentsLayout.getTag() == null && placeDetail != null && !loadingComments) {
                int offset = commentsLayout.getChildCount();
                if (placeDetail.playerCommentAndRate != null) offset -= 1;
                loadComments(1, 10, offset);
            } else if (commentsLayout.getTag() != null && commentsLayout.getTag() instanceof CommentPage) {
                if (!loadingComments) {
                    CommentPage page = (CommentPage) commentsLayout.getTag();
                    if (!page.last) {
                        loadComments(page.currentPage + 1, 10, 0);
                    }
                }
            }
        });
    }

    /**
     * Opens a 150 dp modal popup under the tapped view offering camera or gallery, the first two
     * adapter entries matching positions 0 and 1.
     */
    public final void showImagePicker(View view) {
        final ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity());
        ArrayAdapter<String> adapter = new ImageSelectionAdapter(getActivity(), TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        adapter.add(getString(R.string.image_from_camera));
        adapter.add(getString(R.string.image_from_gallery));
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setAnchorView(view);
        listPopupWindow.setWidth(ViewUtils.dpToPx(getContext(), 150));
        listPopupWindow.setModal(true);

        listPopupWindow.setOnItemClickListener((parent, view1, position, id) -> {
            switch (position) {
                case 0:
                    // The returned path is kept because the camera result carries no path;
                    // onActivityResult crops from this field.
                    cameraImagePath = ImageUtils.startCameraWithPermission(getActivity(), PoiBottomSheet.this, 6001);
                    break;
                case 1:
                    ImageUtils.pickImageWithPermission(getActivity(), PoiBottomSheet.this, 6002);
                    break;
            }
            listPopupWindow.dismiss();
        });

        listPopupWindow.show();
    }


    /**
     * Builds the sheet for the current point: header, icon, validation and review actions,
     * contributor rows, edit, delete, report and image buttons, and for non-20000 layers the
     * detail views that loadPoiDetails fills.
     */
    @Override
    public boolean showPoi() {
        // When the base sheet declines to show the point, nothing else is built and false is
        // passed on.
        if (!super.showPoi()) {
            return false;
        }
        if (showIcon) {
            // Casting to MainActivity2 means this sheet must be hosted by that activity when
            // showIcon is set.
            poiItem.poi.addToMap(getActivity(), ((MainActivity2) getActivity()).getFloatMapFragment().getPoiLayer());
        }

        setHeaderTextWithColor(poiItem.poi.getDisplayName(), R.color.theme_color, R.color.white);
        setH2TextWithColor(poiItem.poi.getAddress(), R.color.deep_gray, R.color.white);
        // Points on layer 20000 take their icon and tint from poiItem itself; the others use the
        // type's drawable, dimmed to 0.5 alpha when emphasized.
        if (poiItem.poi.getLayerId() == 20000) {
            setIconTinted(
                    LayerHelper.getLayerDrawable(getContext(), poiItem.icon),
                    poiItem.iconColor,
                    1.0f
            );
        } else {
            setIconTinted(
                    LayerHelper.getLayerDrawable(getActivity(), poiItem.poi.getType()),
                    null,
                    poiItem.poi.isEmphasized() ? 0.5f : 1.0f
            );
        }

        boolean isAuthorized = poiItem.poi.isGamificationAvailable(getContext());
        boolean isLimited = poiItem.poi.hasSiblings(getContext());
        // The validation panel appears only for an emphasized point the user may judge, with no
        // siblings, outside layer 20000; a point with siblings gets the review button below
        // instead.
        if (poiItem.poi.isEmphasized() && isAuthorized && !isLimited && poiItem.poi.getLayerId() != 20000) {
            setSubtitle2(getString(R.string.point_need_validate), R.color.warning, R.color.shine_yellow);
            showActionButtons(
                    "صحت مکان مورد تایید است؟",
                    "صحت این مکان نیازمند ارزیابی است",
                    // deny item
                    new BottomSheetLayoutChooserItem("رد مکان", R.color.validatation_red, () -> {
                        if (SessionHelper.hasStoredKey(getContext())) {
                            // Deny enqueues a negative validation job and flips the panel; approve
                            // below does the same with true.
                            new JobQueue(getContext()).enqueueValidate(poiItem.poi.getPointId(), false);
                            flipActionPanel();
                        } else {
                            new LoginRequiredDialog(getActivity(), () -> {
                                new JobQueue(getContext()).enqueueValidate(poiItem.poi.getPointId(), false);
                                flipActionPanel();
                            }).show();
                        }
                    }),
                    // review item
                    new BottomSheetLayoutChooserItem("نمی دانم", R.color.deep_gray, () -> {
                        flipActionPanel();

                        // Runs 600 ms later and scrolls to the view stored under reviewHandler in
                        // poiData, 32 dp offset, only if that key is set.
                        new Handler().postDelayed(() -> {
                            if (poiData.get("reviewHandler") != null)
                                ViewUtils.scrollToView((View) poiData.get("reviewHandler"), 75,
                                        ViewUtils.dpToPx(getActivity(), 32));
                        }, 600);
                    }),
                    // approve item
                    new BottomSheetLayoutChooserItem("تایید", R.color.validatation_green, () -> {
                        if (SessionHelper.hasStoredKey(getContext())) {
                            new JobQueue(getContext()).enqueueValidate(poiItem.poi.getPointId(), true);
                            flipActionPanel();
                        } else {
                            new LoginRequiredDialog(getActivity(), () -> {
                                new JobQueue(getContext()).enqueueValidate(poiItem.poi.getPointId(), true);
                                flipActionPanel();
                            }).show();
                        }
                    })
            );
        }

        // add a button to trigger review
        if (isLimited && isAuthorized && poiItem.poi.getLayerId() != 20000) {
            addButtonItem(new BottomSheetLayoutButtonItem(
                    "صحت این مکان نیازمند ارزیابی است",
                    0, 0, 0,
                    R.color.warning,
                    R.color.white,
                    17,
                    () -> {
                        // Opens point submission for a result and at once reloads the point, so
                        // the sheet is rebuilt from fresh data.
                        ActivityNavigator.startPointSubmissionForResult(
                                (AppCompatActivity) getActivity(),
                                poiItem.poi.getPointId()
                        );
                        loadPoi(poiItem.poi.getPointId());
                    }), true);
        }

        addDivider(true);

        if (poiItem.poi.getLayerId() != 20000) {
            // Nonzero kind and level are passed to downloadProfile as player ids, and each gets
            // its own contributor row.
            if (poiItem.poi.getKind() != 0) {
                createPlayerItemView(new BottomSheetLayoutPlayerItem(
                        "ثبت شده توسط:",
                        poiItem.poi.getSubtitle(),
                        R.drawable.ic_add_location_white_18dp,
                        () -> {
                            SessionHelper.downloadProfile(
                                    getActivity(),
                                    poiItem.poi.getKind()
                            );
                        }));
            }

            if (poiItem.poi.getLevel() != 0) {
                createPlayerItemView(new BottomSheetLayoutPlayerItem(
                        "ویرایش شده توسط:",
                        poiItem.poi.getIconPath(),
                        R.drawable.ic_edit_location_white_18dp,
                        () -> {
                            SessionHelper.downloadProfile(
                                    getActivity(),
                                    poiItem.poi.getLevel()
                            );
                        }));
            }

            // The divider is added only when at least one contributor row was added above it.
            if (poiItem.poi.getKind() != 0 || poiItem.poi.getLevel() != 0)
                addDivider(true);
        }

        // add peek margin
        addPeekHeight(8);

        // The edit button shows for the point's owner, users of level 2 or more, or layer 20000; a
        // level 1 non-owner gets no button.
        if ((poiItem.poi.getKind() == UserProfile.getInstance(getContext()).getPlayerId() || UserProfile.getInstance(getContext()).getUserLevel() >= 2) || poiItem.poi.getLayerId() == 20000) {
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem(
                    "ویرایش یا تکمیل اطلاعات",
                    R.drawable.ic_mode_edit_white_18dp,
                    () -> {
                        MapView mapView = getMapView();

                        UserProfile profile = UserProfile.getInstance(getContext());
                        // the edit type depends on the owner and the user's level
                        if (poiItem.poi.getLayerId() == 20000 || poiItem.poi.getKind() == profile.getPlayerId()) {
                            ActivityNavigator.startAddPoint(
                                    getContext(),
                                    8,
                                    poiItem.poi.getPosition().getX(),
                                    poiItem.poi.getPosition().getY(),
                                    poiItem.poi.getPointId(),
                                    -1,
                                    mapView.getZoom(),
                                    mapView.getMapRotation(),
                                    mapView.getFocusPos().getX(),
                                    mapView.getFocusPos().getY()
                            );
                        } else if (profile.getUserLevel() == 2) {
                            ActivityNavigator.startAddPoint(
                                    getContext(),
                                    2,
                                    poiItem.poi.getPosition().getX(),
                                    poiItem.poi.getPosition().getY(),
                                    poiItem.poi.getPointId(),
                                    -1,
                                    mapView.getZoom(),
                                    mapView.getMapRotation(),
                                    mapView.getFocusPos().getX(),
                                    mapView.getFocusPos().getY()
                            );
                        } else if (profile.getUserLevel() >= 3) {
                            ActivityNavigator.startAddPoint(
                                    getContext(),
                                    3,
                                    poiItem.poi.getPosition().getX(),
                                    poiItem.poi.getPosition().getY(),
                                    poiItem.poi.getPointId(),
                                    -1,
                                    mapView.getZoom(),
                                    mapView.getMapRotation(),
                                    mapView.getFocusPos().getX(),
                                    mapView.getFocusPos().getY()
                            );
                        }
                    }
            ), false);
        }

        if (poiItem.poi.getLayerId() == 20000) {
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem(
                    "حذف مکان شخصی",
                    R.drawable.ic_delete_white_18dp,
                    () -> confirmDeletePoi()
            ), false);
        }

        // report issue button
        if (poiItem.poi.getDisplayName() != null &&
                !poiItem.poi.isEmphasized() && poiItem.poi.isActive() &&
                poiItem.poi.getLayerId() != 20000) {
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem(
                    "گزارش اشکال برای این مکان",
                    R.drawable.ic_report_white_18dp,
                    () -> ActivityNavigator.startErrorPointReport(
                            getActivity(),
                            poiItem.poi.getPointId(),
                            poiItem.poi.getDisplayName() + " - " + poiItem.poi.getAddress()
                    )
            ), false);
        }
        if (poiItem.poi.getLayerId() != 20000) {
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem(
                    "ارسال تصویر برای این مکان",
                    R.drawable.ic_camera_alt_white_18dp,
                    () -> {
                        // The click toggles the image loader with a 200 ms animation, and the flag
                        // flips so the next click reverses it.
                        if (poiItem.poi.getLayerId() != 20000) {
                            if (imageLoaderView != null) {
                                if (!imageLoaderVisible) {
                                    ViewUtils.expand(imageLoaderView, 200);
                                } else {
                                    ViewUtils.collapse(imageLoaderView, 200);
                                }
                                imageLoaderVisible = !imageLoaderVisible;
                            }
                        }
                    }
            ), false);
            // The loader view is created after the button whose click toggles it; until then the
            // click does nothing because imageLoaderView is null.
            imageLoaderView = createImageLoaderView();
            addDivider(false);

            // show place images
            imageViewerView = createImageViewerView();
            // The divider under the image viewer starts hidden, and loadPoiDetails shows it only
            // when images exist.
            imagesRow = addDivider(false);
            imagesRow.setVisibility(View.GONE);

            // get place rate view
            rateView2 = createRateView();

            commentsLayout = (LinearLayout) createCommentsLayout();


            // Must come after the viewer, rate and comments views exist, because the response
            // writes into all of them.
            loadPoiDetails();
        }

        // Recomputes the peek height after all rows and peek additions above are in place.
        reloadPeekSize();
        return true;
    }

    /**
     * Inflates the hidden image loader row, wiring add, send and cancel, and appends it to the
     * base layout.
     */
    public final View createImageLoaderView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.bsl_image_loader, null);
        imageContainer = v.findViewById(R.id.llAddImage);
        ImageButton ibAddImage = v.findViewById(R.id.ibAddImage);
        TextView tvSendImage = v.findViewById(R.id.tvSendImage);
        TextView tvCancelImage = v.findViewById(R.id.tvCancelImage);

        // mutate keeps the gray tint on this drawable instance only, leaving other users of the
        // same resource untouched.
        ibAddImage.getDrawable().mutate().setColorFilter(
                getResources().getColor(R.color.dark_gray),
                PorterDuff.Mode.SRC_ATOP
        );

        tvSendImage.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        tvCancelImage.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());

        ibAddImage.setOnClickListener(view -> showImagePicker(view));

        tvSendImage.setOnClickListener(view -> {
            // Fewer than two children counts as nothing selected, so the container is taken to
            // hold one child besides the thumbnails.
            if (imageContainer.getChildCount() < 2) {
                Toast.makeText(getContext(), "هیچ تصویری برای ارسال انتخاب نشده است", Toast.LENGTH_SHORT).show();
                return;
            }
            if (SessionHelper.hasStoredKey(getContext())) {
                uploadSelectedImages();
            } else {
                new LoginRequiredDialog(getActivity(), () -> uploadSelectedImages()).show();
            }
        });

        tvCancelImage.setOnClickListener(view -> {
            ViewUtils.collapse(imageLoaderView, 200);
            imageLoaderVisible = false;
        });

        v.setVisibility(View.GONE);
        addToBaseLayout(v);
        return v;
    }

    /**
     * Inflates the hidden image viewer whose tap opens the gallery with the image ids stored by
     * loadPoiDetails.
     */
    public final View createImageViewerView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.bsl_image_viewer, null);

        imageView = v.findViewById(R.id.ivImage);
        imageCountView = v.findViewById(R.id.tvImageCount);
        imageCountView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());

        v.setOnClickListener(view -> {
            if (imageCountView.getTag() != null && imageCountView.getTag() instanceof List) {
                // Skips the launch while a gallery is already in the foreground, so repeated taps
                // don't stack activities.
                if (GalleryActivity.isForeground) return;
                ArrayList<Integer> images = (ArrayList) imageCountView.getTag();
                Bundle bundle = new Bundle();
                bundle.putIntegerArrayList("lists", images);
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        v.setVisibility(View.GONE);
        addToBaseLayout(v);
        return v;
    }

    /**
     * Inflates the rating row and makes its edit label open the rate dialog; the title and label
     * stay hidden or unlabelled until details say otherwise.
     */
    public final View createRateView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.bsl_set_rate, null);
        commentTitleView = v.findViewById(R.id.tvCommentTitle);
        commentPointView = v.findViewById(R.id.tvCommentPoint);

        commentTitleView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        commentPointView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());

        // Index 2 of the compound drawables is the right-hand one, so the tint applies to the icon
        // beside the label.
        commentPointView.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        commentPointView.setOnClickListener(itr -> {
            showRateDialog();
        });

        addToBaseLayout(v);
        return v;
    }

    /**
     * Creates the empty, hidden comments column with 32 dp side padding; rows are added by
     * loadPoiDetails and loadComments.
     */
    public final View createCommentsLayout() {
        LinearLayout llComments = new LinearLayout(getContext());
        llComments.setPadding(ViewUtils.dpToPx(getContext(), 32), 0, ViewUtils.dpToPx(getContext(), 32), 0);
        llComments.setOrientation(LinearLayout.VERTICAL);
        llComments.setVisibility(View.GONE);
        addRow(llComments, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return llComments;
    }

    /**
     * Queues one upload job per thumbnail path, collapses the loader, then removes the uploaded
     * thumbnails, keeping any other child.
     */
    public final void uploadSelectedImages() {
        for (int i = 0; i < imageContainer.getChildCount(); i++) {
            View childAt = imageContainer.getChildAt(i);
            if (childAt instanceof ImageView && childAt.getTag() != null && childAt.getTag() instanceof String) {
                new JobQueue(getContext()).enqueuePointImage(poiItem.poi.getPointId(), (String) childAt.getTag());
            }
        }
        ViewUtils.collapse(imageLoaderView, 200);
        imageLoaderVisible = false;
        // The index advances only when nothing was removed, because removeViewAt shifts the next
        // child into the same position.
        for (int i = 0; i < imageContainer.getChildCount(); ) {
            View childAt = imageContainer.getChildAt(i);
            if (childAt instanceof ImageView && childAt.getTag() != null && childAt.getTag() instanceof String) {
                imageContainer.removeViewAt(i);
            } else {
                i++;
            }
        }
        Toast.makeText(getActivity(), "با تشکر از مشارکت شما تصویر ارسالی پس از بررسی منتشر خواهد شد", Toast.LENGTH_SHORT).show();

    }

    /**
     * Builds one comment row; the avatar and name both open the commenter's profile through their
     * player id.
     */
    public final ViewGroup createCommentView(Comment comment) {
        ViewGroup commentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.row_point_rate, null);

        ImageView ivAvatar = commentView.findViewById(R.id.ivAvatar);
        TextView tvUserName = commentView.findViewById(R.id.tvUserName);
        TextView tvComment = commentView.findViewById(R.id.tvComment);
        RatingBar rtbPointRating = commentView.findViewById(R.id.rtbPointRating);

        tvUserName.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        tvComment.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());

        tvUserName.setText(comment.playerName);
        tvComment.setText(comment.text);
        rtbPointRating.setRating(comment.rate);

        AvatarHelper.loadAvatar(getActivity(), ivAvatar, comment.playerId, R.drawable.ic_avatar);
        ivAvatar.setOnClickListener(itr -> SessionHelper.downloadProfile(getActivity(), comment.playerId));
        tvUserName.setOnClickListener(itr -> SessionHelper.downloadProfile(getActivity(), comment.playerId));
        return commentView;
    }

    /**
     * Fetches one comments page, appends rows from startPoint onward, skips the current player's
     * comments and stores the page as commentsLayout's tag for the next request.
     */
    public final void loadComments(int page, int limit, int startPoint) {
        // Set before the request so bottom-reached events during the call don't start another.
        loadingComments = true;
        (ServiceFactory.getApiService())
                .getPointComments(poiItem.poi.getPriority(), 12009, page, limit)
                .enqueue(new Callback<CommentPage>() {
                    @Override
                    public void onResponse(Call<CommentPage> call, Response<CommentPage> itr) {
                        // loadingComments is cleared 300 ms later, which spaces out the next page
                        // request.
                        new Handler().postDelayed(() -> loadingComments = false, 300);
                        if (itr == null || itr.body() == null)
                            return;
                        // The stored page supplies currentPage and last to the next scroll event.
                        commentsLayout.setTag(itr.body());
                        List<Comment> commentList = itr.body().comments;
                        if (commentList != null && commentList.size() > 0) {
                            int playerId = UserProfile.getInstance(getContext()).getPlayerId();
                            for (int i = startPoint; i < commentList.size(); i++) {
                                Comment comment = commentList.get(i);
                                // The player's own comment is already pinned at the top by
                                // loadPoiDetails, so it is not added twice.
                                if (comment.playerId != playerId) {
                                    ViewGroup commentView = createCommentView(comment);
                                    commentsLayout.setVisibility(View.VISIBLE);
                                    commentsLayout.addView(commentView);
                                }

                            }
                        } else {
                            commentsLayout.getChildCount();
                        }
                    }

                    @Override
                    public void onFailure(Call<CommentPage> call, Throwable t) {
                        // On failure the guard is cleared at once, so the next bottom-reached
                        // event can retry the same page.
                        loadingComments = false;
                        t.printStackTrace();
                    }

                });

    }

    /**
     * Queues the comment and rating and thanks the user; a whitespace-only comment such as three
     * spaces is sent as an empty string.
     */
    public final void submitComment(int rating, String comment) {
        if (comment.length() > 0 && comment.trim().length() == 0) {
            new JobQueue(getContext()).enqueuePointComment(poiItem.poi.getPointId(), "", rating);
        } else
            new JobQueue(getContext()).enqueuePointComment(poiItem.poi.getPointId(), comment, rating);

        Toast.makeText(getActivity(), "با تشکر از مشارکت شما نظر شما پس از بررسی منتشر خواهد شد", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a 32 dp right-aligned row with the item's name and label, the label carrying a tinted
     * right icon, and raises the peek height by the same 32.
     */
    public final View createPlayerItemView(BottomSheetLayoutPlayerItem item) {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.RIGHT);

        // Reads the theme's selectable background so the row shows the standard touch feedback.
        int[] attrs = new int[]{R.attr.selectableItemBackground};

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);

        view.setBackgroundResource(backgroundResource);

        TextView nameView = new TextView(getContext());

        nameView.setText(item.name);
        nameView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        nameView.setPadding(
                0,
                0,
                ViewUtils.dpToPx(getContext(), 12),
                0
        );
        nameView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        nameView.setTextColor(getResources().getColor(R.color.theme_color));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.addView(nameView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        TextView labelView = new TextView(getContext());
        labelView.setText(item.label);
        labelView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        labelView.setPadding(
                0,
                0,
                ViewUtils.dpToPx(getContext(), 48),
                0
        );

        labelView.setCompoundDrawablePadding(ViewUtils.dpToPx(getContext(), 12));
        labelView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        labelView.setTextColor(getResources().getColor(R.color.text));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        labelView.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                getResources().getDrawable(item.rightDrawableResId),
                null
        );
        labelView.getCompoundDrawables()[2].mutate().setColorFilter(
                getResources().getColor(R.color.theme_color),
                PorterDuff.Mode.SRC_ATOP
        );
        view.addView(labelView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        view.setOnClickListener(clickView -> {
            if (item.action == null)
                return;
            // The action is posted rather than run directly, so it runs after the click has
            // finished dispatching.
            new Handler().post(item.action);
        });
        addRow(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(getContext(), 32)
        ));

        addPeekHeight(32);
        return view;
    }

    /**
     * Adds an 84 dp thumbnail tagged with its file path; a tap offers to remove it through a
     * message dialog.
     */
    public void addImageThumbnail(Bitmap bitmap, String path) {
        // Returns quietly if the loader was never built or the fragment is detached, since a crop
        // result can arrive late.
        if (imageContainer == null || getContext() == null)
            return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewUtils.dpToPx(getContext(), 84),
                ViewUtils.dpToPx(getContext(), 84)
        );
        params.setMargins(ViewUtils.dpToPx(getContext(), 8), 0, 0, 0);
        ImageView imageView = new ImageButton(getContext());
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageBitmap(bitmap);
        imageView.setBackgroundResource(R.drawable.box_routing_location_detail);
        // The path tag is what uploadSelectedImages collects and what marks this child as a
        // removable thumbnail.
        imageView.setTag(path);
        imageView.setOnClickListener(view -> {
            new MessageDialog(
                    getActivity(),
                    null,
                    "آیا می\u200cخواهید این تصویر را حذف کنید؟",
                    null,
                    null,
                    new MessageDialog.DialogButton(
                            "حذف",
                            R.color.red,
                            new DismissAndRemoveTask(this, view)
                    ),
                    new MessageDialog.DialogButton(
                            "لغو",
                            R.color.theme_color,
                            new DismissOnlyTask(this)
                    ),
                    null
            );
        });
        imageContainer.addView(imageView);
    }

    /**
     * Drives the photo flow: camera and gallery results both go to cropping with code 6003, and
     * the crop result becomes a thumbnail; results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 6002
                    && data != null) {
                pickedImagePath = ImageUtils.cropPickedImage(
                        getActivity(),
                        this,
                        data,
                        6003
                );
            } else if (requestCode == 6001) { // crop the image taken by the camera
                pickedImagePath = ImageUtils.cropImageFromPath(
                        getActivity(),
                        this,
                        cameraImagePath,
                        6003
                );
            } else if (requestCode == 6003) { // show the cropped image as a thumbnail
                // BitmapFactory.decodeFile returns null when the file can't be decoded, which
                // leaves an empty thumbnail that still carries the path.
                addImageThumbnail(
                        BitmapFactory.decodeFile(pickedImagePath),
                        pickedImagePath
                );
                // Removes the camera's original once its crop is shown; after a gallery pick
                // cameraImagePath may still be null, and new File(null) throws, which the catch
                // absorbs.
                try { // delete the camera image file
                    new File(cameraImagePath).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
