/*
 * Multi-purpose holder whose storage field takes a different type for each use, with kind
 * recording the constructor's code. Backed by SharedPreferences it reads display flags, the night
 * setting and a JSON list of recent documents; backed by a BufferedInputStream it parses an Adobe
 * Font Metrics stream into a fontbox FontMetrics through readToken, readLine, readInt and
 * readFloat; backed by a fontio.FontCache it answers font lookups. Each method casts storage to
 * the type it needs, so calling one on a store built for another use fails with
 * ClassCastException.
 */
package app.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.tom_roush.fontbox.afm.CharMetric;
import com.tom_roush.fontbox.afm.FontMetrics;
import com.tom_roush.fontbox.afm.Ligature;
import com.tom_roush.fontbox.util.BoundingBox;

import ir.quarenex.khana.ReaderActivity;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentStore implements fontapi.FontSource {
    /**
     * Process-wide preferences store, created lazily by getInstance.
     */
    public static DocumentStore instance;
    /**
     * Set by every constructor; only toString reads it, treating 4 as meaning storage holds an
     * int[].
     */
    public final int kind;
    /**
     * The Object constructor stores its argument, the int one a new map and the Context one
     * SharedPreferences.
     */
    public Object storage;

    /**
     * The boolean is ignored and storage stays null until assigned.
     */
    public DocumentStore(int i, boolean z) {
        kind = i;
    }

    public DocumentStore(Object object, int i) {
        kind = i;
        storage = object;
    }

    /**
     * Kind 7 gets a plain HashMap and every other kind a ConcurrentHashMap.
     */
    public DocumentStore(int i) {
        kind = i;
        if (i != 7) {
            this.storage = new ConcurrentHashMap();
        } else {
            this.storage = new HashMap();
            new HashMap();
            new HashMap();
            new HashMap();
            new HashMap();
            new HashMap();
            new HashMap();
        }
    }

    /**
     * Opens the private preferences file read by the flag, night-mode and recent-list methods;
     * kind is 0.
     */
    public DocumentStore(Context context) {
        kind = 0;
        storage = context.getSharedPreferences("khana", Context.MODE_PRIVATE);
    }

    /**
     * Only space, tab, CR and LF count; -1 for end of stream does not, which ends the skip loops
     * in readToken and readLine.
     */
    public static boolean isWhitespace(int i) {
        return i == 32 || i == 9 || i == 13 || i == 10;
    }

    /**
     * Synchronized so concurrent first calls create a single instance. The application context is
     * kept when available so the singleton does not hold the caller's activity; later calls ignore
     * their argument.
     */
    public static synchronized DocumentStore getInstance(Context context) {
        if (instance == null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }
            instance = new DocumentStore(context);
        }
        return instance;
    }

    /**
     * Consumes the next token and requires it to be exactly a semicolon, as in C 32 ; WX 250 ;.
     * Because tokens split on whitespace only, a semicolon must stand apart from its value.
     */
    public static void expectSemicolon(StringTokenizer stringTokenizer) throws IOException {
        if (!stringTokenizer.hasMoreTokens()) {
            throw new IOException("CharMetrics is missing a semicolon after a command");
        }
        String command = stringTokenizer.nextToken();
        if (!";".equals(command)) {
            throw new IOException("Error: Expected semicolon in stream actual='" + command + "'");
        }
    }

    /**
     * Keys horizontal, rtl and dark_pages default to false when unset; any other key defaults to
     * true.
     */
    public final boolean getFlag(String key) {
        boolean defaultValue = !("horizontal".equals(key) || "rtl".equals(key) || "dark_pages".equals(key));
        return ((SharedPreferences) storage).getBoolean(key, defaultValue);
    }

    @Override
    public fontio.FontFile lookupFont(String name) throws EOFException {
        fontio.FontCache fontCache = (fontio.FontCache) storage;
        return fontCache.findFont(name);
    }

    /**
     * The value on forces night mode and system follows the device; off, the default, and any
     * other value give false.
     */
    public final boolean isNightMode(ReaderActivity activity) {
        String night = ((SharedPreferences) storage).getString("night", "off");
        if ("on".equals(night)) {
            return true;
        }
        if (!"system".equals(night)) {
            return false;
        }
        // Masks uiMode down to its night bits before comparing, since the field also carries the
        // UI type.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Reads the stream onward from its current position, so that position must be at
     * StartFontMetrics. Keys whose values are not kept are still read so the stream stays aligned
     * on the next key; text values take the rest of the line and numeric ones a single token.
     */
    public final FontMetrics parseAfm() throws IOException {
        FontMetrics afmFont = new FontMetrics();
        String token = readToken();
        if (!"StartFontMetrics".equals(token)) {
            throw new IOException("Error: The AFM file should start with StartFontMetrics and not '" + token + "'");
        }
        // The format version number is read and dropped.
        readFloat();
        // once a char metrics section was read, an unknown key ends parsing instead of failing
        boolean charMetricsRead = false;
        while (true) {
            token = readToken();
            if ("EndFontMetrics".equals(token)) {
                return afmFont;
            } else if ("FontName".equals(token)) {
                afmFont.setFontName(readLine());
            } else if ("FullName".equals(token)) {
                readLine();
            } else if ("FamilyName".equals(token)) {
                afmFont.setFamilyName(readLine());
            } else if ("Weight".equals(token)) {
                readLine();
            } else if ("FontBBox".equals(token)) {
                BoundingBox fontBBox = new BoundingBox();
                fontBBox.setLowerLeftX(readFloat());
                fontBBox.setLowerLeftY(readFloat());
                fontBBox.setUpperRightX(readFloat());
                fontBBox.setUpperRightY(readFloat());
                afmFont.setFontBBox(fontBBox);
            } else if ("Version".equals(token)) {
                readLine();
            } else if ("Notice".equals(token)) {
                readLine();
            } else if ("EncodingScheme".equals(token)) {
                afmFont.setEncodingScheme(readLine());
            } else if ("MappingScheme".equals(token)) {
                readInt();
            } else if ("EscChar".equals(token)) {
                readInt();
            } else if ("CharacterSet".equals(token)) {
                afmFont.setCharacterSet(readLine());
            } else if ("Characters".equals(token)) {
                readInt();
            } else if ("IsBaseFont".equals(token)) {
                Boolean.parseBoolean(readToken());
            } else if ("VVector".equals(token)) {
                readFloat();
                readFloat();
            } else if ("IsFixedV".equals(token)) {
                Boolean.parseBoolean(readToken());
            } else if ("CapHeight".equals(token)) {
                afmFont.setCapHeight(readFloat());
            } else if ("XHeight".equals(token)) {
                afmFont.setXHeight(readFloat());
            } else if ("Ascender".equals(token)) {
                afmFont.setAscender(readFloat());
            } else if ("Descender".equals(token)) {
                afmFont.setDescender(readFloat());
            } else if ("StdHW".equals(token)) {
                readFloat();
            } else if ("StdVW".equals(token)) {
                readFloat();
            } else if ("Comment".equals(token)) {
                String line = readLine();
                afmFont.addComment(line);
            } else if ("UnderlinePosition".equals(token)) {
                readFloat();
            } else if ("UnderlineThickness".equals(token)) {
                readFloat();
            } else if ("ItalicAngle".equals(token)) {
                afmFont.setItalicAngle(readFloat());
            } else if ("CharWidth".equals(token)) {
                readFloat();
                readFloat();
            } else if ("IsFixedPitch".equals(token)) {
                Boolean.parseBoolean(readToken());
            } else if ("StartCharMetrics".equals(token)) {
                // Exactly count lines follow, one metric each; e.g. C 32 ; WX 250 ; N space ;
                // gives code 32, width 250 and name space.
                int count = readInt();
                // A negative count makes new ArrayList throw IllegalArgumentException.
                ArrayList metrics = new ArrayList(count);
                for (int i = 0; i < count; i++) {
                    CharMetric charMetric = new CharMetric();
                    charMetric.setLigatures(new ArrayList());
                    // readLine skips leading whitespace, blank lines included, so each pass takes
                    // the next non-empty line.
                    String line2 = readLine();
                    StringTokenizer stringTokenizer = new StringTokenizer(line2);
                    try {
                        while (stringTokenizer.hasMoreTokens()) {
                            String command = stringTokenizer.nextToken();
                            if (command.equals("C")) {
                                charMetric.setCharacterCode(Integer.parseInt(stringTokenizer.nextToken()));
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("CH")) {
                                // CH takes the code in hexadecimal, so 41 gives 65.
                                charMetric.setCharacterCode(Integer.parseInt(stringTokenizer.nextToken(), 16));
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("WX")) {
                                charMetric.setWx(Float.parseFloat(stringTokenizer.nextToken()));
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("W0X")) {
                                // Vector and box values are parsed only to check and consume their
                                // tokens; nothing is stored.
                                Float.parseFloat(stringTokenizer.nextToken());
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("W1X")) {
                                Float.parseFloat(stringTokenizer.nextToken());
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("WY")) {
                                Float.parseFloat(stringTokenizer.nextToken());
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("W0Y")) {
                                Float.parseFloat(stringTokenizer.nextToken());
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("W1Y")) {
                                Float.parseFloat(stringTokenizer.nextToken());
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("W")) {
                                Float.parseFloat(stringTokenizer.nextToken());
                                Float.parseFloat(stringTokenizer.nextToken());
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("W0")) {
                                Float.parseFloat(stringTokenizer.nextToken());
                                Float.parseFloat(stringTokenizer.nextToken());
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("W1")) {
                                Float.parseFloat(stringTokenizer.nextToken());
                                Float.parseFloat(stringTokenizer.nextToken());
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("VV")) {
                                Float.parseFloat(stringTokenizer.nextToken());
                                Float.parseFloat(stringTokenizer.nextToken());
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("N")) {
                                charMetric.setName(stringTokenizer.nextToken());
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("B")) {
                                Float.parseFloat(stringTokenizer.nextToken());
                                Float.parseFloat(stringTokenizer.nextToken());
                                Float.parseFloat(stringTokenizer.nextToken());
                                Float.parseFloat(stringTokenizer.nextToken());
                                expectSemicolon(stringTokenizer);
                            } else if (command.equals("L")) {
                                // Its two operand tokens are consumed but not stored, so the added
                                // ligature has no fields set.
                                Ligature ligature = new Ligature();
                                stringTokenizer.nextToken();
                                stringTokenizer.nextToken();
                                charMetric.addLigature(ligature);
                                expectSemicolon(stringTokenizer);
                            } else {
                                // Any command not listed aborts the whole parse.
                                throw new IOException("Unknown CharMetrics command '" + command + "'");
                            }
                        }
                        metrics.add(charMetric);
                    } catch (NumberFormatException e) {
                        throw new IOException("Error: Corrupt AFM document:" + e);
                    }
                }
                // The count must match the lines present, since the token after them must be
                // EndCharMetrics.
                String endToken = readToken();
                if (!endToken.equals("EndCharMetrics")) {
                    throw new IOException("Error: Expected 'EndCharMetrics' actual '" + endToken + "'");
                }
                afmFont.setCharMetrics(metrics);
                charMetricsRead = true;
            } else {
                if (!charMetricsRead) {
                    throw new IOException("Unknown AFM key '" + token + "'");
                }
                return afmFont;
            }
        }
    }

    /**
     * Unlike readInt, a malformed number propagates as NumberFormatException, not IOException.
     */
    public final float readFloat() throws IOException {
        return Float.parseFloat(readToken());
    }

    /**
     * Turns a malformed integer into IOException, e.g. a bad StartCharMetrics count.
     */
    public final int readInt() throws IOException {
        String token = readToken();
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new IOException("Error parsing AFM document:" + e);
        }
    }

    /**
     * Skips whitespace including line breaks, then returns everything up to the next CR, LF or end
     * of stream, keeping inner and trailing spaces. At end of stream the -1 is cast and appended
     * as U+FFFF, so the result is never empty.
     */
    public final String readLine() throws IOException {
        StringBuilder sb = new StringBuilder(60);
        InputStream inputStream = (BufferedInputStream) this.storage;
        int i = inputStream.read();
        while (isWhitespace(i)) {
            i = inputStream.read();
        }
        sb.append((char) i);
        for (int i2 = inputStream.read(); i2 != -1 && i2 != 13 && i2 != 10; i2 = inputStream.read()) {
            sb.append((char) i2);
        }
        return sb.toString();
    }

    /**
     * Same leading skip as readLine but stops at any whitespace. On an exhausted stream it returns
     * the single character U+FFFF, which parseAfm treats as an unknown key.
     */
    public final String readToken() throws IOException {
        StringBuilder sb = new StringBuilder(24);
        InputStream inputStream = (BufferedInputStream) this.storage;
        int i = inputStream.read();
        while (isWhitespace(i)) {
            i = inputStream.read();
        }
        sb.append((char) i);
        for (int i2 = inputStream.read(); i2 != -1 && !isWhitespace(i2); i2 = inputStream.read()) {
            sb.append((char) i2);
        }
        return sb.toString();
    }

    /**
     * Reads the recent_list JSON array, empty by default. key and uri are required; name falls
     * back to document.pdf and page, count and time to 0. A malformed string or entry stops
     * parsing, and the entries read before it are still returned.
     */
    public final ArrayList loadRecent() {
        ArrayList recentEntries = new ArrayList();
        try {
            JSONArray array = new JSONArray(((SharedPreferences) this.storage).getString("recent_list", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                RecentEntry recentEntry = new RecentEntry();
                recentEntry.key = object.getString("key");
                recentEntry.name = object.optString("name", "document.pdf");
                recentEntry.uri = object.getString("uri");
                recentEntry.page = object.optInt("page");
                recentEntry.count = object.optInt("count");
                recentEntry.time = object.optLong("time");
                recentEntries.add(recentEntry);
            }
        } catch (JSONException ignored) {
        }
        return recentEntries;
    }

    /**
     * Rewrites the whole list, dropping every entry with that key, duplicates included; it saves
     * even when nothing matched.
     */
    public final void removeRecent(String key) {
        ArrayList entries = loadRecent();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            if (((RecentEntry) it.next()).key.equals(key)) {
                it.remove();
            }
        }
        saveRecent(entries);
    }

    /**
     * Stores entries in list order under recent_list, in the shape loadRecent reads. A
     * JSONException stops the loop and the array built so far is still saved. apply() writes to
     * disk asynchronously but updates the in-memory preferences at once.
     */
    public final void saveRecent(ArrayList list) {
        JSONArray array = new JSONArray();
        Iterator it = list.iterator();
        try {
            while (it.hasNext()) {
                RecentEntry recentEntry = (RecentEntry) it.next();
                array.put(new JSONObject().put("key", recentEntry.key).put("name", recentEntry.name).put("uri", recentEntry.uri).put("page", recentEntry.page).put("count", recentEntry.count).put("time", recentEntry.time));
            }
        } catch (JSONException ignored) {
        }
        ((SharedPreferences) this.storage).edit().putString("recent_list", array.toString()).apply();
    }

    @Override
    public final String toString() {
        // Only kind 4 holds an int[]; any other kind gets Object's default text.
        if (4 != this.kind) {
            return super.toString();
        }
        int[] indices = (int[]) this.storage;
        return String.format("FeatureTable[lookupListIndiciesCount=%d]", Integer.valueOf(indices.length));
    }
}
