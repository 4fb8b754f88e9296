/*
 * Maps each Icon constant to a one-character glyph string and picks which of two icon typefaces
 * draws it. getIconGlyph reads the shared glyphs map, and getIconTypeface switches on the icon
 * alone. Both fonts are lateinit, so they must be assigned before any typeface lookup. Reading one
 * unassigned throws UninitializedPropertyAccessException.
 */
package app.style

import android.graphics.Typeface

object IconFont {

    /**
     * Returned only for CalendarMinusFull, CommentFull, HeartFull and PlayFull. Every other icon
     * gets fontRegular.
     */
    lateinit var fontSolid: Typeface
    lateinit var fontRegular: Typeface

    /**
     * Each value is built from one code point with Character.toChars. All of these code points are
     * below 0x10000, so each string is a single char. Heart/HeartFull and Comment/CommentFull
     * share a code point, so those pairs differ only in the typeface chosen by getIconTypeface.
     */
    val glyphs = mapOf(
        Icon.Unknown          to String(Character.toChars(0xF2FD)),
        Icon.ArrowLeft        to String(Character.toChars(0xF060)),
        Icon.ArrowsRotate     to String(Character.toChars(0xF021)),
        Icon.ChevronLeft      to String(Character.toChars(0xF053)),
        Icon.ChevronRight     to String(Character.toChars(0xF054)),
        Icon.CalendarPlus     to String(Character.toChars(0xF271)),
        Icon.CalendarMinusFull to String(Character.toChars(0xF272)),
        Icon.CalendarDays     to String(Character.toChars(0xF073)),
        Icon.Plus             to String(Character.toChars(0x2B)),
        Icon.Check            to String(Character.toChars(0xF00C)),
        Icon.User             to String(Character.toChars(0xF007)),
        Icon.UserPlus         to String(Character.toChars(0xF234)),
        Icon.Clock            to String(Character.toChars(0xF017)),
        Icon.Bell             to String(Character.toChars(0xF0F3)),
        Icon.Heart            to String(Character.toChars(0xF004)),
        Icon.HeartFull        to String(Character.toChars(0xF004)),
        Icon.Comment          to String(Character.toChars(0xF27A)),
        Icon.CommentFull      to String(Character.toChars(0xF27A)),
        Icon.CommentPlus      to String(Character.toChars(0xF4A8)),
        Icon.PaperPlaneTop    to String(Character.toChars(0xE20A)),
        Icon.PaperClipVertical to String(Character.toChars(0xE3C2)),
        Icon.Camera           to String(Character.toChars(0xF030)),
        Icon.CameraCircle     to String(Character.toChars(0xE103)),
        Icon.Xmark            to String(Character.toChars(0xF00D)),
        Icon.Edit             to String(Character.toChars(0xF044)),
        Icon.Image            to String(Character.toChars(0xF03E)),
        Icon.Trash            to String(Character.toChars(0xF1F8)),
        Icon.ShareFromSquare  to String(Character.toChars(0xF14D)),
        Icon.LocationCheck    to String(Character.toChars(0xF606)),
        Icon.Expand           to String(Character.toChars(0xF065)),
        Icon.PlayFull         to String(Character.toChars(0xF04B)),
    )

    /**
     * Every constant currently has an entry in glyphs. A new constant needs a matching map entry,
     * or getIconGlyph fails for it.
     */
    enum class Icon {
        Unknown,
        ArrowLeft,
        ArrowsRotate,
        ChevronLeft,
        ChevronRight,
        CalendarPlus,
        CalendarMinusFull,
        CalendarDays,
        Plus,
        Check,
        User,
        UserPlus,
        Clock,
        Bell,
        Heart,
        HeartFull,
        Comment,
        CommentFull,
        CommentPlus,
        PaperPlaneTop,
        PaperClipVertical,
        Camera,
        CameraCircle,
        Xmark,
        Edit,
        Image,
        Trash,
        ShareFromSquare,
        LocationCheck,
        Expand,
        PlayFull,
    }

    object IconLookup {

        fun getIconGlyph(symbol: Icon): String {
            // The !! throws NullPointerException when the icon has no entry in glyphs, rather than
            // returning an empty string.
            return glyphs[symbol]!!
        }

        fun getIconTypeface(symbol: Icon): Typeface {
            // The four listed icons draw from the solid font. Anything else, including any newly
            // added constant, falls through to the regular font.
            return when (symbol) {
                Icon.CalendarMinusFull,
                Icon.CommentFull,
                Icon.HeartFull,
                Icon.PlayFull,
                -> fontSolid

                else -> fontRegular
            }
        }
    }
}
