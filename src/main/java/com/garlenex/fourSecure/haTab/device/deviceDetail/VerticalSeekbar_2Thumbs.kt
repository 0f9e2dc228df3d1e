/*
 * Draws a vertical range picker: two draggable thumbs over a column of circles, with values
 * converted to and from the thumbs' pixel top margins. Values set through the properties or XML
 * are stored and turned into top margins. The first measure that knows the height maps the stored
 * values again. Dragging a thumb moves its margin with the finger and clamps it to the track. The
 * view then redraws and passes the mapped value to the listener, if one is set, on down, move and
 * up. onDraw colours each circle by comparing its y with both thumb centres and draws a text tip
 * above the thumb being dragged.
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
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

class VerticalSeekbar_2Thumbs(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {
    //XML attributes
    private var mUpperThumbValue: Float = 0.toFloat()
    private var mLowerThumbValue: Float = 0.toFloat()
    private var mMinValue: Float = 0.toFloat()
    private var mMaxValue:Float = 0.toFloat()


    /**
     * Pixels kept free above the track for the touch tip; the value mapping treats a top margin of
     * this size as the maximum value.
     */
    private val mTipSpace: Float
    private val mTipRectHeight: Float
    /**
     * Number of circle positions drawn; onDraw splits it into a middle circle and 8 on each side
     * (integer 17 / 2).
     */
    private val mTotalCircles: Int
    /**
     * Thumb height in pixels, used for thumb centres and for the lowest allowed top margin,
     * independent of the thumb views' measured size.
     */
    private val mThumbHeight: Int

    //subviews related data
    private var mShowUpperThumb: Boolean = false
    private var mShowLowerThumb: Boolean = false
    private val mThumbBottom: View
    private val mThumbTop: View
    private val mUpperThumbTextView: TextView
    private val mLowerThumbTextView: TextView

    private var mUpperThumbString: String = ""
    private var mLowerThumbString: String = ""

    /**
     * Changing the range redraws but leaves the thumb margins as they are, so values read back
     * afterwards are mapped through the new range.
     */
    var minValue: Float
        get() = mMinValue
        set(minValue) {
            mMinValue = minValue
            invalidate()
            requestLayout()
        }

    var maxValue: Float
        get() = mMaxValue
        set(maxValue) {
            mMaxValue = maxValue
            invalidate()
            requestLayout()
        }

    /**
     * Alpha is set along with visibility here, while setShowLowerThumb changes visibility only;
     * onDraw colours circles by a thumb only while it is VISIBLE.
     */
    fun setShowUpperThumb(showUpperThumb: Boolean) {
        mShowUpperThumb = showUpperThumb
        if (mShowUpperThumb) {
            mThumbTop.visibility = View.VISIBLE
            mThumbTop.alpha = 1f
        } else {
            mThumbTop.visibility = View.GONE
            mThumbTop.alpha = 0f
        }
    }

    fun setShowLowerThumb(showLowerThumb: Boolean) {
        mShowLowerThumb = showLowerThumb
        if (mShowLowerThumb) mThumbBottom.visibility = View.VISIBLE
        else mThumbBottom.visibility = View.GONE
    }

    /**
     * The getter maps the thumb's current top margin back to a value, so it returns a result
     * derived from whole pixels rather than the stored field; the field is kept so the first
     * measure can remap it.
     */
    var upperThumbValue: Float
        get() = getThumbValue(mThumbTop)
        set(value) {
            mUpperThumbValue = value
            setThumbValue(mThumbTop, value)
        }

    var lowerThumbValue: Float
        get() = getThumbValue(mThumbBottom)
        set(value) {
            mLowerThumbValue = value
            setThumbValue(mThumbBottom, value)
        }


    /**
     * The string is also kept for onDraw, which paints it in the tip while this thumb is dragged.
     */
    fun setUpperThumbString(thumbTempString: String) {
        mUpperThumbString = thumbTempString
        mUpperThumbTextView.text = mUpperThumbString
    }

    fun setLowerThumbString(thumbTempString: String) {
        mLowerThumbString = thumbTempString;
        mLowerThumbTextView.text = mLowerThumbString
    }


    /**
     * Height used by both mapping functions; it stays 0 until the first onMeasure.
     */
    private var mMeasuredHeight: Int = 0

    private var mUpperThumbPaint: Paint?= null
    private var mLowerThumbPaint: Paint?= null
    private var mGrayPaint: Paint ?= null
    private var mTouchTipPaint: Paint ?= null
    private var mTouchTipTextPaint: Paint ?= null


    /**
     * Optional; each touch step checks it for null before calling.
     */
    private var listener: OnDoubleThumbActionInterface? = null


    companion object {
        /* Draw touch tip state */
        /* None */
        private const val TOUCH_TIP_NONE = 0
        /* Draw upper thumb touch tip */
        private const val TOUCH_TIP_UPPER = 1
        /* Draw lower thumb touch tip */
        private const val TOUCH_TIP_LOWER = 2
    }


    init {
        mTipSpace = UIHelper.mapDPToPixel(35, context)
        mTipRectHeight = UIHelper.mapDPToPixel(25, context)
        mTotalCircles = 17
        mThumbHeight = UIHelper.mapDPToPixel(40, context).toInt()
        // The thumb views must exist before the touch listeners and the XML values are applied.
        // Applying the values sets their margins.
        // A ViewGroup skips onDraw unless told otherwise; the circles and the touch tips are drawn
        // there.
        setWillNotDraw(false)
        View.inflate(context, R.layout.custom_vertical_seekbar_2thumbs, this)
        mThumbBottom = findViewById(R.id.lower_thumb)
        mThumbTop = findViewById(R.id.upper_thumb)
        // Both thumbs come from the same inner views by id, so their text and image views are
        // looked up within each thumb rather than from this view.
        mUpperThumbTextView = mThumbTop.findViewById(R.id.temp_text_view)

        mLowerThumbTextView = mThumbBottom.findViewById(R.id.temp_text_view)
        mThumbTop.findViewById<ImageView>(R.id.thumb_image_view).setImageResource(R.drawable.setpoint_cool)
        mThumbBottom.findViewById<ImageView>(R.id.thumb_image_view).setImageResource(R.drawable.setpoint_heat_copy)

        mUpperThumbTextView.setTextColor(ContextCompat.getColor(context, R.color.thermostat_mode_cool))
        mLowerThumbTextView.setTextColor(ContextCompat.getColor(context, R.color.thermostat_mode_heat))


        //Set up OnTouch Listeners
        val thumbTouchListener = makeThumbOnTouchListener()
        // One listener instance serves both thumbs; it tells them apart by identity, and its
        // tipObscured state is shared between them.
        mThumbTop.setOnTouchListener(thumbTouchListener)
        mThumbBottom.setOnTouchListener(thumbTouchListener)
        //Set up paints for use during onDraw
        setupPaints()
        //load attrs from Xml
        loadAttributesFromXML(attrs)
    }

    /**
     * TextView.textSize is set in sp, so the argument is in sp, not pixels.
     */
    fun setThumbTextSize(newSp: Float) {
        mLowerThumbTextView.textSize = newSp
        mUpperThumbTextView.textSize = newSp
    }


    /**
     * Only the margin changes; the value is recovered later by mapping the margin back.
     */
    private fun setThumbValue(thumb: View, value: Float) {
        val thumbTopMargin = mapDegreeToSliderYPosition(value)
        val thumbParams = thumb.layoutParams as FrameLayout.LayoutParams
        thumbParams.topMargin = thumbTopMargin
        invalidate()
        requestLayout()
    }

    private fun getThumbValue(thumb: View): Float {
        val thumbParams = thumb.layoutParams as FrameLayout.LayoutParams
        val thumbMargin = thumbParams.topMargin
        return mapSliderYPositionToDegree(thumbMargin)
    }


    fun setOnThumbActionListener(newListener: OnDoubleThumbActionInterface) {
        listener = newListener
    }

    /**
     * Each direct child is placed at the origin with its measured size; the thumbs move inside
     * that child through their top margins, so their params must be FrameLayout.LayoutParams or
     * the casts in this class throw.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)

            val width = child.measuredWidth
            val height = child.measuredHeight

            child.layout(0, 0, width, height)
        }
    }

    /**
     * Paints are created once and reused on every onDraw; the upper and lower paints use the same
     * colours as the matching thumb texts.
     */
    private fun setupPaints() {
        mUpperThumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mUpperThumbPaint!!.color = ContextCompat.getColor(context, R.color.thermostat_mode_cool)


        mLowerThumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mLowerThumbPaint!!.color = ContextCompat.getColor(context, R.color.thermostat_mode_heat)


        mGrayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mGrayPaint!!.color = ContextCompat.getColor(context, R.color.radiator_slider_background)


        mTouchTipPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTouchTipPaint!!.color = ContextCompat.getColor(context, R.color.touch_tip_background_color)


        mTouchTipTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTouchTipTextPaint!!.color = ContextCompat.getColor(context, R.color.touch_tip_text_color)
        // 16sp converted to pixels, since Paint.textSize is in pixels.
        mTouchTipTextPaint!!.textSize = UIHelper.mapSPToPixel(16, context)

    }

    /**
     * Defaults are upper 0, lower 100 and a range of 0 to 100; the typed array is recycled in
     * finally even if reading fails.
     */
    private fun loadAttributesFromXML(attrs: AttributeSet) {
        //Load attributes
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.VerticalSeekbar_2Thumbs,
            0, 0
        )
        try {
            mUpperThumbValue = typedArray.getFloat(R.styleable.VerticalSeekbar_2Thumbs_upperThumbValue, 0f)
            mLowerThumbValue = typedArray.getFloat(R.styleable.VerticalSeekbar_2Thumbs_lowerThumbValue, 100f)
            mMinValue = typedArray.getFloat(R.styleable.VerticalSeekbar_2Thumbs_minValue, 0f)
            mMaxValue = typedArray.getFloat(R.styleable.VerticalSeekbar_2Thumbs_maxValue, 100f)
        } catch (e: Exception) {
            Helper.logExecptionStackTrace(e)
            LogUtils.e("climax.4secure", e.message!!)
        } finally {
            typedArray.recycle()
        }

        // Assigning through the properties sets the thumb margins; mMeasuredHeight is still 0
        // during construction, so onMeasure maps these values again once the height is known.
        upperThumbValue = mUpperThumbValue
        lowerThumbValue = mLowerThumbValue

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val newHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        if (mMeasuredHeight == 0 && newHeight != 0) {
            // Values set before the first measure are mapped again now that the height is known.
            mMeasuredHeight = newHeight
            setTopMargin(mThumbTop, mapDegreeToSliderYPosition(mUpperThumbValue))
            setTopMargin(mThumbBottom, mapDegreeToSliderYPosition(mLowerThumbValue))
        }
        // Children get the same specs as this view; width and height are then taken straight from
        // the spec sizes, whatever the mode.
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        var measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)

        // Overwritten on every measure, so a later height change alters the mapping without
        // re-placing the thumbs.
        mMeasuredHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(measuredWidth, mMeasuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val maxValue = maxValue
        val minValue = minValue
        //What is the space allocated for each circle
        val realMeasuredHeight = height - mTipSpace
        val spaceY = realMeasuredHeight / mTotalCircles
        //calculate max and min radius
        val maxRadius = 0.30f * width.toFloat() / 2
        val minRadius = 0.10f * width.toFloat() / 2
        //The decrease per -1 circle...
        val radiusDelta = (maxRadius - minRadius) / (mTotalCircles / 2)
        var paintUpper = mGrayPaint
        var paintLower = mGrayPaint
        val maxCircle = mTotalCircles / 2
        val topThumbCenter = getThumbCenter(mThumbTop)
        val bottomThumbCenter = getThumbCenter(mThumbBottom)

        // i runs 0 to 8; at i = 0 both circles land on the middle, so 17 distinct positions are
        // drawn.
        for (i in 0..maxCircle) {

            // The middle of the track sits at realMeasuredHeight / 2 + mTipSpace. upperY walks up
            // from it and lowerY walks down.
            val upperY = (realMeasuredHeight / 2 - i * spaceY + mTipSpace)
            val lowerY = (realMeasuredHeight / 2 + i * spaceY + mTipSpace)

            // The lower thumb is tested first, so a circle below the lower thumb's centre takes
            // the lower colour even when it is also above the top thumb's centre; circles between
            // the two centres stay gray.
            if (upperY > bottomThumbCenter && mThumbBottom.visibility == View.VISIBLE)
                paintUpper = mLowerThumbPaint
            else if (upperY < topThumbCenter && mThumbTop.visibility == View.VISIBLE)
                paintUpper = mUpperThumbPaint
            else
                paintUpper = mGrayPaint

            if (lowerY > bottomThumbCenter && mThumbBottom.visibility == View.VISIBLE)
                paintLower = mLowerThumbPaint
            else if (lowerY < topThumbCenter && mThumbTop.visibility == View.VISIBLE)
                paintLower = mUpperThumbPaint
            else
                paintLower = mGrayPaint

            //circles shrink as they move away from the middle
            val radius = maxRadius - i * radiusDelta
            canvas.drawCircle(width / 2f, upperY, radius, paintUpper!!)
            canvas.drawCircle(width / 2f, lowerY, radius, paintLower!!)
        }


        //draw tip if necessary
        if (mDrawTouchTip != TOUCH_TIP_NONE) {
            //get thumb top margin
            var y = getTopMargin(mThumbTop).toFloat()
            var text = mUpperThumbString
            if (mDrawTouchTip == TOUCH_TIP_LOWER) {
                y = getTopMargin(mThumbBottom).toFloat()
                text = mLowerThumbString
            }
            // The tip rectangle sits mTipSpace above the dragged thumb's top margin and spans the
            // full width.
            y -= mTipSpace
            canvas.drawRect(0f, y, width.toFloat(), y + mTipRectHeight, mTouchTipPaint!!)
            val textRect = Rect()
            mTouchTipTextPaint!!.getTextBounds(text, 0, text.length, textRect)
            // Centres the text horizontally; textY puts the middle of the text bounds at the
            // middle of the rectangle, treating the baseline as the text's bottom.
            val x = width / 2f - textRect.width() / 2f
            val textY = y + mTipRectHeight / 2 + textRect.height() / 2f
            canvas.drawText(text, x, textY, mTouchTipTextPaint!!)
        }
    }

    private var _xDelta: Int = 0

    private var _yDelta: Int = 0
    /**
     * One of the TOUCH_TIP_ values; set on ACTION_DOWN, cleared on ACTION_UP and read in onDraw.
     */
    private var mDrawTouchTip = TOUCH_TIP_NONE

    /**
     * thumbIndex is 0 for the top thumb and 1 for the bottom one; thumbValue is the thumb's margin
     * mapped back to the value range.
     */
    interface OnDoubleThumbActionInterface {
        fun OnThumbDown(thumbIndex: Int, thumbValue: Float)

        fun OnThumbMove(thumbIndex: Int, thumbValue: Float)

        fun OnThumbUp(thumbIndex: Int, thumbValue: Float)
    }

    private fun getTopMargin(thumb: View): Int {
        val thumbParams = thumb.layoutParams as FrameLayout.LayoutParams
        return thumbParams.topMargin
    }

    private fun setTopMargin(thumb: View, newValue: Int) {
        val thumbParams = thumb.layoutParams as FrameLayout.LayoutParams
        thumbParams.topMargin = newValue
    }

    private fun getThumbCenter(thumb: View): Float {
        // The centre uses the fixed mThumbHeight, not the view's measured height.
        return (getTopMargin(thumb) + mThumbHeight / 2).toFloat()
    }

    //get degree value from slider seperator position
    //result = mMaxValue - (V - mTipSpace) * (mMaxValue - mMinValue) / (mMeasuredHeight - mThumbHeight - mTipSpace)
    private fun mapSliderYPositionToDegree(thumbTopMargin: Int): Float {
        // Inverse of mapDegreeToSliderYPosition: margin mTipSpace maps to the max and margin
        // mMeasuredHeight - mThumbHeight to the min. Example with mTipSpace 35, height 400, thumb
        // 40 and range 0 to 100: margin 116 gives 100 - 81 * 100 / 325, about 75.08.
        return mMaxValue - (thumbTopMargin - mTipSpace) * (mMaxValue - mMinValue) / (mMeasuredHeight.toFloat() - mThumbHeight.toFloat() - mTipSpace)
    }

    /**
     * convert degree value to pixel
     *
     * @return y position in pixel
     */
    //this function is reversed function of mapSliderYPositionToDegree
    //result = mTipSpace + (mMaxValue - V)(mMeasuredHeight - mThumbHeight - mTipSpace)/(mMaxValue - mMinValue)
    private fun mapDegreeToSliderYPosition(degree: Float): Int {
        // Example with the same sizes: 75 gives 35 + 325 * 25 / 100 = 116.25, truncated to 116, so
        // a round trip loses the fraction. Values outside the range give margins outside the
        // track, since nothing here clamps.
        return (mTipSpace + (mMeasuredHeight - mThumbHeight - mTipSpace) * (mMaxValue - degree) / (mMaxValue - mMinValue)).toInt()
    }

    /**
     * this touch listener help to move thumb
     */
    private fun makeThumbOnTouchListener(): View.OnTouchListener {
        return object : View.OnTouchListener {
            /**
             * Set while the top thumb is faded, so the fade animations start only when the state
             * changes rather than on every move.
             */
            internal var tipObscured = false

            /**
             * Helper for fading the top thumb if the lower thumb's tip obscures it
             *
             * @param moveLocation - top margin of the lower thumb
             */
            private fun hideTopThumbIfTipObscured(moveLocation: Float) {
                if (mThumbTop.visibility == View.VISIBLE) {
                    // The lower thumb's tip starts mTipSpace above its top margin; overlap is
                    // judged against the top thumb's bottom edge, which is taken from
                    // mThumbHeight.
                    val moveLocationWithTip = moveLocation - mTipSpace
                    val topThumbBottomEdge = getTopMargin(mThumbTop) + mThumbHeight

                    if ((moveLocationWithTip <= topThumbBottomEdge) && !tipObscured) {
                        //If the tip is close to the top thumb, set the alpha to .1
                        tipObscured = true
                        // An AlphaAnimation with fillAfter changes how the thumb is drawn, not its
                        // alpha property, and onDraw's colouring reads only visibility.
                        val anim = AlphaAnimation(1f, 0.1f)
                        anim.duration = 200
                        anim.startOffset = 0
                        anim.fillAfter = true //Keep the view at the 0.1 alpha
                        mThumbTop.startAnimation(anim)
                    } else if (moveLocationWithTip > topThumbBottomEdge && tipObscured) {
                        //Otherwise just set the alpha to normal
                        restoreTopThumbAlpha()
                    }
                }
            }

            private fun restoreTopThumbAlpha() {
                tipObscured = false
                val anim = AlphaAnimation(0.1f, 1f)
                anim.duration = 200
                anim.startOffset = 0
                anim.fillAfter = true //Keep the view at the 1 alpha
                mThumbTop.startAnimation(anim)
            }

            //If the y movement of a thumb meets the top, stop it, if it hits the bottom, stop it
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Raw screen coordinates are used so the finger position does not shift as the
                // thumb itself moves.
                val X = event.rawX.toInt()
                val Y = event.rawY.toInt()

                // Any view other than mThumbTop is treated as the bottom thumb (index 1).
                val thumbIdx = if (view === mThumbTop) 0 else 1
                val parent = parent


                val action = event.action and MotionEvent.ACTION_MASK

                when (action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Keeps the parent from taking over the gesture, for example to scroll,
                        // until the finger lifts.
                        parent.requestDisallowInterceptTouchEvent(true)
                        val lParams = view.layoutParams as FrameLayout.LayoutParams
                        // Stores the finger's offset from the margin, so the thumb keeps its grip
                        // point instead of jumping its top edge to the finger.
                        _yDelta = Y - lParams.topMargin

                        if (view === mThumbTop) {
                            mDrawTouchTip = TOUCH_TIP_UPPER
                        } else {
                            mDrawTouchTip = TOUCH_TIP_LOWER
                            // Only the lower thumb's tip is checked against the other thumb, here
                            // and on each move.
                            hideTopThumbIfTipObscured(lParams.topMargin.toFloat())
                        }
                        if (listener != null)
                            listener!!.OnThumbDown(thumbIdx, getThumbValue(view))
                    }

                    MotionEvent.ACTION_UP -> {
                        parent.requestDisallowInterceptTouchEvent(false)
                        mDrawTouchTip = TOUCH_TIP_NONE
                        // Restores full opacity when the drag that faded the top thumb ends.
                        if (tipObscured) {
                            restoreTopThumbAlpha()
                        }

                        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
                        if (listener != null)
                            listener!!.OnThumbUp(thumbIdx, getThumbValue(view))

                    }

                    MotionEvent.ACTION_MOVE -> {
                        val layoutParams = view.layoutParams as FrameLayout.LayoutParams

                        layoutParams.topMargin = Y - _yDelta

                        if (view === mThumbTop) {
                            // Both thumbs share the same bounds, from mTipSpace down to
                            // mMeasuredHeight - mThumbHeight, and neither is limited by the other
                            // thumb's position. Example with height 400 and thumb 40: margins are
                            // held within 35 to 360.
                            val lowestTopValue =  mTipSpace
                            if (layoutParams.topMargin < lowestTopValue.toInt())
                                layoutParams.topMargin = lowestTopValue.toInt()
                            if (layoutParams.topMargin + mThumbHeight > mMeasuredHeight)
                                layoutParams.topMargin = mMeasuredHeight - mThumbHeight
                        } else if (view === mThumbBottom) {
                            val highestTopValue = mTipSpace
                            if (layoutParams.topMargin < highestTopValue.toInt())
                                layoutParams.topMargin = highestTopValue.toInt()
                            if (layoutParams.topMargin + mThumbHeight > mMeasuredHeight)
                                layoutParams.topMargin = mMeasuredHeight - mThumbHeight
                            hideTopThumbIfTipObscured(layoutParams.topMargin.toFloat())
                        }

                        // Reassigning the params requests a new layout so the moved margin takes
                        // effect.
                        view.layoutParams = layoutParams

                        if (listener != null)
                            listener!!.OnThumbMove(thumbIdx, getThumbValue(view))
                    }
                }
                // Redraws on every event so the circle colours and the tip follow the thumb;
                // returning true keeps this listener receiving the rest of the gesture.
                invalidate()
                return true
            }
        }
    }
}
