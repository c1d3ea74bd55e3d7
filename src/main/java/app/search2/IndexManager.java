/*
 * Shares one Lucene IndexWriter over the index under the app's databases directory among all
 * indexing and searching code, with reference counting. acquireWriter opens it on first use and
 * counts each caller, and release closes it when the count returns to zero, so every acquire must
 * be paired with one release, normally in a finally block. It also provides the Persian character
 * folding applied to both indexed text and query text, so that their terms match.
 */
package app.search2;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.util.StemmerUtil;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class IndexManager {

    /**
     * Single process-wide holder; the writer and count are only changed inside its synchronized
     * methods.
     */
    public static final IndexManager instance = new IndexManager();

    public IndexWriter writer;
    public AtomicInteger refCount = new AtomicInteger(0);

    public final IndexWriter openWriter(Context context) throws IOException {
        // This analyzer must agree with the one PointSearcher parses queries with, or indexed and
        // query terms will not match.
        PersianAnalyzer analyzer = new PersianAnalyzer(Version.LUCENE_36);
        File indexpath = new File(context.getApplicationInfo().dataDir + "/databases/tehranV2");
        FSDirectory dir = FSDirectory.open(indexpath);
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_36, analyzer);
        // Lucene allows one open writer per directory, so the code shown goes through
        // acquireWriter rather than calling this directly.
        return new IndexWriter(dir, config);
    }

    public synchronized
    IndexWriter acquireWriter(Context context) throws IOException {
        // Opened lazily; if openWriter throws, the count is not raised, so no release is owed.
        if (writer == null) {
            writer = openWriter(context);
        }
        refCount.incrementAndGet();
        return writer;
    }

    public synchronized
    void release() {
        // Only the release that brings the count to zero closes the writer, which also commits its
        // pending changes.
        if (refCount.decrementAndGet() == 0) {
            try {
                if (writer != null) {
                    writer.close();
                    refCount.set(0);
                    writer = null;
                }
            } catch (IOException e) {
                // If close fails the writer field is kept, so the next acquire reuses it instead
                // of opening another.
                e.printStackTrace();
            }
        }
    }

    /**
     * Works on a copy of the characters and keeps only the length normalizeChars returns, which
     * shrinks when marks are removed.
     */
    public static String normalize(String str) {
        char[] chars = str.toCharArray();
        int len = normalizeChars(chars, chars.length);
        return new String(chars, 0, len);
    }

    /**
     * Normalization for Persian
     */
    public static int normalizeChars(char s[], int len) {
        // Rewrites s in place over the first len characters and returns the new length: letter
        // variants fold to one form and Extended Arabic-Indic digits U+06F0 to U+06F9 become ASCII
        // digits.
        for (int i = 0; i < len; i++) {
            switch (s[i]) {
                case 'ي':
                    s[i] = 'ی';
                    break;
                case 'ك':
                    s[i] = 'ک';
                    break;
                case '\u06C0': // ۀ
                case 'ہ':
                    s[i] = 'ه';
                    break;
                case 'ئ':
                    s[i] = 'ی';
                    break;
                case 'آ':
                    s[i] = 'ا';
                    break;
                case '\u06D2': // ے
                    s[i] = 'ی';
                    break;
                case '\u0654': // ٔ
                    // The combining hamza above is dropped: StemmerUtil.delete shifts the tail
                    // left and returns len minus one, and i steps back so the character moved into
                    // position i is checked too. Example: three characters with the mark at index
                    // 1 give length 2.
                    len = StemmerUtil.delete(s, i, len);
                    i--;
                    break;
                case '\u06F1':
                    s[i] = '1';
                    break;
                case '\u06F2':
                    s[i] = '2';
                    break;
                case '\u06F3':
                    s[i] = '3';
                    break;
                case '\u06F4':
                    s[i] = '4';
                    break;
                case '\u06F5':
                    s[i] = '5';
                    break;
                case '\u06F6':
                    s[i] = '6';
                    break;
                case '\u06F7':
                    s[i] = '7';
                    break;
                case '\u06F8':
                    s[i] = '8';
                    break;
                case '\u06F9':
                    s[i] = '9';
                    break;
                case '\u06F0':
                    s[i] = '0';
                    break;
                default:
                    break;
            }
        }

        return len;
    }


}
