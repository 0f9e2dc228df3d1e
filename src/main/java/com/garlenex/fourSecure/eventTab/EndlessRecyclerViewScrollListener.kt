package com.garlenex.fourSecure.eventTab

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager

/**
 * A [RecyclerView.OnScrollListener] for linear, grid and staggered grid layout managers that implements
 * infinite scrolling functionality.
 *
 *
 * RecyclerView.OnScrollListener是一个结果监听器，用于监听RecyclerView的滑动状态的更改。 是一个抽象类，当RecyclerView的滑动状态更改时
 * ， 需要重写 onScrollStateChanged() 方法 当RecyclerView滑动时， 需要重写 onScrolled() 方法
 *
 */
abstract class EndlessRecyclerViewScrollListener : RecyclerView.OnScrollListener {

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private var visibleThreshold = 5
    // The current offset index of data you have loaded
    private var currentPage = 0
    // The total number of items in the dataset after the last load
    private var previousTotalItemCount = 0
    // True if we are still waiting for the last set of data to load.
    private var loading = true
    // Sets the starting page index
    private val startingPageIndex = 0

    internal var mLayoutManager: RecyclerView.LayoutManager
    constructor(layoutManager: StaggeredGridLayoutManager) {
        this.mLayoutManager = layoutManager
        // A threshold of 5 rows becomes 5 × spanCount items, so with 3 spans loading starts when
        // fewer than 15 items remain below the last visible one.
        visibleThreshold *= layoutManager.spanCount
    }

    constructor(layoutManager: LinearLayoutManager) {
        this.mLayoutManager = layoutManager
    }

    constructor(layoutManager: GridLayoutManager) {
        this.mLayoutManager = layoutManager
        visibleThreshold *= layoutManager.spanCount
    }

    /**
     * Returns the largest position among the per-span values, for example 18 from [16, 18, 17]. An
     * empty array returns 0.
     */
    fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int {
        var maxPosition = 0
        for (i in lastVisibleItemPositions.indices) {
            if (i == 0) {
                maxPosition = lastVisibleItemPositions[i]
            } else if (lastVisibleItemPositions[i] > maxPosition) {
                maxPosition = lastVisibleItemPositions[i]
            }
        }
        return maxPosition
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        var lastVisibleItemPosition = 0
        val totalItemCount = mLayoutManager.itemCount

        when (mLayoutManager) {
            is StaggeredGridLayoutManager -> {
                //当前最后一个可见项目的位置
                val lastVisibleItemPositions = (mLayoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null)
                lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions)
            }
            is LinearLayoutManager -> {
                //当前最后一个可见项目的位置
                lastVisibleItemPosition = (mLayoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            }
            is GridLayoutManager -> {
                //当前最后一个可见项目的位置
                lastVisibleItemPosition = (mLayoutManager as GridLayoutManager).findLastVisibleItemPosition()
            }
        }

        // If the total item count has dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            // Only the page counter and the baseline are reset here. The loading flag is left as
            // it was unless the list became empty.
            this.currentPage = this.startingPageIndex
            this.previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                // With no items, this waits for the next count increase before any further
                // onLoadMore can fire.
                this.loading = true
            }
        }


        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the currentLoadMore
        if (loading && totalItemCount > previousTotalItemCount) {
            // The flag clears only when the count grows. If a load adds no items, loading stays
            // true and onLoadMore does not fire again until the count changes.
            loading = false
            previousTotalItemCount = totalItemCount
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        // threshold should reflect how many total columns there are too
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            //当前页数+1
            currentPage++
            //抽象方法（时间列表拉取数据）
            onLoadMore(currentPage, totalItemCount)
            // Set after the call so that later scroll events do not request the same page again.
            // For example, last visible 16 + threshold 5 > total 20 fires once.
            loading = true
        }

    }

    // Defines the process for actually loading more data based on page
    abstract fun onLoadMore(page: Int, totalItemsCount: Int)
}
