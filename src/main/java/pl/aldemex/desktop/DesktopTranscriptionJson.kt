package pl.aldemex.desktop

/**
 * Reads the flat JSON objects the recogniser helper prints, one per line. Every value comes back as
 * its text (numbers and booleans as written, strings unescaped); null leaves the key out, and a
 * nested object or array is refused.
 */
object DesktopTranscriptionJson {
    fun parse(text: String): Map<String, String> {
        val reader = Reader(text)
        val values = linkedMapOf<String, String>()
        reader.expect('{')
        if (!reader.take('}')) {
            do {
                val key = reader.string()
                reader.expect(':')
                reader.value()?.let { values[key] = it }
            } while (reader.take(','))
            reader.expect('}')
        }
        reader.end()
        return values
    }

    private class Reader(private val text: String) {
        private var index = 0

        private fun skip() {
            while (index < text.length && text[index] in " \t\r\n") index++
        }

        fun take(char: Char): Boolean {
            skip()
            if (index < text.length && text[index] == char) {
                index++
                return true
            }
            return false
        }

        fun expect(char: Char) = require(take(char)) { "Expected $char at $index" }

        fun end() {
            skip()
            require(index == text.length) { "Trailing data at $index" }
        }

        fun value(): String? {
            skip()
            require(index < text.length) { "Missing value" }
            if (text[index] == '"') return string()
            val start = index
            while (index < text.length && text[index] !in ",} \t\r\n") index++
            val word = text.substring(start, index)
            return when {
                word == "null" -> null
                word == "true" || word == "false" -> word
                NUMBER.matches(word) -> word
                else -> throw IllegalArgumentException("Unsupported value at $start")
            }
        }

        fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                require(index < text.length) { "Unterminated string" }
                val char = text[index++]
                when {
                    char == '"' -> return out.toString()
                    char == '\\' -> {
                        require(index < text.length) { "Unterminated escape" }
                        when (val escape = text[index++]) {
                            '"', '\\', '/' -> out.append(escape)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                require(index + 4 <= text.length) { "Short unicode escape" }
                                out.append(text.substring(index, index + 4).toInt(16).toChar())
                                index += 4
                            }
                            else -> throw IllegalArgumentException("Bad escape \\$escape")
                        }
                    }
                    char < ' ' -> throw IllegalArgumentException("Control character in string")
                    else -> out.append(char)
                }
            }
        }
    }

    private val NUMBER = Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")
}
