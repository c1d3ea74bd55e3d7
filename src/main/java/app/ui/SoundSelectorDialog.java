/*
 * Bottom sheet for choosing a sound mode: off or one of two speakers. createContentView inflates
 * the layout and binds each row's icon and check mark. initDialog tints the icons, and
 * setupListeners checks the stored mode and creates the data saver handler. Each row click shows
 * only its own check, stores the mode, updates the handler, asks the fragment tagged "navigator"
 * to refresh its sound icon and dismisses the sheet.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import app.base.BaseBottomSheetDialog;
import app.location.CacheScope;
import app.map.PrefsStore;
import app.ixlafen.ui.NavigatorFragment;

import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.traffic.tehran.R;

public class SoundSelectorDialog extends BaseBottomSheetDialog {
    /**
     * Created in setupListeners. The click handlers use it, so they depend on that method having
     * run first.
     */
    public NavigatorDataSaverHandler dataSaverHandler;
    public View manView;
    public View womenView;
    public View offView;
    public ImageView manIcon;
    public View manCheck;
    public ImageView womenIcon;
    public View womenCheck;
    public ImageView offIcon;
    public View offCheck;

    @Override
    public void initDialog(Dialog dialog) {
        // All three icons get the same colour, drawn over their image with SRC_ATOP.
        manIcon.setColorFilter(getResources().getColor(R.color.sound_bar_icon), PorterDuff.Mode.SRC_ATOP);
        womenIcon.setColorFilter(getResources().getColor(R.color.sound_bar_icon), PorterDuff.Mode.SRC_ATOP);
        offIcon.setColorFilter(getResources().getColor(R.color.sound_bar_icon), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public View createContentView() {
        View contentView = View.inflate(getContext(), R.layout.navigator_sound_selector, null);

        manView = contentView.findViewById(R.id.vMan);
        womenView = contentView.findViewById(R.id.vWomen);
        offView = contentView.findViewById(R.id.vOff);

        manIcon = (ImageView) contentView.findViewById(R.id.ivMan);
        manCheck = contentView.findViewById(R.id.ivManCheck);

        womenIcon = (ImageView) contentView.findViewById(R.id.ivWomen);
        womenCheck = contentView.findViewById(R.id.ivWomenCheck);

        offIcon = (ImageView) contentView.findViewById(R.id.ivOff);
        offCheck = contentView.findViewById(R.id.ivOffCheck);

        return contentView;
    }

    @Override
    public void setupContent() {
        offView.setOnClickListener((v)->{
            offCheck.setVisibility(View.VISIBLE);
            womenCheck.setVisibility(View.INVISIBLE);
            manCheck.setVisibility(View.INVISIBLE);

            // Mode 0 is sound off, and modes 1 and 2 turn sound on with different speaker names.
            // setupListeners reads these same values back.
            PrefsStore.getInstance(getActivity()).putInt2(CacheScope.Navigator, "soundMode", 0);
            dataSaverHandler.setActiveSound(false);
            ((NavigatorFragment)getActivity().getSupportFragmentManager().findFragmentByTag("navigator")).updateSoundIcon();

            // The sheet closes 300 ms after the check changes. The icon refresh requires a
            // NavigatorFragment to be registered under the tag "navigator".
            new Handler().postDelayed( ()-> dismiss(), 300);
        });

        womenView.setOnClickListener((v)->{
            offCheck.setVisibility(View.INVISIBLE);
            womenCheck.setVisibility(View.VISIBLE);
            manCheck.setVisibility(View.INVISIBLE);

            PrefsStore.getInstance(getActivity()).putInt2(CacheScope.Navigator, "soundMode", 1);
            dataSaverHandler.setActiveSound(true);
            dataSaverHandler.setSpeaker("Ava");
            ((NavigatorFragment)getActivity().getSupportFragmentManager().findFragmentByTag("navigator")).updateSoundIcon();

            new Handler().postDelayed( ()-> dismiss(), 300);
        });

        manView.setOnClickListener((v)->{
            offCheck.setVisibility(View.INVISIBLE);
            womenCheck.setVisibility(View.INVISIBLE);
            manCheck.setVisibility(View.VISIBLE);

            PrefsStore.getInstance(getActivity()).putInt2(CacheScope.Navigator, "soundMode", 2);
            dataSaverHandler.setActiveSound(true);
            dataSaverHandler.setSpeaker("Omid");
            ((NavigatorFragment)getActivity().getSupportFragmentManager().findFragmentByTag("navigator")).updateSoundIcon();

            new Handler().postDelayed( ()-> dismiss(), 300);
        });
    }

    @Override
    public void setupListeners() {
        // With nothing stored, the default of 2 checks the manView row. An unknown value checks
        // nothing, and every other check keeps the visibility the layout gives it.
        int soundMode = PrefsStore.getInstance(getActivity()).getInt(CacheScope.Navigator, "soundMode", 2);
        switch (soundMode){
            case 0:
                offCheck.setVisibility(View.VISIBLE);
                break;
            case 1:
                womenCheck.setVisibility(View.VISIBLE);
                break;
            case 2:
                manCheck.setVisibility(View.VISIBLE);
                break;
        }

        dataSaverHandler = new NavigatorDataSaverHandler(getActivity());
    }
}
