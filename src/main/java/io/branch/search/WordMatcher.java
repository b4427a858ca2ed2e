package io.branch.search;

/**
 * A word matches when it starts at index 0 or just after a boundary found by any of the
 * classifiers.
 */
public class WordMatcher {

    public interface Classifier {

        /**
         * Returns how many chars to skip past the character at a boundary
         * before the next word starts.
         *
         * @param cur current codepoint
         * @return number of characters
         */
        int charWidth(int cur);

        /**
         * Given previous, current and next codepoints, decides whether
         * the current codepoint is a suitable boundary for its usage class or not.
         *
         * @param prev previous codepoint
         * @param cur  current codepoint
         * @param next next codepoint
         * @return true if the current codepoint is suitable for this classifier
         */
        boolean isBoundary(int prev, int cur, int next);
    }

    /**
     * A classifier for UTF-16 surrogate boundaries.
     * A boundary is only found on the high surrogate character.
     */
    public static class SurrogateClassifier implements Classifier {

        @Override
        public boolean isBoundary(int prev, int cur, int next) {
            // Only the low 16 bits of cur are looked at.
            return Character.isHighSurrogate((char) cur);
        }

        @Override
        public int charWidth(int cur) {
            // Width 0 means the word may start at the high surrogate itself.
            return 0;
        }
    }

    /**
     * A classifier for finding word boundaries at case changes and at
     * transitions between letters and digits.
     */
    public static class WordBoundaryClassifier implements Classifier {

        @Override
        public boolean isBoundary(int prev, int cur, int next) {
            // In "my app" the space is a boundary because the next char is lowercase. In "fooBar"
            // 'B' is one, and in "a1b" 'b' is one.
            if (Character.isLowerCase(cur)) {
                return Character.isDigit(prev);
            } else if (Character.isLowerCase(next)) {
                return true;
            } else {
                return Character.isLowerCase(prev) ||
                        (Character.isDigit(prev) && Character.isUpperCase(cur)) ||
                        (Character.isUpperCase(prev) && Character.isDigit(cur));
            }
        }

        /**
         * Returns 0 for characters that belong to words, ie letters and digits,
         * and 1 for everything else.
         *
         * @param cur current codepoint.
         * @return either 0 or 1, depending on whether the current cp is a word char or not.
         */
        @Override
        public int charWidth(int cur) {
            return Character.isLetterOrDigit(cur) ? 0 : 1;
        }
    }

    /**
     * A classifier that starts a word at every character that is not a lower-case letter: at an
     * upper-case letter or digit itself, and after any other character.
     */
    public static class NonLowerCaseSplitter implements Classifier {

        @Override
        public boolean isBoundary(int prev, int cur, int next) {
            return !Character.isLowerCase(cur);
        }

        @Override
        public int charWidth(int cur) {
            return Character.isLetterOrDigit(cur) ? 0 : 1;
        }
    }

    public Classifier[] classifiers;

    public WordMatcher(Classifier... classifiers) {
        this.classifiers = classifiers;
    }

    /**
     * Compares chars, not code points. Returns -1 when the offset is at or past the end, or when
     * no boundary is found.
     */
    public static int indexOfBoundary(String s, int offset, Classifier classifier) {
        if (offset >= s.length()) {
            return -1;
        }

        int prev, cur, next;
        for (int i = offset; i < s.length(); i++) {
            prev = i == 0 ? -1 : (int) s.charAt(i - 1);
            cur = s.charAt(i);
            next = i + 1 == s.length() ? -1 : (int) s.charAt(i + 1);

            if (classifier.isBoundary(prev, cur, next)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks whether the word matches the input at the given offset, ignoring case.
     * Words that end inside a surrogate pair never match.
     *
     * @param s      input.
     * @param offset position in the input to compare at.
     * @param w      word we're trying to match against the input.
     * @return true if the word occurs at the offset, false otherwise.
     */
    public static boolean regionMatchesAt(String s, int offset, String w) {
        // 0xFFFF is not a surrogate, so a one-char word made of a lone low surrogate fails the
        // check below.
        char l1 = w.length() == 1 ? 0xFFFF : w.charAt(w.length() - 2); // 2 behind
        char l0 = w.charAt(w.length() - 1); // 1 behind
        if (Character.isHighSurrogate(l0)) {
            return false;
        } else if (Character.isLowSurrogate(l0) && !Character.isHighSurrogate(l1)) {
            return false; // cut between surrogates on a lower surrogate?
        }
        return s.regionMatches(true, offset, w, 0, w.length());
    }

    public static boolean containsIgnoreCase(String s, String w) {
        if (w.isEmpty()) {
            return true;
        }
        int l = w.length();
        // a match can only start at or before s.length() - l
        int p = s.length() - l;
        while (p >= 0) {
            if (s.regionMatches(true, p, w, 0, l)) {
                return true;
            } else {
                p--;
            }
        }
        return false;
    }

    public final int indexOfWord(String s, String w, Classifier classifier) {
        int i = -1;
        int j;
        do {
            // The first pass tries index 0. After that, the word starts at the boundary plus its
            // width. For a trailing space, j equals s.length(), and a non-empty word cannot match
            // there.
            j = i < 0 ? 0 : i + classifier.charWidth(s.charAt(i)); // find start of next word
            if (regionMatchesAt(s, j, w)) {
                return j;
            } else {
                // Searching from i + 1 stops the same boundary being found again, so the loop
                // always moves forward.
                i = indexOfBoundary(s, i + 1, classifier); // bump the pointer
            }
        } while (i >= 0);
        return -1;
    }

    /**
     * Checks whether a given word occurs in the input string, ignoring case,
     * starting at a boundary found by one of the classifiers.
     *
     * @param text string to search.
     * @param word word to look for.
     * @return true if the word occurs at a boundary, false otherwise.
     */
    public boolean matches(String text, String word) {
        // An empty text or word never matches.
        if (text.isEmpty() || word.isEmpty()) {
            return false;
        }
        // the next line helps with performance in the vast majority of cases
        if (!containsIgnoreCase(text, word)) {
            return false;
        }
        for (Classifier classifier : classifiers) {
            if (indexOfWord(text, word, classifier) >= 0) {
                return true;
            }
        }
        return false;
    }

}
