/*
 * Shows one of several bundled HTML pages in a WebView. onCreate reads the page code from the
 * "type" argument. onCreateView hands off to inflateAboutView, which loads the matching asset
 * through readAboutText, wraps it in a right-to-left HTML page that uses the app font, and passes
 * the result to the WebView.
 */
package app.addpoint;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

import org.zenvevex.neshan.traffic.tehran.R;

public class AboutFragment extends Fragment {

    public int aboutType;
    
    public final String readAboutText(int aboutCode) throws IOException {
    	String file_path = "";
    	// The codes map in reverse order: 1 reads about/3.html, 2 reads about/2.html and 3 reads
    	// about/1.html.
    	switch (aboutCode) {
		case 1:
			file_path = "about/3.html";
			break;
		case 2:
			file_path = "about/2.html";
			break;
		case 3:
			file_path = "about/1.html";
			break;
		default:
			break;
    	}
    	
    	InputStream is = getActivity().getAssets().open(file_path);
	    // The buffer size comes from available() and is filled by one read. The bytes are then
	    // decoded with the platform default charset.
	    int size = is.available();

	    byte[] buffer = new byte[size];
	    is.read(buffer);
	    is.close();
    	
    	return new String(buffer);    	
    }

    public final View inflateAboutView(LayoutInflater mInflater) {
        View v = mInflater.inflate(R.layout.fragment_about, null);
        WebView mWebView = (WebView) v.findViewById(R.id.aboutWebView);
        
        String about_text = "";
		// If the asset cannot be read, the exception is only logged and about_text stays empty, so
		// the page shows the styled shell with no body text.
		try {
			about_text = readAboutText(aboutType);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		String font_file_name = getResources().getString(R.string.font_path);
        String webText = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/" + font_file_name + "\")} body {font-family: MyFont;";
        webText += "font-size: 14px;direction:rtl;text-align: justify; padding:20px%";
        webText += "}</style></head><body dir=\"rtl\">";
        webText += about_text;
        webText += "</body></html>";
        
		// From KitKat on, the charset is also given in the MIME type. Older versions get plain
		// text/html with utf-8 passed as the encoding argument.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mWebView.loadDataWithBaseURL(null, webText, "text/html; charset=utf-8", "utf-8", null);
		}else {
			mWebView.loadDataWithBaseURL(null, webText, "text/html", "utf-8", null);
		}
        
        return v;
    }

    @Override
    public View onCreateView(LayoutInflater onCreateInflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateAboutView(onCreateInflater);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	aboutType = getArguments().getInt("type");
    }
}
