/*
 * Implements a vertical slider as a custom ViewGroup: it inflates a layout holding a draggable
 * thumb and a text view, and draws a column of circles plus a floating tip around them. Dragging
 * changes only the thumb's FrameLayout top margin, and every value read or written goes through
 * the two linear mapping functions between that margin and the min to max range. Those mappings
 * depend on mMeasuredHeight and mThumbHeight, which are filled in only by onMeasure and onLayout.
 * Registered listeners receive the mapped value on thumb down, move and up.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

class VerticalSeekbar : ViewGroup {
    /**
     * Kotlin runs the property initializers after super and before this body, so the attribute
     * values read here overwrite the initial values declared further down.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val ta = context.theme.obtainStyledAttributes(attrs,
                R.styleable.VerticalSeekbar, 0, 0)
        try {
            thumbTempString = ta.getString(R.styleable.VerticalSeekbar_thumbText) ?: ""
            mThumbMinValue = ta.getFloat(R.styleable.VerticalSeekbar_min_value, 0f)
            // The declared initial value of max is 0, but when the XML omits the attribute this
            // sets it to 100.
            mThumbMaxValue = ta.getFloat(R.styleable.VerticalSeekbar_max_value, 100f)
        } finally {
            ta.recycle()
        }
        // A ViewGroup skips onDraw unless told otherwise; the circles and the touch tip are drawn
        // there.
        setWillNotDraw(false)
        View.inflate(context, R.layout.custom_vertical_seekbar, this)
        mThumb = findViewById(R.id.thumb)
        mTempTextView = findViewById(R.id.temp_text_view)
        mTempTextView.setText(thumbTempString)
        // Uses raw screen coordinates so the offset stays stable while the thumb itself moves
        // under the finger.
        mThumb.setOnTouchListener { view, event ->
            val X = event.rawX.toInt()
            val Y = event.rawY.toInt()
            val parent = parent
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    // Keeps a scrolling parent from taking over the gesture while the thumb is
                    // dragged.
                    parent.requestDisallowInterceptTouchEvent(true)
                    mDrawTouchTip = true
                    // The cast requires the thumb's parent in the inflated layout to be a
                    // FrameLayout, or it throws.
                    val lParams = view.layoutParams as FrameLayout.LayoutParams
                    // Saves how far the finger sits from the thumb's top, so the thumb keeps that
                    // offset while moving.
                    _yDelta = Y - lParams.topMargin
                    listener?.OnThumbDown(getThumbValue())
                }
                MotionEvent.ACTION_UP -> {
                    parent.requestDisallowInterceptTouchEvent(false)
                    mDrawTouchTip = false
                    listener?.OnThumbUp(getThumbValue())
                }
                MotionEvent.ACTION_MOVE -> {
                    val layoutParams = view.layoutParams as FrameLayout.LayoutParams
                    layoutParams.topMargin = Y - _yDelta
                    // Clamps the margin between mTipSpace and mMeasuredHeight minus mThumbHeight,
                    // the same span the mapping treats as max to min.
                    if (layoutParams.topMargin < mTipSpace.toInt()) {
                        layoutParams.topMargin = mTipSpace.toInt()
                    }
                    if (layoutParams.topMargin + mThumbHeight > mMeasuredHeight) {
                        LogUtils.d("demo.app", "mThumbHeight = $mThumbHeight")
                        LogUtils.d("demo.app", "measured height = $mMeasuredHeight")
                        LogUtils.d("demo.app", "375dp = " + UIHelper.mapDPToPixel(375, context))
                        layoutParams.topMargin = mMeasuredHeight - mThumbHeight

                    }
                    val degree = mapSliderYPositionToDegree(layoutParams.topMargin)

                    LogUtils.d("demo.app", "top margin = " + layoutParams.topMargin + ", degree = " + degree)

                    LogUtils.d("demo.app", "map degree to topmargin =" + mapDegreeToSliderYPosition(degree))
                    view.layoutParams = layoutParams
                    listener?.OnThumbMove(getThumbValue())
                }
            }
            // Redraws on every event so the circle colours and the tip follow the thumb.
            invalidate()
            return@setOnTouchListener true
        }
        init()
    }

    private fun init() {
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.setTextSize(50f)
        mPaint.setColor(ContextCompat.getColor(context, R.color.generalTextColor))
        mOvalPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mOvalPaint.setColor(ContextCompat.getColor(context, R.color.thermostat_mode_heat))
        mGrayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mGrayPaint.setColor(ContextCompat.getColor(context, R.color.radiator_slider_background))
        mTouchTipPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTouchTipPaint.setColor(ContextCompat.getColor(context, R.color.touch_tip_background_color))
        mTouchTipTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTouchTipTextPaint.setColor(ContextCompat.getColor(context, R.color.touch_tip_text_color))
        mTouchTipTextPaint.setTextSize(UIHelper.mapSPToPixel(16, context))
        invalidate()
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The view's own size is taken from the spec sizes whatever their mode; children are
        // measured with the same specs.
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        var width: Int
        var height: Int
        width = widthSize
        mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec)
        height = mMeasuredHeight
        //MUST CALL THIS
        setMeasuredDimension(width, height)
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val childCount = getChildCount()
        // Each child is placed at the top left with its measured size, and the thumb is positioned
        // by its top margin inside that child.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val measuredHeight = child.getMeasuredHeight()
            val measuredWidth = child.getMeasuredWidth()
            // Records the first child's measured height once, and the mapping functions use it as
            // the thumb height.
            if (mThumbHeight == 0) {
                mThumbHeight = measuredHeight
                LogUtils.d("demo.app", "mThumbHeight = " + mThumbHeight)
            }
            child.layout(0, 0, measuredWidth, measuredHeight)
        }
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val totalDistanceForCircles = height - mTipSpace
        //The total space for one ball circle
        val circleDistance = totalDistanceForCircles / mTotalCircles
        //Largest radius
        val largestCircleWidth = width * 0.3f / 2
        // Radius step between circles
        val radiusTable = (largestCircleWidth - width * 0.1.toFloat() / 2) / (mTotalCircles / 2)
        val layoutParams = mThumb.layoutParams as FrameLayout.LayoutParams
        val topMargin = layoutParams.topMargin.toFloat()
        val thumbActualYCoordinate = topMargin + mThumbHeight / 2
        // Integer 17 / 2 gives i from 0 to 7. At i = 0 the upper and lower circles coincide at the
        // centre, so 15 positions are drawn.
        for (i in 0 until mTotalCircles / 2) {
            val ballHalfHeight = totalDistanceForCircles / 2
            val upperBallY = ballHalfHeight - i * circleDistance + mTipSpace
            val lowerBallY = ballHalfHeight + i * circleDistance + mTipSpace
            // Circles whose centre lies above the thumb's centre use the gray paint, and the rest
            // use the heat colour.
            canvas.drawCircle(width / 2.toFloat(), upperBallY, largestCircleWidth - i * radiusTable,
                    if (upperBallY < thumbActualYCoordinate) mGrayPaint else mOvalPaint)
            canvas.drawCircle(width / 2.toFloat(), lowerBallY, largestCircleWidth - i * radiusTable,
                    if (lowerBallY < thumbActualYCoordinate) mGrayPaint else mOvalPaint)
        }

        if (mDrawTouchTip) {
            // The tip rectangle starts 35dp above the thumb's top edge.
            val topSpace = topMargin - UIHelper.mapDPToPixel(35, context)
            canvas.drawRect(0f, topSpace, mTipRectWidth, topSpace + mTipRectHeight, mTouchTipPaint)
            mTouchTipTextPaint.getTextBounds(thumbTempString, 0, thumbTempString.length, textBounds)
            val textWidthForStartingCenter = mTipRectWidth / 2 - textBounds.width() / 2f
            // Adds half the text height to the rectangle's centre to get a baseline, so the text
            // sits roughly centred vertically.
            val textHeightForStartingCenter = topSpace + mTipRectHeight / 2 + textBounds.height() / 2f
            canvas.drawText(thumbTempString, textWidthForStartingCenter , textHeightForStartingCenter, mTouchTipTextPaint)

        }
    }

    private val textBounds: Rect = Rect()


    /**
     * Reserved space at the top for the tip. It is also the smallest top margin the thumb can
     * have.
     */
    private val mTipSpace = UIHelper.mapDPToPixel(35, context)
    private val mTipRectWidth = UIHelper.mapDPToPixel(25, context)
    private val mTipRectHeight = UIHelper.mapDPToPixel(40, context)
    private val mTotalCircles = 17
    private var _xDelta: Int = 0
    private var _yDelta: Int = 0
    private var thumbTempString: String = ""
    private var mMeasuredHeight: Int = 0
    private var mThumbHeight: Int = 0
    private var mThumbWidth: Int = 0
    private var mThumbMinValue: Float = 0f
    private var mThumbMaxValue: Float = 0f


    fun getThumbTempString(): String {
        return thumbTempString
    }

    fun getThumbMinValue(): Float {
        return mThumbMinValue
    }

    fun getThumbMaxValue(): Float {
        return mThumbMaxValue
    }

    /**
     * The thumb does not move here. Only the value mapped from its current margin changes.
     */
    fun setThumbMinValue(minValue: Float) {
        mThumbMinValue = minValue
        invalidate()
        requestLayout()
    }

    fun setThumbMaxValue(maxValue: Float) {
        mThumbMaxValue = maxValue
        invalidate()
        requestLayout()
    }

    fun setThumbString(string: String) {
        thumbTempString = string
        mTempTextView.setText(thumbTempString)
    }

    /**
     * Before the first measure and layout, the heights used by the mapping are still 0.
     */
    fun getThumbValue(): Float {
        val layoutParams = mThumb.layoutParams as FrameLayout.LayoutParams
        return mapSliderYPositionToDegree(layoutParams.topMargin)
    }

    /**
     * Converts the value to a top margin, then requests layout so the new margin takes effect.
     */
    fun setThumbValue(thumbValue: Float) {
        var thumbY = mapDegreeToSliderYPosition(thumbValue)
        val layoutParams = mThumb.layoutParams as FrameLayout.LayoutParams
        layoutParams.topMargin = thumbY
        invalidate()
        requestLayout()
    }


    //Thumb that used to drag
    private val mThumb: View
    //The temperature text
    private val mTempTextView: TextView
    private var listener: OnThumbActionInterface? = null
    private lateinit var mPaint: Paint
    private lateinit var mOvalPaint: Paint
    private lateinit var mGrayPaint: Paint
    private lateinit var mTouchTipPaint: Paint
    private lateinit var mTouchTipTextPaint: Paint
    private var mDrawTouchTip: Boolean = false

    //Set up listener, need to implement OnThumbActionInterface to supply listener to it
    fun setOnThumbActionListener(listener: OnThumbActionInterface) {
        this.listener = listener
    }


    interface OnThumbActionInterface {
        fun OnThumbMove(v: Float)
        fun OnThumbUp(v: Float)
        fun OnThumbDown(v: Float)
    }

    /**
     * Linear map where margin mTipSpace gives max and margin mMeasuredHeight - mThumbHeight gives
     * min. For example, with min 0, max 100, height 600, thumb 100 and tip space 100, the span is
     * 400 and margin 300 gives 100 - 100 × 200 / 400 = 50.
     */
    private fun mapSliderYPositionToDegree(thumbTopMargin: Int): Float {
        return mThumbMaxValue - (((mThumbMaxValue - mThumbMinValue) * (thumbTopMargin - mTipSpace)) / (mMeasuredHeight - mThumbHeight - mTipSpace))
    }

    /**
     * Inverse of the map above. Using the same numbers, 50 gives 400 × 50 / 100 + 100 = 300. If
     * max equals min, the division is by zero.
     */
    private fun mapDegreeToSliderYPosition(degree: Float): Int {
        return ((mMeasuredHeight - mThumbHeight - mTipSpace) * (mThumbMaxValue - degree) / (mThumbMaxValue - mThumbMinValue) + mTipSpace).toInt()
    }
}
