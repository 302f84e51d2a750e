package com.tachogram.app.views.custom

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

/** The vertical layout of the expandable lists (routes by day, car groups), whose rows come and go as parents open. */
open class ExpandableLayoutManager(context: Context) : LinearLayoutManager(context)
