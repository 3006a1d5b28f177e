/*
 * Turns touches into an ink bitmap that onDraw paints and signatureBitmap copies onto white.
 * ACTION_DOWN starts a stroke with a dot. Each ACTION_MOVE goes through addPoint, which filters
 * the speed, picks a width and draws a curve as many short lines through drawSegment. ACTION_UP
 * closes the stroke at the lifted point. The last* fields carry a stroke's state from one event to
 * the next, so every stroke needs a DOWN first. drawSegment creates the bitmap on first use, clear
 * drops it, and onSizeChanged copies it into one of the new size.
 */
package com.sydalio.avldelivery.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.sydalio.avldelivery.R
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max

/**
 * Draws a signature with the finger. Each stroke is smoothed into quadratic curves through the
 * midpoints of the touch points, and the pen thins from penMaxWidth toward penMinWidth the faster
 * the finger moves (velocity smoothed by velocityFilterWeight). A double tap clears when
 * clearOnDoubleClick is set.
 */
class SignatureView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * A DOWN that starts a stroke calls onStartSigning, each UP calls onSigned, and clear calls
     * onClear, including the clear done by a double tap; a DOWN that clears does not call
     * onStartSigning.
     */
    interface OnSignedListener {
        fun onStartSigning()
        fun onSigned()
        fun onClear()
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var penMinWidth: Float
    private var penMaxWidth: Float
    private var velocityFilterWeight: Float
    private var clearOnDoubleClick: Boolean
    private var onSignedListener: OnSignedListener? = null
    //What was drawn so far, transparent where nothing was drawn
    private var signBitmap: Bitmap? = null
    /**
     * Draws into signBitmap; the two are null together until the first segment and again after
     * clear.
     */
    private var signCanvas: Canvas? = null
    /**
     * The last raw touch point: the control point of the next curve and the reference for the
     * double-tap distance.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var lastMidX = 0f
    private var lastMidY = 0f
    private var lastTime = 0L
    private var lastVelocity = 0f
    /**
     * The width given as the start of the next curve.
     */
    private var lastWidth = 0f
    /**
     * Time of the last DOWN that started a stroke, or 0 after a double-tap clear, so a third quick
     * tap draws instead of clearing again.
     */
    private var lastDownTime = 0L

    init {
        val density = resources.displayMetrics.density
        val a = context.obtainStyledAttributes(attrs, R.styleable.SignatureView)
        try {
            paint.color = a.getColor(R.styleable.SignatureView_penColor, Color.BLACK)
            // Defaults are in dp: with density 2 the pen runs from 4 px to 10 px.
            penMinWidth = a.getDimension(R.styleable.SignatureView_penMinWidth, 2 * density)
            penMaxWidth = a.getDimension(R.styleable.SignatureView_penMaxWidth, 5 * density)
            velocityFilterWeight = a.getFloat(R.styleable.SignatureView_velocityFilterWeight, 0.9f)
            clearOnDoubleClick = a.getBoolean(R.styleable.SignatureView_clearOnDoubleClick, false)
        } finally {
            // Recycled in finally, so the typed array is released even if reading an attribute
            // throws.
            a.recycle()
        }
        // Round caps and joins let the many short lines of a curve meet without gaps or corners.
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
    }

    /**
     * A copy of what was drawn on a white background (JPEG keeps no transparency).
     */
    val signatureBitmap: Bitmap
        get() {
            // Each read allocates a new bitmap; max with 1 keeps createBitmap from getting a zero
            // size before layout, which it rejects.
            val bitmap = Bitmap.createBitmap(max(width, 1), max(height, 1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            signBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
            return bitmap
        }

    fun setOnSignedListener(listener: OnSignedListener) {
        onSignedListener = listener
    }

    fun clear() {
        // With both null, drawSegment makes a fresh transparent bitmap on the next stroke.
        signBitmap = null
        signCanvas = null
        invalidate()
        onSignedListener?.onClear()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while disabled lets the event go elsewhere and draws nothing.
        if (!isEnabled) return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking the gesture over once the finger moves.
                parent?.requestDisallowInterceptTouchEvent(true)
                // A second tap close in time and place to the first one
                if (clearOnDoubleClick && event.eventTime - lastDownTime < ViewConfiguration.getDoubleTapTimeout()
                    && hypot(x - lastX, y - lastY) < ViewConfiguration.get(context).scaledDoubleTapSlop) {
                    lastDownTime = 0L
                    clear()
                    return true
                }
                lastDownTime = event.eventTime
                lastX = x
                lastY = y
                lastMidX = x
                lastMidY = y
                lastTime = event.eventTime
                lastVelocity = 0f
                // A stroke starts halfway between the thinnest and thickest pen, e.g. 7 px for 4
                // and 10 px, with no speed carried over from the last stroke.
                lastWidth = (penMinWidth + penMaxWidth) / 2
                onSignedListener?.onStartSigning()
                // A zero-length segment leaves a dot, so a single tap still marks the pad.
                drawSegment(x, y, x, y, lastWidth, lastWidth)
            }
            MotionEvent.ACTION_MOVE -> {
                addPoint(x, y, event.eventTime)
            }
            MotionEvent.ACTION_UP -> {
                addPoint(x, y, event.eventTime)
                // Curves end at midpoints, so this straight piece draws the last half-step from
                // the final midpoint to where the finger lifted.
                drawSegment(lastMidX, lastMidY, x, y, lastWidth, lastWidth)
                onSignedListener?.onSigned()
            }
        }
        invalidate()
        // Returning true for DOWN is what keeps MOVE and UP coming to this view.
        return true
    }

    /**
     * Width follows the velocity in px/ms: penMaxWidth / (velocity + 1), never under penMinWidth.
     * The curve runs from the last midpoint, bent by the last point, to the new midpoint.
     */
    private fun addPoint(x: Float, y: Float, time: Long) {
        // At least 1 ms, so two events with the same timestamp do not divide by zero.
        val elapsed = max(time - lastTime, 1L)
        // Low-pass filter: with weight 0.9, a raw 2 px/ms after a last speed of 0 gives 1.8 px/ms.
        val velocity = velocityFilterWeight * (hypot(x - lastX, y - lastY) / elapsed) +
                (1 - velocityFilterWeight) * lastVelocity
        // With penMaxWidth 10 and penMinWidth 4: speed 0 gives 10, speed 1 gives 5, speed 1.8
        // gives 3.57, raised to 4.
        val newWidth = max(penMaxWidth / (velocity + 1), penMinWidth)
        val midX = (lastX + x) / 2
        val midY = (lastY + y) / 2
        // About one step per 2 px between midpoints, at least one: 9 px gives ceil(4.5) = 5 steps.
        val steps = max(ceil(hypot(midX - lastMidX, midY - lastMidY) / 2).toInt(), 1)
        var prevX = lastMidX
        var prevY = lastMidY
        for (i in 1..steps) {
            val t = i.toFloat() / steps
            val u = 1 - t
            // Quadratic Bezier point at t, from the last midpoint, pulled toward the last touch
            // point, to the new midpoint.
            val curX = u * u * lastMidX + 2 * u * t * lastX + t * t * midX
            val curY = u * u * lastMidY + 2 * u * t * lastY + t * t * midY
            // drawSegment averages its two widths, so step i is drawn at lastWidth + (newWidth -
            // lastWidth) * t / 2; from 8 toward 4 over 5 steps that is 7.6 down to 6.
            drawSegment(prevX, prevY, curX, curY, lastWidth, lastWidth + (newWidth - lastWidth) * t)
            prevX = curX
            prevY = curY
        }
        // Saved only after drawing, since the curve above still needs the previous point and
        // midpoint.
        lastX = x
        lastY = y
        lastMidX = midX
        lastMidY = midY
        lastTime = time
        lastVelocity = velocity
        lastWidth = newWidth
    }

    private fun drawSegment(fromX: Float, fromY: Float, toX: Float, toY: Float, fromWidth: Float, toWidth: Float) {
        if (signCanvas == null) {
            // Before layout the view has no size, so the segment is dropped.
            if (width <= 0 || height <= 0) return
            signBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            signCanvas = Canvas(signBitmap!!)
        }
        // One width per line, the mean of its two ends.
        paint.strokeWidth = (fromWidth + toWidth) / 2
        if (fromX == toX && fromY == toY) {
            signCanvas?.drawPoint(toX, toY, paint)
        } else {
            signCanvas?.drawLine(fromX, fromY, toX, toY, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keep what was drawn when the view is resized
        val old = signBitmap ?: return
        if (w <= 0 || h <= 0) return
        signBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        signCanvas = Canvas(signBitmap!!)
        // Copied at the top left, so a smaller size crops the ink at the right and bottom.
        signCanvas?.drawBitmap(old, 0f, 0f, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Transparent parts of the bitmap let the view's background show through.
        signBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }
}
