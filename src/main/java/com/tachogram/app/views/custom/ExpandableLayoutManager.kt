package com.tachogram.app.views.custom

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

/** The vertical layout of the lists of groups. */
class ExpandableLayoutManager(context: Context) : LinearLayoutManager(context)
