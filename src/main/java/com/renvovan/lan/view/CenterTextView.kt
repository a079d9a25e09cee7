/*
 * Centers the text together with its compound drawables when gravity is exactly CENTER, by
 * resetting each drawable's bounds after the normal TextView draw. Horizontal and vertical offsets
 * come from the view size, padding, drawable sizes and measured text size, and are applied to the
 * left/right and top/bottom drawables.
 */
package com.renvovan.lan.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

class CenterTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * Reused by every onDraw call to receive the measured text bounds.
     */
    private val rect by lazy { Rect() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Only the exact combined CENTER value passes; CENTER_HORIZONTAL or CENTER_VERTICAL alone
        // leave the drawables untouched.
        if (gravity != Gravity.CENTER) {
            return
        }
        paint.getTextBounds(text.toString(), 0, text.toString().length, rect)
        val textWidth = rect.width()
        val textHeight = rect.height()
        val drawable = compoundDrawables
        val leftDrawable = drawable[0]
        val topDrawable = drawable[1]
        val rightDrawable = drawable[2]
        val bottomDrawable = drawable[3]
        var hOffset = (width - (leftDrawable?.intrinsicWidth ?: 0) - (rightDrawable?.intrinsicWidth
            ?: 0)) - paddingLeft - paddingRight
        // Half the width left over after the text, minus the drawable padding; e.g. width 300,
        // left icon 40, padding 10+10 and text 100 give 240, then (240-100)/2-8 = 62 with drawable
        // padding 8.
        hOffset = (hOffset - textWidth) / 2 - compoundDrawablePadding

        var vOffset = height - (topDrawable?.intrinsicHeight ?: 0) - (bottomDrawable?.intrinsicHeight
            ?: 0)
        vOffset = ((vOffset - paddingTop - paddingBottom - textHeight) / 2 - compoundDrawablePadding)

        if (leftDrawable != null) {
            leftDrawable.setBounds(
                hOffset,
                0,
                hOffset + leftDrawable.intrinsicWidth,
                leftDrawable.intrinsicHeight
            )
        }
        if (rightDrawable != null) {
            // The right drawable uses the negated offset, mirroring the left one.
            rightDrawable.setBounds(
                -hOffset,
                0,
                -hOffset + rightDrawable.intrinsicWidth,
                rightDrawable.intrinsicHeight
            )
        }
        if (topDrawable != null) {
            topDrawable.setBounds(0, vOffset, topDrawable.intrinsicWidth, vOffset + topDrawable.intrinsicHeight)
        }
        if (bottomDrawable != null) {
            bottomDrawable.setBounds(
                0,
                -vOffset,
                bottomDrawable.intrinsicWidth,
                -vOffset + bottomDrawable.intrinsicHeight
            )
        }
    }
}
