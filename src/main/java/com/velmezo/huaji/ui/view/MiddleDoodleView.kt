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
        strokeWidth = 8 * resources.displayMetrics.density
    }

    fun setColorParse(color: String) {
        this.color = Color.parseColor(color)
    }

    fun setDeletable(deletable: Boolean) {
        this.deletable = deletable
        current = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        if (deletable) {
            // A stroke goes when the finger comes within two pen widths of one of its points.
            strokes.removeAll { s -> s.points.any { PointF.length(it.x - x, it.y - y) < paint.strokeWidth * 2 } }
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
        return true
    }

    override fun onDraw(canvas: Canvas) {
        for (s in strokes) {
            paint.color = s.color
            canvas.drawPath(s.path, paint)
        }
    }
}
