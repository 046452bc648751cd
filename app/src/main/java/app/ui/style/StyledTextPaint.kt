/*
 * Extends the platform TextPaint so that Compose text-style values become Android paint settings.
 * Most apply methods compare their input with the last stored value and return early when it is
 * unchanged. Brush and color share state: applyColor drops any stored shader, and applyBrush
 * rebuilds a shader only when the brush or the size changes.
 */
package app.ui.style

import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.AndroidPaint
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativePaint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextDecoration
import kotlin.math.roundToInt

class StyledTextPaint(
    flags: Int
) : TextPaint(flags) {

    /**
     * These hold the last applied values, which let the apply methods skip repeated work; null
     * means nothing has been applied yet.
     */
    var textDecoration: TextDecoration? = null
    var filterQuality: Int = 0
    var shadow: Shadow? = null
    var brush: Brush? = null
    var drawStyle: DrawStyle? = null
    var shaderState: State<*>? = null
    var shaderSize: Size? = null

    /**
     * Created on the first read of paintDelegate and reused after that; it wraps this paint, so
     * its setters change this TextPaint.
     */
    var paintDelegateCache: AndroidPaint? = null
    val paintDelegate: AndroidPaint
        get() = paintDelegateCache ?: AndroidPaint(this).also {
            paintDelegateCache = it
        }
    /**
     * The field starts at 0, so applying 0 to a fresh paint does nothing; other values go through
     * filterQualityOf.
     */
    fun applyFilterQuality(value: Int) {
        if (value == filterQuality) return
        paintDelegate.filterQuality = filterQualityOf(value)
        filterQuality = value
    }


    fun applyBrush(
        brush: Brush?,
        size: Long,
        alpha: Float
    ) {

        when (brush) {

            null -> {
                shaderState = null
                this.brush = null
                shaderSize = null
                shader = null
            }

            is SolidColor -> {
                // Alpha is baked into the color: a color with alpha 0.8 and a brush alpha of 0.5
                // is set with alpha 0.4.
                applyColor(brush.value.modulate(alpha).value.toLong())
            }

            is ShaderBrush -> {

                // True on the first shader call because shaderSize is null, and whenever the brush
                // or the packed size differs from the stored ones.
                val needsUpdate =
                    this.brush != brush ||
                            shaderSize?.packedValue != size

                // Size.Unspecified keeps the previous shader
                if (needsUpdate && size != Size.Unspecified.packedValue) {

                    this.brush = brush
                    shaderSize = Size(size)

                    // derivedStateOf builds the shader on its first read and keeps it until state
                    // read inside createShader changes.
                    shaderState =
                        derivedStateOf {
                            brush.createShader(Size(size))
                        }
                }

                // If no shader was ever built, as after a first call with Size.Unspecified, this
                // sets a null shader.
                paintDelegate.shader = shaderState?.value as Shader?

                setAlpha(alpha)
            }
        }
    }

    fun applyDrawStyle(style: DrawStyle?) {

        if (style == null) return
        if (drawStyle == style) return

        drawStyle = style

        when (style) {

            Fill -> {
                setStyle(Paint.Style.FILL)
            }

            is Stroke -> {

                // painting style 1 (stroke)
                paintDelegate.style = PaintingStyle.Stroke
                // Width, miter, cap and join come from the Stroke, and any path effect already on
                // the paint is removed.
                paintDelegate.strokeWidth = style.width

                paintDelegate.nativePaint.strokeMiter = style.miter

                paintDelegate.strokeCap = style.cap
                paintDelegate.strokeJoin = style.join

                paintDelegate.nativePaint.pathEffect = null
            }
        }
    }


    fun applyColor(color: Long) {

        // Color.Unspecified leaves the paint unchanged
        if (color == Color.Unspecified.value.toLong()) return

        setColor(Color(color.toULong()).toArgb())

        // A solid color replaces any shader, so all brush state is dropped, and the next
        // ShaderBrush counts as changed and builds a new shader.
        shaderState = null
        brush = null
        shaderSize = null
        shader = null
    }


    fun applyShadow(shadow: Shadow?) {

        if (shadow == null) return
        if (this.shadow == shadow) return

        this.shadow = shadow

        if (shadow == Shadow.None) {

            clearShadowLayer()

        } else {

            // setShadowLayer removes the shadow when the radius is 0, so a zero blur uses the
            // smallest positive float to keep a sharp shadow.
            val radius =
                if (shadow.blurRadius == 0f)
                    Float.MIN_VALUE
                else
                    shadow.blurRadius

            setShadowLayer(
                radius,
                shadow.offset.x,
                shadow.offset.y,
                shadow.color.toArgb()
            )
        }
    }


    fun applyTextDecoration(decoration: TextDecoration?) {

        if (decoration == null) return
        if (textDecoration == decoration) return

        textDecoration = decoration

        // bit 1 marks underline, bit 2 marks line-through
        val mask = decoration.mask

        // With mask 2, (2 or 1) = 3, which is not 2, so there is no underline, while (2 or 2) = 2
        // turns on line-through.
        isUnderlineText =
            (mask or 1) == mask

        isStrikeThruText =
            (mask or 2) == mask
    }
}

// ui-graphics keeps FilterQuality's Int constructor internal; its values 0..3 are None, Low, Medium, High.
private fun filterQualityOf(value: Int): FilterQuality =
    when (value) {
        0 -> FilterQuality.None
        1 -> FilterQuality.Low
        2 -> FilterQuality.Medium
        else -> FilterQuality.High
    }

// ui-text's internal Color.modulate: multiplies the color's alpha by a brush alpha (NaN or >= 1 keeps it).
private fun Color.modulate(alpha: Float): Color =
    when {
        alpha.isNaN() || alpha >= 1f -> this
        else -> this.copy(alpha = this.alpha * alpha)
    }

// ui-text's internal TextPaint.setAlpha: a NaN alpha leaves the paint's alpha unchanged.
private fun TextPaint.setAlpha(alpha: Float) {
    if (!alpha.isNaN()) {
        // For example, 0.5 gives 127.5, which rounds to 128, and values above 1 are clamped to
        // 255.
        setAlpha((alpha.coerceIn(0f, 1f) * 255).roundToInt())
    }
}
