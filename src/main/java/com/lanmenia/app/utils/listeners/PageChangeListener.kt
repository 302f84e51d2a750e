package com.lanmenia.app.utils.listeners

import android.support.v4.view.ViewPager

/** A ViewPager listener for those that only want to hear which page was selected. */
interface PageChangeListener : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
