/*
 * Freehand drawing surface. In draw mode a gesture becomes a Stroke holding a Path to draw and its
 * points for hit testing; in deletable mode every touch event removes each stroke with a segment
 * near the finger. Strokes keep the colour set when they began, and later strokes are painted on
 * top.
 */
package com.velmezo.huaji.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View

/** Finger drawing; in deletable mode a touch erases the strokes it crosses. */
class MiddleDoodleView(context: Context?) : View(context) {
    class Stroke(val color: Int) {
        val path = Path()
        /**
         * Kept because a Path cannot be queried for its points; near() tests against these.
         */
        val points = ArrayList<PointF>()
    }

    val strokes = ArrayList<Stroke>()
    private var current: Stroke? = null
    private var color = Color.BLACK
    private var deletable = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        // Density 2 gives 16 px lines and a 32 px erase radius.
        strokeWidth = 8 * resources.displayMetrics.density
    }

    fun setColorParse(color: String) {
        this.color = Color.parseColor(color)
    }

    fun setDeletable(deletable: Boolean) {
        this.deletable = deletable
        // Dropping current keeps a later MOVE from extending a stroke begun before the switch.
        current = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        if (deletable) {
            // A stroke goes when the finger comes within two pen widths of one of its segments.
            strokes.removeAll { s -> s.points.indices.any { near(s.points[maxOf(it - 1, 0)], s.points[it], x, y) } }
        } else when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> current = Stroke(color).also {
                it.path.moveTo(x, y)
                it.points.add(PointF(x, y))
                strokes.add(it)
            }
            MotionEvent.ACTION_MOVE -> current?.run {
                path.lineTo(x, y)
                points.add(PointF(x, y))
            }
            else -> current = null
        }
        invalidate()
        // Returning true claims the gesture, so MOVE and UP events keep arriving.
        return true
    }

    /** Whether (x, y) lies within two pen widths of the segment a-b. */
    private fun near(a: PointF, b: PointF, x: Float, y: Float): Boolean {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val d = dx * dx + dy * dy
        // t is the point's projection onto a-b, clamped to the segment: for a=(0,0), b=(10,0) and
        // point (5,3), t = 0.5, the nearest point is (5,0) and the distance is 3.
        val t = if (d == 0f) 0f else (((x - a.x) * dx + (y - a.y) * dy) / d).coerceIn(0f, 1f)
        return PointF.length(a.x + t * dx - x, a.y + t * dy - y) < paint.strokeWidth * 2
    }

    override fun onDraw(canvas: Canvas) {
        for (s in strokes) {
            paint.color = s.color
            canvas.drawPath(s.path, paint)
        }
    }
}
