package com.lanmenia.app.base

import android.support.v4.app.Fragment

/** Base of the fragments that a menu section shows. */
abstract class BaseMenuFragment : Fragment()
