/*
 * Robolectric tests for SlipRootView, covering single-child measuring, layout-param conversion,
 * the drag-right-to-finish gesture, back-key exit and the XML flags. show() attaches the root and
 * its child to a real activity. touch() builds MotionEvents and sends them to the root, storing
 * the gesture's downTime and last x/y in fields. drag() and release() read that state, so a
 * gesture always runs show, then drag, then release. Every timestamp comes from the main looper's
 * idle clock, so the pauses in drag set the gesture's speed.
 */
package ldk.util.slipview

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SlipRootViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = SlipRootView(activity)
    /**
     * Counts child clicks, so a test can tell a tap that reached the child from a drag the root
     * took over.
     */
    private var clicks = 0
    private val child = View(activity).apply { setOnClickListener { clicks++ } }
    /**
     * Set only on ACTION_DOWN, so every event of one gesture shares the same down time.
     */
    private var downTime = 0L
    private var x = 0f
    private var y = 0f

    /**
     * Advances the paused main looper; SystemClock.uptimeMillis moves with it, so the gaps between
     * events become real time differences.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    private fun show() {
        // Some tests add the child with their own params before show(); adding it again would
        // throw.
        if (child.parent == null) root.addView(child)
        activity.setContentView(root)
        idle(0)
    }

    private fun touch(action: Int, toX: Float, toY: Float) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        x = toX
        y = toY
        root.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    /** Presses at (fromX, fromY), moves by (dx, dy) in ten 10 ms steps, then holds still [hold] ms. */
    private fun drag(fromX: Float, fromY: Float, dx: Float, dy: Float, hold: Long = 0) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY)
        for (i in 1..10) {
            idle(10)
            touch(MotionEvent.ACTION_MOVE, fromX + dx * i / 10, fromY + dy * i / 10)
        }
        if (hold > 0) {
            idle(hold)
            // Repeats the last point after the pause, so the gesture ends still. Held drags slide
            // back when short, while unheld ones of similar length finish.
            touch(MotionEvent.ACTION_MOVE, x, y)
        }
    }

    /** Lifts the finger and lets the settle run its frames. */
    private fun release() {
        touch(MotionEvent.ACTION_UP, x, y)
        // Calls computeScroll by hand every 16 ms for 60 frames, about 960 ms, so the settle is
        // stepped to its end before the assertions.
        repeat(60) {
            root.computeScroll()
            idle(16)
        }
    }

    @Test
    fun measuresOneChildToItsSizeLessMarginsAndSkipsGoneChild() {
        // With -1 (match parent) and 400x300 exact specs, the child gets 400-10-30=360 by
        // 300-20-40=240, placed at (10, 20).
        root.addView(child, root.LayoutParams(-1, -1).apply { setMargins(10, 20, 30, 40) })
        child.visibility = View.GONE
        root.measure(exactly(400), exactly(300))
        root.layout(0, 0, 400, 300)
        // The gone child is skipped in layout, so its left stays 0.
        assertEquals(0, child.left)

        child.visibility = View.VISIBLE
        root.measure(exactly(400), exactly(300))
        root.layout(0, 0, 400, 300)
        assertEquals(360, child.measuredWidth)
        assertEquals(240, child.measuredHeight)
        assertEquals(10, child.left)
        assertEquals(20, child.top)
    }

    @Test
    fun measureRejectsZeroOrTwoChildrenAndInexactSpecs() {
        // The order matters: zero children throws, then one child with an AT_MOST width throws,
        // then two children throw even with exact specs.
        assertThrows(IllegalStateException::class.java) { root.measure(exactly(400), exactly(300)) }
        root.addView(child)
        assertThrows(IllegalStateException::class.java) {
            root.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), exactly(300))
        }
        root.addView(View(activity))
        assertThrows(IllegalStateException::class.java) { root.measure(exactly(400), exactly(300)) }
    }

    @Test
    fun childGetsSlipLayoutParamsFromAttributesByDefaultAndFromPlainParams() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.layout_width, "100px")
            .addAttribute(android.R.attr.layout_height, "match_parent")
            .addAttribute(android.R.attr.layout_marginLeft, "5px")
            .build()
        val fromXml = root.generateLayoutParams(attrs) as SlipRootView.LayoutParams
        assertEquals(100, fromXml.width)
        assertEquals(5, fromXml.leftMargin)

        root.addView(child)
        // A child added without params gets SlipRootView.LayoutParams that match the parent.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, (child.layoutParams as SlipRootView.LayoutParams).width)

        root.removeView(child)
        // Plain ViewGroup.LayoutParams are also converted to SlipRootView.LayoutParams.
        root.addView(child, ViewGroup.LayoutParams(-1, -1))
        assertTrue(child.layoutParams is SlipRootView.LayoutParams)

        root.removeView(child)
        root.addView(child, ViewGroup.MarginLayoutParams(-1, -1).apply { leftMargin = 30 })
        show()
        assertTrue(child.layoutParams is SlipRootView.LayoutParams)
        assertEquals(30, child.left)
        // The margin carried over from MarginLayoutParams: left 30 and right 0 make the child
        // width root.width - 30.
        assertEquals(root.width - 30, child.width)
    }

    @Test
    fun swipeFromMiddleTakesDragFromClickableChildAndFinishesPastThirtyPercent() {
        show()
        // Drags 150 px right and 10 px down, then holds 100 ms; the child tracks the finger
        // exactly, and the activity only finishes after release.
        drag(100f, 100f, 150f, 10f, hold = 100)
        assertEquals(150, child.left)
        assertFalse(activity.isFinishing)

        release()
        assertEquals(root.width, child.left)
        assertTrue(activity.isFinishing)
        // Finishing also cancels the pending activity transition.
        assertTrue(shadowOf(activity).hasCancelledPendingTransitions())
        // The root took the gesture, so the child never sees a click.
        assertEquals(0, clicks)
    }

    @Test
    fun shortFastFlingFinishesEvenWithSideMargins() {
        root.addView(child, ViewGroup.MarginLayoutParams(-1, -1).apply { setMargins(20, 0, 20, 0) })
        show()
        // 80 px in 100 ms with no hold, about 800 px/s, finishes despite 20 px side margins.
        drag(100f, 100f, 80f, 0f)
        release()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shortStillReleaseSlidesBackAndVerticalOrLeftwardDragsStayWithChild() {
        show()
        // A held 60 px drag is short enough to slide back to 0 on release.
        drag(100f, 100f, 60f, 0f, hold = 100)
        assertEquals(60, child.left)
        release()
        assertEquals(0, child.left)

        // Here 60 px down per 100 px right counts as not horizontal enough, and the next drag goes
        // left; both gestures stay with the child and end as clicks, giving 2.
        drag(100f, 100f, 100f, 60f)
        release()
        drag(200f, 100f, -100f, 0f)
        release()
        assertEquals(0, child.left)
        assertEquals(2, clicks)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun dragIsClampedBetweenZeroAndWidth() {
        show()
        drag(100f, 100f, 50f, 0f)
        // 20 - 100 = -80 clamps to 0; the next move clamps to root.width.
        touch(MotionEvent.ACTION_MOVE, 20f, 100f)
        assertEquals(0, child.left)
        touch(MotionEvent.ACTION_MOVE, root.width + 200f, 100f)
        assertEquals(root.width, child.left)
    }

    @Test
    fun edgeSwipeMovesChildWhenHorizontalScrollIsNotEaten() {
        // With this flag off, a drag from the middle goes to the child as a click, but one
        // starting at x=2 near the left edge is taken by the root.
        root.eatHorizontalScroll = false
        show()
        drag(100f, 100f, 150f, 0f, hold = 100)
        release()
        assertEquals(0, child.left)
        assertEquals(1, clicks)

        drag(2f, 100f, 150f, 0f, hold = 100)
        assertTrue(child.left > 100)
        release()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backKeyPlaysExitAnimationThenFinishes() {
        show()
        root.requestFocus()
        // Sent through the activity so the focused root receives it; true means consumed, and the
        // exit animation starts first.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertNotNull(root.animation)
        assertFalse(activity.isFinishing)
        // 400 ms lets the exit animation end, and finishing follows.
        idle(400)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backKeyIsNotConsumedWithoutEatBack() {
        root.eatBack = false
        show()
        // false means the key is passed on, and no finish follows.
        assertFalse(root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        idle(400)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun xmlAttributesSetFlagsAndDefaultToTrue() {
        val noBack = Robolectric.buildAttributeSet().addAttribute(R.attr.eatBack, "false").build()
        SlipRootView(activity, noBack).run {
            assertFalse(eatBack)
            assertTrue(eatHorizontalScroll)
        }
        val noScroll = Robolectric.buildAttributeSet().addAttribute(R.attr.eatHorizontalScroll, "false").build()
        SlipRootView(activity, noScroll).run {
            assertTrue(eatBack)
            assertFalse(eatHorizontalScroll)
        }
        SlipRootView(activity, Robolectric.buildAttributeSet().build()).run {
            assertTrue(eatBack)
            assertTrue(eatHorizontalScroll)
        }
    }

    @Test
    fun statusBarHeightIsThePlatformDimen() {
        val res = activity.resources
        // Reads the framework's status_bar_height dimen by name to compare with the view's value.
        val expected = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"))
        assertTrue(expected > 0)
        assertEquals(expected, root.getStatusBarHeight())
    }

    @Test
    fun finishingWithoutActivityThrows() {
        // An application context is not an Activity, and the failure appears only when the looper
        // runs the posted end of the animation.
        val view = SlipRootView(RuntimeEnvironment.getApplication())
        view.finishActivityWithAnimation()
        val e = assertThrows(IllegalStateException::class.java) { idle(400) }
        assertEquals("Your View must attached on activity", e.message)
    }
}
