/*
 * Holds one text string in a public mutable field.
 */
package app.tts;

public class TtsText {

    public String string;

    public TtsText(String string){
        this.string = string;
    }
}
