package com.selrovo.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class KaraokeStrokeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var strokeColor: Int = Color.BLACK

    // Stroke width as a fraction of the text size
    var strokeWidthRatio: Float = 0.14f

    override fun onDraw(canvas: Canvas) {
        // Kept so the fill pass can restore the colour after the stroke pass swaps it out.
        val originalColor = currentTextColor

        // Scales stroke width with font size, never thinner than 6px
        val calculatedStroke = (textSize * strokeWidthRatio).coerceAtLeast(6f)

        // 1. DRAW THE STROKE & OUTLINE SHADOW
        paint.style = Paint.Style.STROKE
        // Round joins and caps keep thick outlines from spiking at sharp glyph corners.
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        // For example, a 60px text size gives 8.4px, and a 30px text size gives 4.2px raised to
        // 6px.
        paint.strokeWidth = calculatedStroke

        // Dark drop shadow underneath the outline
        paint.setShadowLayer(10f, 4f, 4f, Color.argb(220, 0, 0, 0))
        setTextColor(strokeColor)
        super.onDraw(canvas) // Draws the stroke ring with its shadow

        // 2. DRAW THE TEXT FILL IN THE ORIGINAL COLOR
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0f
        paint.clearShadowLayer() // Stops the shadow from being drawn twice
        setTextColor(originalColor)
        // Drawn second so the fill covers the inner half of the stroke, leaving the outline only
        // outside the glyphs.
        super.onDraw(canvas) // Draws the fill on top of the stroke
    }
}
