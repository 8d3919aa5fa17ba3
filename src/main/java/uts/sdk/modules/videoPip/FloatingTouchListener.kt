/*
 * Makes an overlay window draggable and clickable by rewriting its WindowManager.LayoutParams,
 * which are shared with the caller and changed in place. ACTION_DOWN records the window position
 * and the raw touch point. ACTION_MOVE past a 10px threshold starts a drag and places the window
 * at its start position plus the finger offset. ACTION_UP either snaps a dragged window to the
 * nearer side edge, clamped vertically, or treats the gesture as a click.
 */
package uts.sdk.modules.videoPip

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import kotlin.math.abs

class FloatingTouchListener(
    private val windowManager: WindowManager,
    private val layoutParams: WindowManager.LayoutParams,
    private val floatingView: View,
    private val screenWidth: Int,
    private val screenHeight: Int,
    private val clickCallback: (() -> Unit)?
) : View.OnTouchListener {
    /**
     * Snapshot taken at ACTION_DOWN; each move computes the position from these plus the total
     * offset, so truncating deltas to Int never accumulates error.
     */
    private var initialX: Int = 0
    private var initialY: Int = 0
    private var initialTouchX: Float = 0f
    private var initialTouchY: Float = 0f
    private var isDragging: Boolean = false
    private val safeMargin: Int = 20

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = layoutParams.x
                initialY = layoutParams.y
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                isDragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val currentX = event.rawX
                val currentY = event.rawY
                val deltaX: Float = currentX - initialTouchX
                val deltaY: Float = currentY - initialTouchY
                // Example: a finger moving 8px right and 12px down gives abs(deltaY) 12 > 10, so
                // dragging starts; exactly 10px does not.
                if (!isDragging && (abs(deltaX) > 10 || abs(deltaY) > 10)) {
                    isDragging = true
                }
                if (isDragging) {
                    layoutParams.x = initialX + deltaX.toInt()
                    layoutParams.y = initialY + deltaY.toInt()
                    windowManager.updateViewLayout(floatingView, layoutParams)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isDragging) {
                    snapToSide()
                    return true
                }
                if (clickCallback != null) {
                    try {
                        clickCallback.invoke()
                    } catch (e: Exception) {
                    }
                    return true
                }
                return false
            }
        }
        // Reached by ACTION_MOVE below the threshold and by other actions such as ACTION_CANCEL;
        // the event is consumed only if a drag is already running.
        return isDragging
    }

    /**
     * Example: with screenWidth 1080 and a 270px wide view at x=700, centerX is 835, right of 540,
     * so x becomes 1080-270-20=790.
     */
    private fun snapToSide() {
        val centerX: Int = layoutParams.x + floatingView.width / 2

        if (centerX < screenWidth / 2) {
            layoutParams.x = safeMargin
        } else {
            layoutParams.x = screenWidth - floatingView.width - safeMargin
        }

        // y is clamped to [safeMargin, screenHeight - height - safeMargin]; x needs no clamp
        // because both snap targets already lie inside the screen.
        val maxY: Int = screenHeight - floatingView.height - safeMargin
        if (layoutParams.y < safeMargin) {
            layoutParams.y = safeMargin
        } else if (layoutParams.y > maxY) {
            layoutParams.y = maxY
        }

        windowManager.updateViewLayout(floatingView, layoutParams)
    }
}
