package io.branch.search;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single class that is used to normalize user input into a format suitable for querying app databases.
 */
public class TextNormalizer {

    /**
     * PUNCTUATION_TYPES holds separator categories and SPACE_TYPES holds punctuation categories.
     * normalize turns both into a space.
     */
    public static List<Integer> LETTER_TYPES = Arrays.asList(
            (int) Character.LOWERCASE_LETTER,
            (int) Character.UPPERCASE_LETTER,
            (int) Character.MODIFIER_LETTER,
            (int) Character.OTHER_LETTER
    );

    public static List<Integer> PUNCTUATION_TYPES = Arrays.asList(
            (int) Character.LINE_SEPARATOR,
            (int) Character.PARAGRAPH_SEPARATOR,
            (int) Character.SPACE_SEPARATOR
    );

    public static List<Integer> DIGIT_TYPES = Arrays.asList(
            (int) Character.DECIMAL_DIGIT_NUMBER
    );

    public static List<Integer> SPACE_TYPES = Arrays.asList(
            (int) Character.CONNECTOR_PUNCTUATION,
            (int) Character.DASH_PUNCTUATION,
            (int) Character.END_PUNCTUATION,
            (int) Character.FINAL_QUOTE_PUNCTUATION,
            (int) Character.INITIAL_QUOTE_PUNCTUATION,
            (int) Character.START_PUNCTUATION,
            (int) Character.OTHER_PUNCTUATION
    );

    /**
     * Checked before the category tests, so these entries override them. For example, "don't"
     * becomes "dont". The letters mapped here have no NFD decomposition to an ASCII base.
     */
    public static Map<Character, String> CHAR_REPLACEMENTS = new HashMap<Character, String>() {{
        // ignore apostrophe, period and underscore characters
        this.put('\'', "");
        this.put('.', "");
        this.put('_', "");

        // treat equals sign as space
        this.put('=', " ");

        // l.c. + u.c. for non letter alphabets
        this.put('\u0142', "l");
        this.put('\u00df', "ss");
        this.put('\u00e6', "ae");
        this.put('\u0153', "oe");
        this.put('\u00f8', "oe");
        this.put('\u0111', "d");
        this.put('\u00fe', "th");
        this.put('\u00f0', "d");
        this.put('\u0131', "i");
        this.put('\u0141', "L");
        this.put('\u00c6', "AE");
        this.put('\u0152', "OE");
        this.put('\u00d8', "OE");
        this.put('\u0110', "D");
        this.put('\u00de', "TH");
        this.put('\u00d0', "D");

        // Capital dotted I (U+0130) has been handled by the normalizer and will not be in our map
        // if we iterate over this correctly.
        this.put('I', "I");
    }};

    public static String normalize(String input, boolean ignoreCase) {
        // Null or empty input gives "".
        if (TextUtils.isEmpty(input)) return "";

        String text = input;
        // toLowerCase() uses the default locale.
        if (ignoreCase) {
            // lower-cased before the decomposition steps below
            text = input.toLowerCase();
        }
        // The output can be "" when every character is dropped.
        StringBuilder sb = new StringBuilder();
        // NFD splits accented letters into a base letter and a combining mark. Marks fit none of
        // the lists and are dropped, so with ignoreCase "Café-Bar" becomes "cafe bar". Chars are
        // read as UTF-16 units, so surrogate pairs and symbols such as '+' are dropped too.
        for (Character ch : Normalizer.normalize(text, Normalizer.Form.NFD).toCharArray()) {
            if (CHAR_REPLACEMENTS.containsKey(ch)) {
                sb.append(CHAR_REPLACEMENTS.get(ch));
                continue;
            }

            int charType = Character.getType(ch);
            if (LETTER_TYPES.contains(charType) || DIGIT_TYPES.contains(charType)) {
                // normalized letters, digits are okay
                sb.append(ch.toString());
            }
            if (SPACE_TYPES.contains(charType) || PUNCTUATION_TYPES.contains(charType) || charType == Character.CONTROL) {
                // Punctuation, separators and control characters replaced with a space
                sb.append(" ");
            }
        }
        // Replace multiple whitespace chars with a single space
        return sb.toString().replaceAll("\\s+", " ").trim();
    }
}
