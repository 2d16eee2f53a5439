/*
 * Draws timed karaoke lyrics onto a View. It picks one of several screens on each frame from the
 * playback position, the lyric list and the song metadata. Callers push state through setSongInfo,
 * setLyrics and updatePosition, and each of these calls invalidate so that onDraw runs again.
 * onDraw works out an effective position, chooses between the title card, the instrumental, outro
 * or intro badge, the countdown and the two lyric rows, and then hands off to one helper per
 * screen. The helpers share several mutable Paint objects, so each one sets text size, stroke
 * width and alpha on a paint before drawing with it.
 */
package com.selrovo.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.selrovo.app.R
import com.selrovo.app.audio.LyricLine

/**
 * Karaoke lyric renderer with a neon sweep highlight.
 *
 * Display state machine (evaluated in priority order):
 *  1. SONG-TITLE-CARD  → very beginning of the song (< titleCardDuration)
 *  2. COUNTDOWN        → long instrumental breaks (intro ≥ 3.5 s before the first line, gaps ≥ 4 s)
 *  3. LYRICS-FLOW      → two-line karaoke scrolling
 */
class KaraokeLyricView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Lines are expected in time order, because onDraw picks the first line whose end (plus the
     * snap margin) has not yet passed, and uses its index to pair rows.
     */
    private var lines: List<LyricLine> = emptyList()
    /**
     * Raw playback position in milliseconds; onDraw adds SYNC_LEAD_MS to it before comparing it
     * with any lyric or syllable times.
     */
    private var currentPositionMs = 0L

    /** Lyrics are drawn only while this is true. */
    var isSongPlaying = false

    // Song metadata for the title card
    private var songCode   = ""
    /**
     * A blank title suppresses the title card entirely, so playback goes straight to the badges or
     * lyrics.
     */
    private var songTitle  = ""
    private var songSinger = ""

    // Black outline stroke for regular text
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Stroke width and text size here are overwritten before every draw: drawLine scales the
        // width to the font, while drawCenterBadge and the song number set it to 6.
        style       = Paint.Style.STROKE
        strokeWidth = 10f
        strokeJoin  = Paint.Join.ROUND
        color       = Color.BLACK
        typeface    = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textAlign   = Paint.Align.CENTER
    }
    // White fill for regular (upcoming) text
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.FILL
        color       = Color.WHITE
        typeface    = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textAlign   = Paint.Align.CENTER
        setShadowLayer(8f, 2f, 4f, Color.argb(190, 0, 0, 0))
    }
    // Black outline for the highlighted (currently-singing) sweep
    private val highlightStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.STROKE
        strokeWidth = 10f
        strokeJoin  = Paint.Join.ROUND
        color       = Color.BLACK
        typeface    = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textAlign   = Paint.Align.CENTER
    }
    // Fill for the highlighted sweep on the first row
    private val highlightTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.FILL
        color       = ContextCompat.getColor(context, R.color.lyrics_highlight)
        typeface    = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textAlign   = Paint.Align.CENTER
        setShadowLayer(10f, 0f, 0f, ContextCompat.getColor(context, R.color.neon_cyan))
    }
    // Fill for the highlighted sweep on the second row
    private val highlightSecondaryTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.FILL
        color       = ContextCompat.getColor(context, R.color.lyrics_highlight_secondary)
        typeface    = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textAlign   = Paint.Align.CENTER
        setShadowLayer(10f, 0f, 0f, Color.parseColor("#FFD700"))
    }

    // Gold fill for centre badges and the song number
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style     = Paint.Style.FILL
        color     = ContextCompat.getColor(context, R.color.platinum_gold)
        typeface  = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }

    // ── Song Title Card paints ────────────────────────────────────────────────

    private val titleCardTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style     = Paint.Style.FILL
        color     = ContextCompat.getColor(context, R.color.platinum_gold)
        typeface  = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
        setShadowLayer(14f, 0f, 4f, Color.argb(220, 0, 0, 0))
    }
    private val titleCardSingerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style     = Paint.Style.FILL
        color     = Color.WHITE
        typeface  = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
        setShadowLayer(10f, 0f, 3f, Color.argb(200, 0, 0, 0))
    }
    private val titleCardStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style      = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        color      = Color.BLACK
        typeface   = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textAlign  = Paint.Align.CENTER
    }

    // ── Instrumental break paints ─────────────────────────────────────────────

    private val signalBadgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // No colour is fixed here; drawCountdownSignal assigns a lit or unlit colour before each
        // circle.
        style = Paint.Style.FILL
    }
    private val signalBadgeBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.STROKE
        strokeWidth = 3f
        color       = Color.BLACK
    }
    /**
     * Colour and size are set per frame in drawCountdownSignal, black on lit badges and
     * translucent white on unlit ones.
     */
    private val signalTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style     = Paint.Style.FILL
        typeface  = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }

    // ── Public API ────────────────────────────────────────────────────────────

    fun setSongInfo(code: String, title: String, singer: String) {
        songCode = code; songTitle = title; songSinger = singer
        invalidate()
    }
    /**
     * Resetting the position to 0 means a new lyric list starts on the title card until the next
     * updatePosition arrives.
     */
    fun setLyrics(newLines: List<LyricLine>) { lines = newLines; currentPositionMs = 0; invalidate() }
    /**
     * Expected to be called repeatedly during playback; each call schedules a full redraw, which
     * is what moves the sweep forward.
     */
    fun updatePosition(posMs: Long) { currentPositionMs = posMs; invalidate() }

    // ── Drawing ────────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Only render when the song is actively playing.
        if (!isSongPlaying) return

        // Every vertical position and size below is a fraction of the view height, so the layout
        // scales with the view instead of using fixed pixels.
        val W = width.toFloat()
        val H = height.toFloat()
        val centerX = W / 2f
        val effectivePos = currentPositionMs + SYNC_LEAD_MS

        // drawSongTitleCard lowers these shared paints' alpha during its fade, so they are
        // restored to opaque on every frame before the lyrics or badges use them.
        strokePaint.alpha = 255
        badgePaint.alpha = 255
        textPaint.alpha = 255

        // ── State 1: Song-title-card (song is starting, show metadata) ───────
        // Dynamically fits between 1.2 seconds and 4.5 seconds depending on
        // how early the very first lyric happens to start singing.
        val firstLineStart = if (lines.isNotEmpty()) lines[0].startMs else 10000L
        // The title card ends 2.2 s before the first line, clamped to 1.2 to 4.5 s. First line at
        // 5000 gives 2800; at 3000 it gives 800, raised to 1200; with no lines the default of
        // 10000 gives 7800, capped to 4500.
        val titleCardDuration = (firstLineStart - 2200L).coerceIn(1200L, 4500L)

        if (effectivePos < titleCardDuration && songTitle.isNotBlank()) {
            drawSongTitleCard(canvas, centerX, H, W, effectivePos, titleCardDuration)
            return
        }

        // ── No lyrics after title card = instrumental ────────────────────────
        if (lines.isEmpty()) {
            // This branch is reached only after the title card, so a song without lyrics shows its
            // metadata first and then this badge for the rest of playback.
            drawCenterBadge(canvas, centerX, H * 0.76f, H, "—  I N S T R U M E N T A L  —")
            return
        }

        // ── Find active line index ────────────────────────────────────────────
        var activeLineIndex = -1
        // A line stays active until SNAP_AFTER_MS after its end. With endMs 12000, an effective
        // position of 12250 still selects it, while 12301 moves on to the next line.
        for (i in lines.indices) {
            val l = lines[i]
            if (effectivePos <= l.endMs + SNAP_AFTER_MS) { activeLineIndex = i; break }
        }

        // ── Song outro ────────────────────────────────────────────────────────
        if (activeLineIndex == -1) {
            // No line qualified, so every line ended more than SNAP_AFTER_MS ago.
            drawCenterBadge(canvas, centerX, H * 0.76f, H, "—  O U T R O  —")
            return
        }

        val activeLine = lines[activeLineIndex]

        // Calculate the two-line display pairing (Even index = row 1, Odd index = row 2)
        val isRow1Singing = activeLineIndex % 2 == 0
        val row1Index: Int
        val row2Index: Int

        if (isRow1Singing) {
            row1Index = activeLineIndex
            row2Index = if (activeLineIndex + 1 < lines.size) activeLineIndex + 1 else -1
        } else {
            row2Index = activeLineIndex
            row1Index = if (activeLineIndex + 1 < lines.size) activeLineIndex + 1 else -1
        }

        // An index of -1 marks an empty row after the last line; the check leaves that row
        // undrawn.
        val row1Line = if (row1Index in lines.indices) lines[row1Index] else null
        val row2Line = if (row2Index in lines.indices) lines[row2Index] else null

        // ── State 2: Intro / interlude badge and countdown for long gaps ─────
        val row1Y = H * 0.70f
        val row2Y = H * 0.83f
        val fontSize = H * 0.082f
        val maxWidth = W * 0.94f

        // This value is negative once the active line has started, so neither the break label nor
        // the countdown can appear mid-line.
        val timeUntilActiveStart = activeLine.startMs - effectivePos
        val prevLineEnd = if (activeLineIndex > 0) lines[activeLineIndex - 1].endMs else 0L
        // A break qualifies when the first line starts at 3.5 s or later, or when a later line
        // starts at least 4 s after the previous line ends. The lyric rows below are still drawn
        // during a break, unhighlighted.
        val isSignificantBreak =
            (activeLineIndex == 0 && activeLine.startMs >= 3500L) ||
            (activeLineIndex > 0 && (activeLine.startMs - prevLineEnd) >= 4000L)

        if (isSignificantBreak) {
            // Example: with 5000 ms to go the label shows, at 2000 ms the countdown shows, and
            // below 200 ms nothing extra is drawn.
            if (timeUntilActiveStart > 3800L) {
                val label = if (activeLineIndex == 0) "—  I N T R O  —" else "—  I N T E R L U D E  —"
                drawCenterBadge(canvas, centerX, H * 0.54f, H, label)
            } else if (timeUntilActiveStart in 200L..3800L) {
                // The countdown sits about one font height above row 1, so it never overlaps the
                // lyrics.
                drawCountdownSignal(canvas, centerX, row1Y - fontSize * 1.05f, fontSize, timeUntilActiveStart)
            }
        }

        // ── State 3: Normal lyrics flow (Two-Line Karaoke) ───────────────────
        if (row1Line != null) {
            // Row 1 and row 2 use different highlight fills; both use the same outline and base
            // paints.
            drawLine(canvas, row1Line, row1Y, centerX, maxWidth, fontSize, effectivePos, H, highlightTextPaint)
        }
        if (row2Line != null) {
            drawLine(canvas, row2Line, row2Y, centerX, maxWidth, fontSize, effectivePos, H, highlightSecondaryTextPaint)
        }
    }

    private fun drawLine(
        canvas: Canvas,
        line: LyricLine,
        y: Float,
        centerX: Float,
        maxWidth: Float,
        defaultSize: Float,
        effectivePos: Long,
        viewHeight: Float,
        highlightPaint: Paint
    ) {
        val fullText = line.fullText
        // An empty line draws nothing, and the measureText division below is never reached with an
        // empty string.
        if (fullText.isEmpty()) return

        var fitSize = defaultSize
        textPaint.textSize = fitSize
        val totalTextW = textPaint.measureText(fullText)
        // The text is shrunk in proportion to fit maxWidth, never enlarged. Default 80 px
        // measuring 1200 px against a maxWidth of 1000 gives 66.67 px.
        if (totalTextW > maxWidth && totalTextW > 0f) {
            fitSize *= (maxWidth / totalTextW)
        }
        textPaint.textSize = fitSize

        strokePaint.textSize = textPaint.textSize
        // The outline width is 16 % of the fitted size, so thin fonts on long lines get a
        // proportionally thinner outline.
        strokePaint.strokeWidth = textPaint.textSize * 0.16f
        highlightStrokePaint.textSize = textPaint.textSize
        highlightStrokePaint.strokeWidth = strokePaint.strokeWidth
        highlightPaint.textSize = textPaint.textSize

        val animatedTotalW = textPaint.measureText(fullText)
        // Because the paints are centre-aligned, this left edge is where the highlight clip
        // starts, so the sweep grows from the left end of the centred text.
        val animationStartX = centerX - (animatedTotalW / 2f)

        // The stroke is drawn before the fill so the outline frames the glyphs and does not cover
        // them.
        canvas.drawText(fullText, centerX, y, strokePaint)
        canvas.drawText(fullText, centerX, y, textPaint)

        if (effectivePos >= line.startMs) {
            var highlightedWidth = 0f
            if (effectivePos > line.endMs) {
                // Once the line has ended, the whole width is highlighted even during the snap
                // margin, so the sweep does not stop short while the row is still shown.
                highlightedWidth = animatedTotalW
            } else {
                if (line.syllables.isNotEmpty()) {
                    for (syl in line.syllables) {
                        // Syllable indices are clamped to the text length so that substring cannot
                        // throw. A start index past the end index would still make substring
                        // throw, so syllables must keep start ≤ end.
                        val safeStartIdx = syl.charStartIndex.coerceIn(0, fullText.length)
                        val safeEndIdx = syl.charEndIndex.coerceIn(0, fullText.length)

                        val preText = fullText.substring(0, safeStartIdx)
                        val sylText = fullText.substring(safeStartIdx, safeEndIdx)

                        // Widths come from measuring the whole prefix, not by adding up syllable
                        // widths, so spacing between earlier characters is included in the offset.
                        val preW = textPaint.measureText(preText)
                        val sylW = textPaint.measureText(sylText)

                        // Syllables are walked in order. Finished ones push the width up to their
                        // end; the first running one adds a partial width and stops. Prefix 100 px
                        // plus a 40 px syllable at half its time gives 120 px.
                        if (effectivePos >= syl.endMs) {
                            highlightedWidth = preW + sylW
                        } else if (effectivePos >= syl.startMs) {
                            // Taking at least 1 ms avoids dividing by zero for syllables whose
                            // start and end are equal.
                            val duration = (syl.endMs - syl.startMs).toFloat().coerceAtLeast(1f)
                            val elapsed = (effectivePos - syl.startMs).toFloat()
                            val fraction = (elapsed / duration).coerceIn(0f, 1f)
                            highlightedWidth = preW + (sylW * fraction)
                            break
                        } else {
                            // The first syllable that has not started stops the loop, which keeps
                            // the width reached by the syllables before it.
                            break
                        }
                    }
                } else {
                    // Without syllable timing, the sweep moves linearly across the line's full
                    // duration. Halfway through a 4000 ms line, half the width is lit.
                    val duration = (line.endMs - line.startMs).toFloat().coerceAtLeast(1f)
                    val elapsed = (effectivePos - line.startMs).toFloat()
                    val fraction = (elapsed / duration).coerceIn(0f, 1f)
                    highlightedWidth = animatedTotalW * fraction
                }
            }

            if (highlightedWidth > 0f) {
                canvas.save()
                // The clip reaches 4 px left of the text so the outline's left edge is covered,
                // and it spans from 1.2 font sizes above the baseline to 0.4 below so that
                // ascenders and descenders fit.
                val clipRect = RectF(
                    animationStartX - 4f,
                    y - fitSize * 1.2f,
                    animationStartX + highlightedWidth,
                    y + fitSize * 0.40f
                )
                canvas.clipRect(clipRect)

                // The full line is redrawn in highlight paints, and only the clipped part shows,
                // which produces the left-to-right reveal.
                canvas.drawText(fullText, centerX, y, highlightStrokePaint)
                canvas.drawText(fullText, centerX, y, highlightPaint)

                // restore pairs with save, so the clip is undone before the next row is drawn.
                canvas.restore()
            }
        }
    }

    // ── Countdown signal — four numbered badges that light up in turn ────────

    private fun drawCountdownSignal(
        canvas: Canvas,
        centerX: Float,
        y: Float,
        fontSize: Float,
        timeUntilStart: Long
    ) {
        val circleCount = 4
        // Sizes follow the lyric font. At fontSize 80 the radius is 22.4, the spacing 62.72, and
        // the first centre sits 94.08 px left of centerX.
        val radius    = fontSize * 0.28f
        val spacing   = radius * 2.8f
        val startX    = centerX - ((circleCount - 1) * spacing / 2f)
        val timingTextSize = fontSize * 0.36f
        
        signalTextPaint.textSize = timingTextSize

        // Number of lit badges based on time remaining
        val litCount = when {
            // Badges light up every 900 ms. 3000 ms left lights one, 2000 lights two, 1500 lights
            // three, 500 lights all four. Above 3600 none are lit, yet the row is still drawn up
            // to 3800.
            timeUntilStart <= 900L  -> 4
            timeUntilStart <= 1800L -> 3
            timeUntilStart <= 2700L -> 2
            timeUntilStart <= 3600L -> 1
            else -> 0
        }

        for (i in 0 until circleCount) {
            val countNum = i + 1 // 1 to 4
            val cx = startX + i * spacing
            val isLit = countNum <= litCount

            if (isLit) {
                signalBadgePaint.color = ContextCompat.getColor(context, R.color.platinum_gold)
                signalTextPaint.color = Color.BLACK
                // Lit badges fill a circle 15 % larger than the border ring drawn next, so the
                // gold extends past the black outline.
                canvas.drawCircle(cx, y, radius * 1.15f, signalBadgePaint) // subtle scale up
            } else {
                signalBadgePaint.color = Color.argb(160, 20, 25, 35)
                signalTextPaint.color = Color.argb(200, 255, 255, 255)
                canvas.drawCircle(cx, y, radius, signalBadgePaint)
            }

            // Draw border ring
            canvas.drawCircle(cx, y, radius, signalBadgeBorderPaint)

            // Draw number vertically centered
            val textY = y - (signalTextPaint.fontMetrics.ascent + signalTextPaint.fontMetrics.descent) / 2f
            // Ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline down and centres the digit on y.
            canvas.drawText(countNum.toString(), cx, textY, signalTextPaint)
        }
    }


    // ── Minimalist centred badge (no heavy background boxes) ────────────────

    private fun drawCenterBadge(canvas: Canvas, centerX: Float, centerY: Float, viewHeight: Float, text: String) {
        // Badge text is 5.5 % of the view height and is not fitted to the width.
        val sz = viewHeight * 0.055f
        strokePaint.textSize = sz
        // The fixed width of 6 overrides the per-line width left by drawLine, because strokePaint
        // is shared.
        strokePaint.strokeWidth = 6f
        badgePaint.textSize = sz

        canvas.drawText(text, centerX, centerY, strokePaint)
        canvas.drawText(text, centerX, centerY, badgePaint)
    }

    // ── Song title card ───────────────────────────────────────────────────────

    /**
     * Shows song number, title and singer in the first few seconds.
     */
    private fun drawSongTitleCard(
        canvas: Canvas,
        centerX: Float,
        H: Float,
        W: Float,
        effectivePos: Long,
        dur: Long
    ) {
        // Fade out over the final 400ms
        val fadeStart = dur - 400L
        // Alpha drops linearly over the last 400 ms. With dur 2800 the fade starts at 2400, and
        // position 2600 gives 200/400 × 255 = 127.
        val alpha = if (effectivePos >= fadeStart) {
            ((dur - effectivePos).toFloat() / 400f).coerceIn(0f, 1f).let { (it * 255).toInt() }
        } else 255

        val numY    = H * 0.36f
        val titleY  = H * 0.46f
        val singerY = H * 0.58f

        // Song number — small, solid gold
        if (songCode.isNotBlank()) {
            val numSz = H * 0.042f
            strokePaint.textSize   = numSz
            strokePaint.strokeWidth = 6f
            badgePaint.textSize     = numSz
            strokePaint.alpha = alpha
            badgePaint.alpha   = alpha
            val numText = "NO. $songCode"
            canvas.drawText(numText, centerX, numY, strokePaint)
            canvas.drawText(numText, centerX, numY, badgePaint)
        }

        // Song title — large, solid gold with drop shadow, auto-shrink to fit
        var titleSz = H * 0.088f
        titleCardTitlePaint.textSize = titleSz
        // The uppercase form is measured because that is the text drawn, and uppercase glyphs can
        // be wider.
        val measuredW = titleCardTitlePaint.measureText(songTitle.uppercase())
        val availW = W * 0.88f
        if (measuredW > availW && measuredW > 0f) {
            titleSz *= (availW / measuredW)   // scale down to fit
        }
        titleCardTitlePaint.textSize   = titleSz
        titleCardTitlePaint.alpha      = alpha
        titleCardStrokePaint.textSize  = titleSz
        // One stroke paint serves both the title and the singer, so its size, width and alpha are
        // set again before each text.
        titleCardStrokePaint.strokeWidth = titleSz * 0.18f
        titleCardStrokePaint.alpha      = alpha
        canvas.drawText(songTitle.uppercase(), centerX, titleY, titleCardStrokePaint)
        canvas.drawText(songTitle.uppercase(), centerX, titleY, titleCardTitlePaint)

        // Singer — medium, solid white, auto-shrink to fit
        val singerText = if (songSinger.isBlank() || songSinger == "Unknown") "KARAOKE MASTER" else songSinger.uppercase()
        var singerSz = H * 0.052f
        titleCardSingerPaint.textSize = singerSz
        val singerMeasuredW = titleCardSingerPaint.measureText(singerText)
        val singerAvailW = W * 0.85f
        if (singerMeasuredW > singerAvailW && singerMeasuredW > 0f) {
            singerSz *= (singerAvailW / singerMeasuredW)   // scale down to fit
        }
        titleCardSingerPaint.textSize   = singerSz
        titleCardSingerPaint.alpha      = alpha
        titleCardStrokePaint.textSize   = singerSz
        titleCardStrokePaint.strokeWidth = singerSz * 0.15f
        titleCardStrokePaint.alpha      = alpha
        canvas.drawText(singerText, centerX, singerY, titleCardStrokePaint)
        canvas.drawText(singerText, centerX, singerY, titleCardSingerPaint)
    }

    companion object {
        // Advance word highlighting a bit into the future so the sweep runs slightly ahead of the playback position.
        private const val SYNC_LEAD_MS     = 60L
        /**
         * How long a line stays active after its endMs before the next line or the outro takes
         * over.
         */
        private const val SNAP_AFTER_MS    = 300L
    }
}
