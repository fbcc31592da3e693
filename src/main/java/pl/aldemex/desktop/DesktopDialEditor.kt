/*
 * Keeps a dial field's text and selection in step with user edits. While neither the old nor the
 * new text contains a letter, each edit is handed to DialFieldEditor through the two Value
 * conversions. Once letters appear, text is only stripped of control characters and cut to 128
 * characters, and each cursor is moved to match that cleaning. insert and deleteBeforeCursor build
 * the proposed text and send it through acceptInput.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.ui.DialFieldEditor

internal object DesktopDialEditor {
    data class Value(val text: String, val start: Int, val end: Int)

    /**
     * Text with any letter keeps everything except control characters, up to 128 characters; text
     * without letters goes through the dial number policy's entry filter.
     */
    private fun clean(text: String): String =
        if (text.any(Char::isLetter)) text.filterNot(Char::isISOControl).take(128) else ProductDialNumberPolicy.filterForEntry(text)

    private fun numeric(value: Value): DialFieldEditor.Value =
        DialFieldEditor.Value(value.text, value.start, value.end)

    private fun value(value: DialFieldEditor.Value): Value =
        Value(value.text, value.start, value.end)

    fun setTextCursorAtEnd(text: String): Value {
        val filtered = clean(text)
        return Value(filtered, filtered.length, filtered.length)
    }

    fun acceptInput(previous: Value, proposed: String, start: Int, end: Int): Value {
        if (!previous.text.any(Char::isLetter) && !proposed.any(Char::isLetter)) {
            return value(DialFieldEditor.acceptInput(numeric(previous), proposed, start, end))
        }
        val text = clean(proposed)
        // Maps a raw index in proposed to an index in the cleaned text by cleaning only the prefix
        // before it; e.g. "a\tb" with index 3 cleans to "ab", giving cursor 2. The cap keeps the
        // cursor inside the cleaned text.
        fun cursor(index: Int): Int = if (proposed.any(Char::isLetter)) {
            proposed.take(index).filterNot(Char::isISOControl).length.coerceAtMost(text.length)
        } else {
            ProductDialNumberPolicy.filterForEntry(proposed.take(index)).length.coerceAtMost(text.length)
        }
        return Value(text, cursor(start), cursor(end))
    }

    fun insert(previous: Value, input: String): Value {
        if (!previous.text.any(Char::isLetter) && !input.any(Char::isLetter)) {
            return value(DialFieldEditor.insert(numeric(previous), input))
        }
        val start = minOf(previous.start, previous.end)
        val end = maxOf(previous.start, previous.end)
        return acceptInput(previous, previous.text.take(start) + input + previous.text.drop(end), start + input.length, start + input.length)
    }

    fun deleteBeforeCursor(previous: Value): Value {
        // Nothing lies before the cursor, so the value is returned unchanged.
        if (previous.start == 0 && previous.end == 0) return previous
        var start = minOf(previous.start, previous.end)
        val end = maxOf(previous.start, previous.end)
        // Without a selection, the one character before the cursor is removed; with a selection,
        // exactly the selected range is removed.
        if (start == end) start -= 1
        return acceptInput(previous, previous.text.take(start) + previous.text.drop(end), start, start)
    }
}
