/*
 * Hosts exactly one child that the user can drag to the right, and finishes the hosting Activity
 * once the child has been dragged fully off the right edge. onInterceptTouchEvent feeds each event
 * to ViewDragHelper; for a clearly rightward swipe it also synthesizes an ACTION_DOWN so the
 * helper starts tracking from the gesture's origin. After that, onTouchEvent passes every event to
 * the helper. ViewDragCallback clamps the child to 0..width, stores its position as slideOffset in
 * the child's LayoutParams, and on release settles it to 0 or the full width, with computeScroll
 * driving the frames. When the helper goes idle, updateState finishes the Activity if slideOffset
 * is 1.
 */
package ldk.util.slipview

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.support.v4.view.MotionEventCompat
import android.support.v4.view.ViewCompat
import android.support.v4.widget.ViewDragHelper
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

/**
 * 可滑动的view，且同一时间内，只有一个子view显示，这是 [android.widget.FrameLayout] 的特性。
 *
 * 该view类似于[android.support.v4.widget.DrawerLayout]，但只有一个子view，所以，没有drawer的gravity属性。
 */
class SlipRootView(context: Context?, attrs: AttributeSet?=null):ViewGroup(context, attrs){

    /**
     * STATE_* mirror ViewDragHelper's values so updateState can compare the state passed to the
     * drag callback directly.
     */
    companion object {
        val DEBUG = false
        val TAG = "SlipRootView"

        val STATE_IDLE     = ViewDragHelper.STATE_IDLE
        val STATE_DRAGGING = ViewDragHelper.STATE_DRAGGING
        val STATE_SETTING  = ViewDragHelper.STATE_SETTLING


        /**
         * Minimial distance to be left between edges of this view
         * and the open drawer
         */
        private val MIN_DRAWER_MARGIN = 64

        /**
         * Sensitivity of the pull gesture that causes peek to be fully opened.
         */
        private val TOUCH_SLOP_SENSITIVITY = 1f

        /**
         * Minimal velocity that will be detected as a fling
         */
        private val MIN_FLING_VELOCITY = 400 // dips per second
    }

    /**
     * Assigned once in init; every touch, capture and settle call goes through this helper, which
     * moves the child by offsetting it.
     */
    private var mDragger: ViewDragHelper
    private val mDragCallback = ViewDragCallback()

    /**
     * Copied from the helper's viewDragState on every state change reported to updateState.
     */
    private var mDrawerState  = STATE_IDLE

    /**
     * 在 onLayout 的 BFS/DFS 中，始终为 true
     */
    private var mInLayout     = false
    private var mFirstLayout  = true

    /**
     * Recorded on ACTION_DOWN and used on ACTION_MOVE both to measure displacement and as the
     * coordinates of the synthesized down event.
     */
    private var mInitialMotionX = -1f
    private var mInitialMotionY = -1f
    /**
     * downTime，生成新的 MotionEvent 时要用到
     */
    private var mDownTime: Long = -1
    /**
     * eventTime, 生成新的 MotionEvent 时要用到
     */
    private var mEventTime: Long = -1

    /**
     * Fraction of this view's width the child must pass to finish when released with no horizontal
     * velocity, e.g. 0.3 × 1080 px = 324 px.
     */
    private var mMinBackPercent: Float  = 0.3f
    /**
     * In pixels, filled in init; a rightward move must exceed it before the swipe is treated as a
     * drag.
     */
    private var mTouchSlop            = 0
    /**
     * 处理 水平滑动
     */
    var eatHorizontalScroll = false
    /**
     * 处理 键盘 返回事件
     */
    var eatBack             = false


    /**
     * Converts the fling threshold from dp to px, e.g. 400 × density 3.0 = 1200 px/s. Left-edge
     * tracking makes the helper call onEdgeDragStarted for drags that begin at the left edge.
     */
    init {
        val metrics     = resources.displayMetrics
        val minVel      = MIN_FLING_VELOCITY * metrics.density

        mDragger        = ViewDragHelper.create(this,TOUCH_SLOP_SENSITIVITY, mDragCallback)
        mDragger.setMinVelocity(minVel)
        mDragger.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT)
        // so our onKey.. will be called
        setFocusableInTouchMode(true)
        ViewCompat.setImportantForAccessibility(this, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES)

        mTouchSlop     = ViewConfiguration.get(context).scaledTouchSlop

        // Both flags default to true when the attribute is absent; context!! throws if the view
        // was built with a null context.
        val a = context!!.obtainStyledAttributes(attrs, R.styleable.SlipRootView)
        eatHorizontalScroll = a.getBoolean(R.styleable.SlipRootView_eatHorizontalScroll, true)
        eatBack             = a.getBoolean(R.styleable.SlipRootView_eatBack, true)
        a.recycle()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mFirstLayout = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mFirstLayout = false
    }

    /**
     * Walks the ContextWrapper chain through baseContext until an Activity is found; throws if the
     * chain ends first, e.g. with an application context.
     */
    private fun getActivity(): Activity {
        var context: Context? = context
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        throw IllegalStateException("Your View must attached on activity")
    }

    /**
     * 获取 子view 的 LayoutParams
     */
    private fun getChildLayoutParams():LayoutParams
    {
        // Relies on the single child that onMeasure insists on.
        val child = getChildAt(0)
        return child.layoutParams as LayoutParams
    }

    /**
     * 获取status bar的高度(px)
     */
    fun getStatusBarHeight(): Int {
        var result = 0
        // getIdentifier returns 0 when the platform dimension is not found, so the result stays 0
        // in that case.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen","android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode   = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode  = MeasureSpec.getMode(heightMeasureSpec)

        val widthSize   = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize  = MeasureSpec.getSize(heightMeasureSpec)

        // Only fully fixed sizes are accepted; a wrap_content parent gives AT_MOST and reaches the
        // throw below.
        if(widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY){
            if (childCount != 1) {
                throw IllegalStateException("SlipRootView only support one child")
            }
            setMeasuredDimension(widthSize, heightSize)

            val child = getChildAt(0)
            val lp    = child.layoutParams as LayoutParams

            // The child exactly fills the space left by its margins, e.g. 1080 wide with 16 px
            // margins on each side gives 1048.
            val contentWidthSpec = MeasureSpec.makeMeasureSpec(widthSize-lp.leftMargin-lp.rightMargin , MeasureSpec.EXACTLY)
            val contentHeightSpec= MeasureSpec.makeMeasureSpec(heightSize-lp.topMargin-lp.bottomMargin, MeasureSpec.EXACTLY)

            child.measure(contentWidthSpec, contentHeightSpec)
        }
        else{
            throw IllegalStateException("SlipRotView must be measured with MeasureSpec.EXACTLY")
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        mInLayout = true

        // The child is laid out at its resting spot, at its margins, whatever slideOffset says;
        // any drag displacement is applied afterwards by the helper.
        val child   =  getChildAt(0)

        if(child.visibility == View.GONE){
            return
        }
        val lp      = child.layoutParams as LayoutParams
        child.layout(lp.leftMargin, lp.topMargin,lp.leftMargin+child.measuredWidth, lp.topMargin+child.measuredHeight)
    }

    /**
     * Children added without params get MATCH_PARENT in both directions and zero margins.
     */
    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    /**
     * Every branch wraps p in this class's LayoutParams. A LayoutParams argument resolves to the
     * MarginLayoutParams constructor, so margins are copied but slideOffset restarts at 0.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
        return when(p){
            is LayoutParams->{
                LayoutParams(p)
            }
            is MarginLayoutParams->{
                LayoutParams(p)
            }
            else->{
                LayoutParams(p)
            }
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        return LayoutParams(context, attrs)
    }

    /**
     * state is the helper's new drag state. Only the transition to idle matters, after a drag or
     * settle has ended.
     */
    private fun updateState(state:Int){
        mDrawerState = mDragger.viewDragState
        if(state == STATE_IDLE){
            //停止拖拽后，此时仍有可能没滑出屏幕，slideOffset == 0
            val child = getChildAt(0)
            val lp    = child.layoutParams as LayoutParams
            if(DEBUG){
                Log.v(TAG, "updateState, and lp.slideOffset is ${lp.slideOffset}")
            }
            // Settling only targets 0 or the full width, so at idle slideOffset is expected to be
            // exactly 0 (stay) or 1 (finish). Any other value throws.
            if(lp.slideOffset != 0f)
            {
                // 1 means the child sits entirely beyond the right edge, so the screen is closed
                // with no further animation.
                if(lp.slideOffset == 1f){
                    finishActivity()
                }
                else{
                    throw IllegalStateException("lp.slideOffset is ${lp.slideOffset}, must be 0 or 1")
                }
            }

        }
    }

    /**
     * 配合动画，与物理按键不同，物理按键返回没有动画效果
     */
    fun finishActivityWithAnimation(){
        // Plays exit_to_right on this view and finishes only from onAnimationEnd, so the Activity
        // remains until the animation completes.
        var animation = AnimationUtils.loadAnimation(this.context, R.anim.exit_to_right)
        animation.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationEnd(animation: Animation?) {
                Log.v(TAG, "finishActivityWithAnimation, animation end")
                finishActivity()
            }
            override fun onAnimationStart(animation: Animation?) {
                if(DEBUG){
                    Log.v(TAG, "finishActivityWithAnimation, animation start")
                }
            }
            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        startAnimation(animation)
    }

    /**
     * Reached only while this view has focus, which setFocusableInTouchMode in init allows. With
     * eatBack set, back is consumed and replaced by the animated exit.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when(keyCode){
            KeyEvent.KEYCODE_BACK -> {
                if(eatBack){
                    finishActivityWithAnimation()
                    return true
                }
                else{
                    return super.onKeyDown(keyCode, event)
                }
            }
            else -> {
                return super.onKeyDown(keyCode, event)
            }
        }
    }

    /**
     * Passing 0,0 to overridePendingTransition right after finish suppresses the window
     * transition, since the content has already slid or animated away.
     */
    private fun finishActivity(){
        var activity = getActivity()
        activity.finish()
        activity.overridePendingTransition(0,0)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if(ev == null){
            return super.onInterceptTouchEvent(ev)
        }
        var action              = MotionEventCompat.getActionMasked(ev)

        //处理向右方向的scroll事件，原理是合成一个 down event，然后传给 mDragger,
        // 通过这样，ViewDragHelper 在 processTouchEvent中 成功被调用
        // 当然 ViewDragHelper 自动处理 left, right滑动
        val draggerIntercepts = mDragger.shouldInterceptTouchEvent(ev)
        var swipedRight       = false
        when(action){
            MotionEvent.ACTION_DOWN->{
                mInitialMotionX = ev.x
                mInitialMotionY = ev.y
                mDownTime       = ev.downTime
                mEventTime      = ev.eventTime
            }
            MotionEvent.ACTION_MOVE->{
                // Example: down at (10,100), move to (60,110). x_diff 50 is above a slop of, say,
                // 24, and 50 × 0.5 = 25 > 10, so it counts as a right swipe. Horizontal travel
                // must be more than twice the vertical.
                val x_diff      = ev.x-mInitialMotionX
                val y_diff      = ev.y-mInitialMotionY
                if(eatHorizontalScroll){
                    if(      x_diff > mTouchSlop
                        &&   x_diff*0.5f > Math.abs(y_diff)){

                        swipedRight = true
                        // Replays the gesture's start, with the original position and times, into
                        // processTouchEvent so the helper captures the child as if the drag began
                        // there.
                        var fake   = MotionEvent.obtain(mDownTime, mEventTime, MotionEvent.ACTION_DOWN, mInitialMotionX, mInitialMotionY, 0)
                        mDragger.processTouchEvent(fake)
                        fake.recycle()
                    }
                }
            }
            else->{

            }
        }
        if(DEBUG){
            Log.v(TAG, "onInterceptTouchEvent, and $draggerIntercepts $swipedRight")
        }
        // Returning true takes the rest of the gesture away from the child, and later events
        // arrive in onTouchEvent.
        return draggerIntercepts || swipedRight
    }

    /**
     * Returns true for non-null events so this view keeps receiving the whole gesture.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if(ev != null){
            mDragger.processTouchEvent(ev)
        }
        else{
            if(DEBUG){
                throw IllegalStateException("unknown reason , but event is null")
            }
            return false
        }
        return true
    }

    /**
     * Each frame advances the settle started in onViewReleased; once continueSettling returns
     * false the helper reports idle, which reaches updateState.
     */
    override fun computeScroll() {
        if (mDragger.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    inner class ViewDragCallback() :
            ViewDragHelper.Callback(){

        /**
         * Any pointer may capture the only child.
         */
        override fun tryCaptureView(child: View?, pointerId: Int): Boolean {
            if(DEBUG){
                Log.v(TAG, "tryCaptureView, and pointerId: $pointerId")
            }
            return true
        }

        override fun onViewDragStateChanged(state: Int) {
            super.onViewDragStateChanged(state)
            if(DEBUG){
                Log.v(TAG, "onViewDragStateChanged $state")
            }
            updateState(state)
        }

        override fun clampViewPositionHorizontal(child: View?, left: Int, dx: Int): Int {
            // Keeps left within 0..width, e.g. -20 becomes 0 and 1200 with width 1080 becomes
            // 1080, so the child can only move right of its resting spot.
            return  maxOf(minOf(left,this@SlipRootView.width),0)
        }

        override fun onViewReleased(releasedChild: View?, xvel: Float, yvel: Float) {
            super.onViewReleased(releasedChild, xvel, yvel)
            if(DEBUG){
                Log.v(TAG, "onViewReleased: x=$xvel, y=$yvel")
            }
            val lp      = releasedChild!!.layoutParams as LayoutParams
            val offset  = lp.slideOffset
            val left: Int
            // && binds tighter than ||. Any rightward velocity finishes. A velocity under 1 px/s
            // in size finishes only past mMinBackPercent. A leftward fling of -500 returns to 0
            // even at offset 0.9.
            if (xvel > 0 || xvel.toInt() == 0 && offset > mMinBackPercent) {
                left = this@SlipRootView.width
            } else {
                left = 0
            }
            // Starts the settle toward left; invalidate schedules the computeScroll calls that
            // animate it.
            mDragger.settleCapturedViewAt(left, 0)
            invalidate()
        }

        override fun onViewPositionChanged(changedView: View?, left: Int, top: Int, dx: Int, dy: Int) {
            if(DEBUG){
                Log.v(TAG, "onViewPositionChanged, ${left}, ${top}, ${dx}, ${dy}")
            }
            // Fraction of this view's width, so 540 / 1080 gives 0.5. The horizontal clamp keeps
            // left inside 0..width.
            val offset  = left.toFloat()/this@SlipRootView.width

            val child   = this@SlipRootView.getChildAt(0)
            val lp      = child.layoutParams as LayoutParams
            // Skips the write when the position fraction is unchanged.
            if(lp.slideOffset == offset){
                return
            }
            lp.slideOffset = offset
        }
        override fun onEdgeDragStarted(edgeFlags: Int, pointerId: Int) {
            super.onEdgeDragStarted(edgeFlags, pointerId)
            if(DEBUG){
                Log.v(TAG, "onEdgeDragStarted, and edgeFlags is $edgeFlags")
            }
            // A drag starting at the left edge captures the child directly, even if the touch did
            // not begin on it.
            mDragger.captureChildView(getChildAt(0),pointerId)
        }
    }

    /**
     * Margin params carrying slideOffset. It is an inner class, so instances are created through
     * this view, as the generateLayoutParams overrides do.
     */
    inner class LayoutParams:MarginLayoutParams{
        /**
         * offset of the child's left edge, as a fraction of this view's width
         *
         * invariant: 0<=off<=1, 0 means child left edge at this view left edge,
         * 1 means totally out of this view.
         */
        internal var slideOffset: Float = 0f
        /**
         * Reads the standard layout and margin attributes from XML.
         */
        constructor(c: Context?, attrs: AttributeSet?): super(c, attrs) {

        }

        constructor(width: Int, height: Int):super(width, height){

        }
        constructor(source: MarginLayoutParams):super(source){

        }
        constructor(source: ViewGroup.LayoutParams?):super(source)

    }
}
