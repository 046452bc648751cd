package app.ui.style

import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import app.core.TextDecoration
import app.core.alpha
import app.ui.geometry.Offset
import app.ui.geometry.Size
import app.ui.graphics.Brush
import app.ui.graphics.ColorUtils
import app.ui.graphics.DrawStyle
import app.ui.graphics.Fill
import app.ui.graphics.PaintDelegate
import app.ui.graphics.Shadow
import app.ui.graphics.ShaderBrush
import app.ui.graphics.SolidBrush
import app.ui.graphics.Stroke

/**
 * Text paint that remembers the last decoration, shadow, brush and draw style it applied, so
 * repeating an equal value skips the platform setters.
 */
class StyledTextPaint(
    flags: Int
) : TextPaint(flags) {

    var textDecoration: TextDecoration? = null
    var filterQuality: Int = 0
    var shadow: Shadow? = null
    var brush: Brush? = null
    var drawStyle: DrawStyle? = null
    var shaderState: State<*>? = null
    var shaderSize: Size? = null

    var paintDelegateCache: PaintDelegate? = null
    /**
     * Created on first access and reused for the life of this paint.
     */
    val paintDelegate: PaintDelegate
        get() = paintDelegateCache ?: PaintDelegate(this).also {
            paintDelegateCache = it
        }
    fun applyFilterQuality(value: Int) {
        // An equal value returns early, so the delegate is called only on a change.
        if (value == filterQuality) return
        paintDelegate.setFilterQuality(value)
        filterQuality = value
    }


    fun applyBrush(
        brush: Brush?,
        size: Long,
        alpha: Float
    ) {

        when (brush) {

            // Clearing the cached brush, size and state as well as the shader means the next
            // ShaderBrush always rebuilds.
            null -> {
                shaderState = null
                this.brush = null
                shaderSize = null
                shader = null
            }

            is SolidBrush -> {
                applyColor(brush.value.alpha(alpha))
            }

            is ShaderBrush -> {

                // A missing shaderSize never equals the packed size, so the first ShaderBrush
                // always counts as a change.
                val needsUpdate =
                    this.brush != brush ||
                            shaderSize?.packedValue != size

                // the sentinel size 9205357640488583168L keeps the previous shader
                if (needsUpdate && size != 9205357640488583168L) {

                    this.brush = brush
                    shaderSize = Size(size)

                    // The shader is created when value is read below, not at this point.
                    shaderState =
                        derivedStateOf {
                            brush.createShader(size)
                        }
                }

                // With the sentinel size and no earlier ShaderBrush, shaderState is null and the
                // shader is cleared.
                paintDelegate.setShaderValue(shaderState?.value as Shader?)

                FutureOwnerRef.applyAlpha(this, alpha)
            }
        }
    }

    fun applyDrawStyle(style: DrawStyle?) {

        // A null style leaves the current style unchanged.
        if (style == null) return
        if (drawStyle == style) return

        drawStyle = style

        when (style) {

            Fill -> {
                setStyle(Paint.Style.FILL)
            }

            is Stroke -> {

                // painting style 1 (stroke)
                paintDelegate.setStyle(1)
                paintDelegate.setStrokeWidth(style.width)

                paintDelegate.nativePaint.strokeMiter = style.miter

                paintDelegate.setStrokeCap(style.cap)
                paintDelegate.setStrokeJoin(style.join)

                // Switching to stroke also drops any path effect set earlier.
                paintDelegate.nativePaint.pathEffect = null
            }
        }
    }


    fun applyColor(color: Long) {

        // a value of 16L leaves the paint unchanged
        if (color == 16L) return

        setColor(ColorUtils.toArgb(color))

        // A solid color replaces any shader, so the brush cache is reset and the next ShaderBrush
        // rebuilds.
        shaderState = null
        brush = null
        shaderSize = null
        shader = null
    }


    fun applyShadow(shadow: Shadow?) {

        // A null shadow leaves the current shadow layer in place.
        if (shadow == null) return
        if (this.shadow == shadow) return

        this.shadow = shadow

        if (shadow == Shadow.None) {

            clearShadowLayer()

        } else {

            // Android removes the shadow layer when the radius is 0, so the smallest positive
            // float keeps a sharp shadow drawn.
            val radius =
                if (shadow.radius == 0f)
                    Float.MIN_VALUE
                else
                    shadow.radius

            setShadowLayer(
                radius,
                Offset.x(shadow.offset),
                Offset.y(shadow.offset),
                ColorUtils.toArgb(shadow.color)
            )
        }
    }


    fun applyTextDecoration(decoration: TextDecoration?) {

        if (decoration == null) return
        if (textDecoration == decoration) return

        textDecoration = decoration

        // bit 1 marks underline, bit 2 marks line-through
        val mask = decoration.mask

        // (mask or 1) == mask is true only when bit 1 is set. For example, mask 3 turns on both
        // flags and mask 2 turns on only strike-through.
        isUnderlineText =
            (mask or 1) == mask

        isStrikeThruText =
            (mask or 2) == mask
    }
}
