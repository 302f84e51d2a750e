package com.lanmenia.app.base

import android.arch.lifecycle.ViewModelProvider
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.View

/**
 * Base of the fragments written for the newer fragment library: its accessors of the view and of
 * the fragment manager that holds the fragment, and the factory of their view models.
 */
abstract class BaseFragment : Fragment() {

    val parentFragmentManager: FragmentManager get() = requireFragmentManager()

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    fun getViewModelFactory(): ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()
}
