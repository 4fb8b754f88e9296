package app.util

import android.text.InputType
import android.widget.EditText

/**
 * Helpers for strings and edit fields
 */
object StringUtils {

    /**
     * Returns true for null or blank strings
     */
    @JvmStatic
    fun isBlank(value: String?): Boolean {
        // Null and whitespace-only strings both give true because the value is trimmed first.
        return trim(value).isNullOrEmpty()
    }

    /**
     * Trims whitespace from a string, or returns null
     * if the string is null
     */
    @JvmStatic
    fun trim(value: String?): String? {
        var trimmed: String? = null
        if (value != null)
            trimmed = value.trim()
        return trimmed
    }

    /**
     * Sets the input type for an edit field
     *
     * @param target    The target field
     * @param type      The field type as ordinal + 1
     */
    @JvmStatic
    fun setInputType(target: EditText?, type: Int) {
        // The field must exist
        if (target == null) {
            // A null field leaves nothing to change.
            return
        }

        // Remove the existing input type to change the field type
        target.inputType = InputType.TYPE_NULL

        // Example: type 16 gives ordinal 15, text class plus password variation, no capitals,
        // NO_SUGGESTIONS and no auto-complete.
        val ordinal = type - 1

        // Add the class and variation for the specific type
        target.inputType = target.inputType or when (ordinal) {

            // Multi-line text
            2 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE

            // URI
            3 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI

            // Postal address
            4 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS

            // Email
            8 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

            // Name types
            9, 10, 11, 12 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME

            // Telephone
            14 -> InputType.TYPE_CLASS_PHONE

            // Number
            18 -> InputType.TYPE_CLASS_NUMBER

            // Fall back to text
            else -> InputType.TYPE_CLASS_TEXT
        }

        // Hide password entries
        target.inputType = target.inputType or
                (if (ordinal == 15 || ordinal == 16) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0)

        // Capitalization, auto-correct and completion only apply to free text
        target.inputType = target.inputType or
                (if (ordinal != 0 && ordinal != 3 && ordinal != 8 && ordinal != 18
                        && ordinal != 15 && ordinal != 16)
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                else 0)
        // Ordinals 0, 3, 8, 15, 16 and 18 get NO_SUGGESTIONS instead of auto-correct.
        target.inputType = target.inputType or
                (if (ordinal != 0 && ordinal != 3 && ordinal != 8 && ordinal != 18
                        && ordinal != 15 && ordinal != 16)
                    InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        target.inputType = target.inputType or
                (if (ordinal != 0 && ordinal != 3 && ordinal != 8 && ordinal != 18
                        && ordinal != 15 && ordinal != 16)
                    InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                else 0)
    }

    /** True for a png file name, also for a sized copy such as "name.png.640". */
    @JvmStatic
    fun isPng(path: String): Boolean = path.endsWith(".png") || path.contains(".png.")
}
