package app.tts;

import i.d0;

import l.b;
import l.q.q;

public interface TtsService {

    /**
     * Sends the text and voice name as query parameters to the "tts" endpoint.
     */
    @l.q.e_2("tts")
    b<d0> synthesize(@q("string") String string, @q("voice") String voice);

}
