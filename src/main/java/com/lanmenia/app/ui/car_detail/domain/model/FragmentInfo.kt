package com.lanmenia.app.ui.car_detail.domain.model

import android.support.v4.app.Fragment

/** One tab of a pager: its title, its fragment and the name its selection is logged under. */
class FragmentInfo(val title: String, val fragment: Fragment, val analyticsKey: String)
