// Plain stand-in for the BehNevis Persian text shaper (not served here): Android shapes Persian text itself, so the
// text is returned as given.
package BehNevis;

public class MBFontViewer {

    public String ReShape(String text, boolean reverse) {
        return text;
    }
}
