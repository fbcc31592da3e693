/*
 * Keeps a dial-number field's text and selection consistent with
 * ProductDialNumberPolicy.filterForEntry. Value holds text that the filter leaves unchanged, plus
 * a selection whose two ends may come in either order. insert and deleteBeforeCursor put the ends
 * in order and build new Values. acceptInput compares the field's new text with the previous Value
 * and reduces the difference to a single replacement range. It replays that range through insert
 * or deleteBeforeCursor and keeps the field's own selection only when the replay reproduces the
 * new text.
 */
package pl.aldemex.sip.ui;

import pl.aldemex.sip.call.ProductDialNumberPolicy;

/**
 * Porównuje jawne zmiany pola numeru z jego poprzednią finalną zawartością.
 */
public final class DialFieldEditor {
    private DialFieldEditor() {
    }

    public static final class Value {
        public final String text;
        public final int start;
        public final int end;

        public Value(String text, int start, int end) {
            // Every state passes here: the text must be a fixed point of the filter and both ends
            // must lie within 0..length, though start may exceed end.
            if (text == null
                    || !text.equals(ProductDialNumberPolicy.filterForEntry(text))
                    || start < 0
                    || end < 0
                    || start > text.length()
                    || end > text.length()) {
                throw new IllegalArgumentException("Invalid dial field state");
            }
            this.text = text;
            this.start = start;
            this.end = end;
        }

        public boolean canDelete() {
            // False only for a collapsed selection at position 0, where nothing lies before the
            // cursor.
            return start != end || start > 0;
        }
    }

    /** Zastępuje cały bufor przefiltrowanym ciągiem i umieszcza kursor na końcu. */
    public static Value setTextCursorAtEnd(String text) {
        String normalized = ProductDialNumberPolicy.filterForEntry(text);
        return new Value(normalized, normalized.length(), normalized.length());
    }

    /** Wstawia tylko znaki akceptowane przez filtr; pozostałe pomija. */
    public static Value insert(Value state, String insertion) {
        if (insertion == null || insertion.isEmpty()) {
            return state;
        }
        int start = Math.min(state.start, state.end);
        int end = Math.max(state.start, state.end);
        String prefix = state.text.substring(0, start);
        String suffix = state.text.substring(end);
        String accepted = "";
        // Each character is tested against the whole resulting text, so a rejected character does
        // not stop later ones from being tried.
        for (int index = 0; index < insertion.length(); index++) {
            String candidateAccepted = accepted + insertion.charAt(index);
            String candidate = prefix + candidateAccepted + suffix;
            if (candidate.equals(ProductDialNumberPolicy.filterForEntry(candidate))) {
                accepted = candidateAccepted;
            }
        }
        // If nothing is accepted, the state is returned untouched, selection included.
        if (accepted.isEmpty()) {
            return state;
        }
        // Replacing selection 1..3 of "12345" with accepted "9" gives "1945" with the cursor at 2.
        int cursor = start + accepted.length();
        return new Value(prefix + accepted + suffix, cursor, cursor);
    }

    /** Usuwa zaznaczenie albo znak przed kursorem. */
    public static Value deleteBeforeCursor(Value state) {
        if (!state.canDelete()) {
            return state;
        }
        int start = Math.min(state.start, state.end);
        int end = Math.max(state.start, state.end);
        // With a collapsed cursor, one character before it is removed; canDelete guarantees start
        // > 0 here, so deleteStart never goes negative.
        int deleteStart = start == end ? start - 1 : start;
        return new Value(
                state.text.substring(0, deleteStart) + state.text.substring(end),
                deleteStart,
                deleteStart);
    }

    /**
     * Wyznacza zmieniony zakres między poprzednim a nowym tekstem, stosuje go przez filtr
     * i zwraca finalny używalny stan.
     */
    public static Value acceptInput(Value previous, String finalText, int selectionStart, int selectionEnd) {
        // If only the selection moved, the new selection is kept, and the constructor still
        // range-checks it.
        if (previous.text.equals(finalText)) {
            return new Value(finalText, selectionStart, selectionEnd);
        }
        // Finds the longest common prefix: "12345" to "12945" gives 2.
        int prefixLength = 0;
        int prefixLimit = Math.min(previous.text.length(), finalText.length());
        while (prefixLength < prefixLimit
                && previous.text.charAt(prefixLength) == finalText.charAt(prefixLength)) {
            prefixLength++;
        }
        int oldEnd = previous.text.length();
        int newEnd = finalText.length();
        // Trims the common suffix without crossing the prefix; in that example oldEnd and newEnd
        // stop at 3, so the change is "3" replaced by "9".
        while (oldEnd > prefixLength
                && newEnd > prefixLength
                && previous.text.charAt(oldEnd - 1) == finalText.charAt(newEnd - 1)) {
            oldEnd--;
            newEnd--;
        }
        Value replacement = new Value(previous.text, prefixLength, oldEnd);
        String inserted = finalText.substring(prefixLength, newEnd);
        // An empty insertion means a pure deletion, and the range prefixLength..oldEnd is then
        // non-empty because the texts differ, so exactly that range is removed.
        Value candidate = inserted.isEmpty()
                ? deleteBeforeCursor(replacement)
                : insert(replacement, inserted);
        if (candidate.text.equals(previous.text) && !candidate.text.equals(finalText)) {
            // Filtr odrzucił całą zmianę; zostaje poprzedni stan.
            return previous;
        }
        // When the filter accepts the whole change, the field's selection is kept; a partial
        // acceptance returns the candidate with its cursor after the accepted characters.
        if (candidate.text.equals(finalText)) {
            return new Value(finalText, selectionStart, selectionEnd);
        }
        return candidate;
    }

}
