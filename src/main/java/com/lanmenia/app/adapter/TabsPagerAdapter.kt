package com.lanmenia.app.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.lanmenia.app.ui.car_detail.domain.model.FragmentInfo

/** The pages of a tabbed pager, in the order given, titled by their FragmentInfo. */
class TabsPagerAdapter(fragmentManager: FragmentManager, private val fragments: List<FragmentInfo>) :
    FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment = fragments[position].fragment

    override fun getCount(): Int = fragments.size

    /** A rebuilt list's pages are new fragments: they are not taken for the old ones at their positions. */
    override fun getItemId(position: Int): Long = System.identityHashCode(fragments[position].fragment).toLong()

    override fun getPageTitle(position: Int): CharSequence = fragments[position].title
}
