/*
 * Shows one of several bundled HTML texts in a WebView, chosen by the integer "type" argument read
 * in onCreate. createView reads the asset through loadAboutText and wraps the text in a page that
 * loads the app font from the assets folder and lays text out right-to-left and justified. The
 * page is then loaded with a null base URL.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import org.zenvevex.neshan.traffic.tehran.R;

public class AboutFragment extends Fragment {
    private int aboutType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before creation; a Bundle without "type" yields 0.
        aboutType = getArguments().getInt("type");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater);
    }

    private View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_about, null);

        WebView aboutWebView = (WebView) view.findViewById(R.id.aboutWebView);

        String aboutText = "";

        // On IOException the page is still shown, with an empty body.
        try {
            aboutText = loadAboutText(aboutType);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String content = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/" + getResources().getString(R.string.font_path) + "\")}"
                + " body {font-family: MyFont;font-size: 14px;direction:rtl;text-align: justify; padding:20px%}</style></head><body dir=\"rtl\">"
                + aboutText + "</body></html>";

        // From API 19 on, the charset is also given inside the MIME type.
        if (Build.VERSION.SDK_INT >= 19) {
            aboutWebView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);
        } else {
            aboutWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }

        return view;
    }

    private String loadAboutText(int type) throws IOException {
        String filePath = "";
        // The mapping runs in reverse: type 1 opens about/3.html and type 3 opens about/1.html.
        switch (type) {
            case 1:
                filePath = "about/3.html";
                break;

            case 2:
                filePath = "about/2.html";
                break;

            case 3:
                filePath = "about/1.html";
                break;
        }

        InputStream is = getActivity().getAssets().open(filePath);
        // The buffer is sized from available(), and the whole asset is then read with a single
        // read call.
        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();

        // The bytes are decoded with the platform default charset.
        return new String(buffer);
    }
}
