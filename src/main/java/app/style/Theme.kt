/*
 * Holds app-wide style state as singleton fields: fonts, sizes, paddings and colors. ThemeHelpers
 * turns a numeric style identifier into a typeface, text size, text color, badge color or shadow
 * color. Each helper subtracts one from the identifier before matching and returns a default for
 * unmatched values. Sizes start at zero and the fonts are lateinit, so startup code must assign
 * them before the helpers are used. The helpers also convert dp and sp to pixels and parse color
 * strings.
 */
package app.style

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import kotlin.math.ceil

object Theme
{
    // Each identifier is a style's ordinal plus one.
    object ThemeHelpers {
        /**
         * Rounds up, so any positive dp yields at least one pixel. For example, 1dp at density 1.5
         * gives 1.5, which becomes 2.
         */
        fun dpToPx(context: Context, dp: Float): Int {
            val factor = context.resources.displayMetrics.density
            return ceil(dp.toDouble() * factor).toInt()
        }

        /**
         * Uses scaledDensity, which includes the user's font scale, and returns the product
         * unrounded.
         */
        fun spToPx(context: Context, sp: Float): Float {
            val factor = context.resources.displayMetrics.scaledDensity
            return sp * factor
        }

        /**
         * Null returns the fallback. A leading # is passed to Color.parseColor, which throws
         * IllegalArgumentException on a bad format. Otherwise the string is read as decimal
         * "r,g,b" or "a,r,g,b", so "128,255,0,0" is red at alpha 128. Any other part count returns
         * the fallback. Parts with spaces or non-digits make toInt throw NumberFormatException.
         */
        fun parseColor(s: String?, fallback: Int?): Int? =
            when {
                s == null ->
                    fallback

                s.startsWith("#") ->
                    Color.parseColor(s)

                else -> {
                    val values = s.split(",")
                    when (values.size) {
                        3, 4 -> {
                            // Starts at zero and advances past the alpha slot only when four parts
                            // are present, so r, g and b are read from the right positions.
                            var offset = 0
                            val a =
                                if (values.size == 4) values[offset++].toInt() else 255
                            val r = values[offset++]
                            val g = values[offset++]
                            val b = values[offset++]
                            Color.argb(a, r.toInt(), g.toInt(), b.toInt())
                        }

                        else -> {
                            fallback
                        }
                    }
                }
            }

        /**
         * Identifiers 2 and 9 get white, 12 and 14 get colorSecondaryActive, and every other value
         * is transparent.
         */
        fun getBadgeColor(identifier: Int): Int {
            return when (identifier - 1) {
                1, 8 -> Color.WHITE
                11, 13 -> colorSecondaryActive
                else -> noBadgeColor
            }
        }

        /**
         * Identifier 2 gets a translucent grey shadow and 9 an opaque light grey. All others get
         * none.
         */
        fun getShadowColor(identifier: Int): Int {
            return when (identifier - 1) {
                1 -> Color.argb(0x3F, 0x70, 0x70, 0x70)
                8 -> Color.argb(0xFF, 0xE4, 0xE4, 0xE4)
                else -> Color.TRANSPARENT
            }
        }

        /**
         * Identifier 15 uses IconFont's regular font, because Unknown is not one of the solid
         * icons. It therefore needs IconFont.fontRegular to be set.
         */
        fun getTypeface(identifier: Int): Typeface {
            return when (identifier - 1) {
                0, 6, 8, 11, 12 -> getBoldTypeface()
                14 -> IconFont.IconLookup.getIconTypeface(IconFont.Icon.Unknown)
                else -> getDefaultTypeface()
            }
        }

        fun getBoldTypeface(): Typeface {
            return fontBold
        }

        fun getDefaultTypeface(): Typeface {
            return fontDefault
        }

        /**
         * For example, identifier 3 matches 2 and returns sizeCaptionSmall. Unmatched ids use
         * sizeBody, which stays 0 until assigned.
         */
        fun getTextSize(identifier: Int): Float {
            return when (identifier - 1) {
                2 -> sizeCaptionSmall
                3 -> sizeSubtitle
                4 -> sizeBodyLarge
                5 -> sizeBodySmall
                14 -> sizeHeadline
                else -> sizeBody
            }
        }

        /**
         * The color fields are read at call time, so later changes to colorPrimaryActive affect
         * subsequent calls.
         */
        fun getTextColor(identifier: Int): Int {
            return when (identifier - 1) {
                0, 6, 14 -> colorPrimaryActive
                9 -> colorTextMuted
                10 -> Color.LTGRAY
                else -> colorText
            }
        }

        /**
         * Keeps the RGB bits and replaces the top byte. An alpha of 0.5 gives 127.5, which
         * truncates to 0x7F.
         */
        fun withAlpha(color: Int, alpha: Float): Int {
            return (color and 0xffffff) or ((alpha * 255).toInt() shl 24)
        }
    }

    // Non-customizable constants
    private const val noBadgeColor = Color.TRANSPARENT

    // Read by getBoldTypeface and getDefaultTypeface, so it must be assigned before getTypeface
    // runs.
    lateinit var fontRegular: Typeface
    lateinit var fontBold: Typeface
    lateinit var fontDefault: Typeface

    // Modifiable sizes
    var sizeTiny = 0
    var sizeXs = 0
    var sizeSm = 0
    var sizeCaption = 0
    var sizeHeading = 0
    var sizeTitle = 0
    var sizeDisplay = 0

    // This and the Float sizes below are returned by getTextSize and default to zero.
    var sizeCaptionSmall: Float = 0F

    var sizeHeadline: Float = 0F
    var sizeSubtitle: Float = 0F
    var sizeBodyLarge: Float = 0F
    var sizeBodySmall: Float = 0F
    var sizeBody: Float = 0F

    var sizeFootnote: Float = 0F
    var sizeMicro: Float = 0F
    var sizeNano: Float = 0F
    var sizeLargest: Float = 0F
    var paddingSmall = 0
    var paddingMedium = 0
    var paddingLarge = 0

    val colorPrimary = Color.argb(255, 0, 155, 239)
    // Starts equal to colorPrimary but can be reassigned. The text-color helper reads this field,
    // not colorPrimary.
    var colorPrimaryActive = colorPrimary
    val colorSecondary = Color.argb(255, 252, 205, 0)
    var colorSecondaryActive = colorSecondary

    val colorError = Color.argb(255, 198, 0, 0)
    val colorText = Color.argb(255, 77, 77, 77)
    val colorTextMuted = Color.argb(255, 128, 128, 128)
    val colorBorder = Color.argb(255, 229, 229, 229)
    val colorBackground = Color.argb(255, 242, 242, 242)

    // Shares the background's value and is fixed once the object initializes.
    val colorSurface = colorBackground

    init {
        val colors = hashMapOf<Int, String>()
    }
}
