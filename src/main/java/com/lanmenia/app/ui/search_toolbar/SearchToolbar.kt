/*
 * A fragment that holds two toolbars, a normal one and a search one, and switches which of them is
 * the host activity's support action bar. Picking the search menu item calls openSearch, which
 * clears and focuses the input, swaps the toolbars and shows the keyboard. The back button or the
 * IME Done action calls hideSearch, which swaps back and sends an empty phrase. While search is
 * open, every text change is normalized and forwarded to the listener given to setSearchInterface.
 * isSearchVisible is shared by these paths and decides whether onPrepareOptionsMenu shows the
 * search menu item.
 */
package com.lanmenia.app.ui.search_toolbar

import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.lanmenia.app.ViewIds
import com.lanmenia.app.interfaces.SearchToolbarInterface
import com.lanmenia.app.ui.menu_car_map.custom.ClearableEditText
import com.lanmenia.app.utils.KeyboardUtils
import com.lanmenia.app.utils.SearchUtils
import draugiemgroup.mapon.R

class SearchToolbar : Fragment() {

    /**
     * Set by openSearch and cleared by hideSearch; removeBackButton acts only while it is true.
     */
    private var isSearchVisible: Boolean = false

    /**
     * Stays null until setSearchInterface is called; every call goes through ?., so events before
     * that point are dropped.
     */
    private var searchToolbarInterface: SearchToolbarInterface? = null

    private val searchWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        // Each change sends the whole current text, not just the typed part; null text becomes ""
        // through prepareSearchString, and ?: Unit keeps the expression Unit when no listener is
        // set.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
            searchToolbarInterface?.onSearchPhrase(prepareSearchString(s)) ?: Unit
    }


    // <editor-fold desc="Create view and init">

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_toolbar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Checked here because initToolbar, openSearch and addBackButton cast activity to
        // AppCompatActivity without any check.
        if (activity !is AppCompatActivity) throw IllegalAccessException("Search toolbar can only be used in AppCompatActivity")
        // enable menu
        setHasOptionsMenu(true)
        initToolbar()
        initSearch()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Also called from hideSearch, because openSearch makes the search toolbar the action bar and
     * the normal one must be put back. The listener gets the toolbar only if it was set before
     * this runs.
     */
    fun initToolbar() {
        (activity as AppCompatActivity).setSupportActionBar(
            view!!.findViewById(
                ViewIds.toolbar
            )
        )
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        searchToolbarInterface?.onActionDone(view!!.findViewById(ViewIds.toolbar))
    }

    private fun initSearch() {
        // Hides the search toolbar when the back button is pressed.
        view!!.findViewById<AppCompatImageButton>(ViewIds.search_back)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    hideSearch()
                }
            })
        // listen to text changes
        view!!.findViewById<ClearableEditText>(ViewIds.searchInput)
            .addTextChangedListener(searchWatcher)

        // Only IME Done closes the search; handleSearchAction returns false for other actions, so
        // the default editor handling goes on.
        view!!.findViewById<ClearableEditText>(ViewIds.searchInput)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    return handleSearchAction(actionId)
                }
            })
    }

    // </editor-fold>


    // <editor-fold desc="Public methods">

    fun addBackButton(){
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        context?.let{
            (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(context?.let { ctx -> ContextCompat.getDrawable(ctx, R.drawable.ic_action_back_white_png) })
        }
    }

    /**
     * Only closes an open search; the home-as-up setting made by addBackButton stays as it is.
     */
    fun removeBackButton(){
        if (isSearchVisible){
            hideSearch()
        }
    }

    fun setHint(hint: String){
        // view!! throws if called before onCreateView or after the view is destroyed; the
        // same holds for setTitle.
        view!!.findViewById<ClearableEditText>(ViewIds.searchInput).hint =hint
    }

    fun setTitle(title: String){
        view!!.findViewById<TextView>(ViewIds.tvTitle).text =title
    }

    // </editor-fold>


    // <editor-fold desc="Menu item click listeners">

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // Runs after each invalidateOptionsMenu, so the search item is hidden exactly while the
        // search toolbar is shown.
        menu?.findItem(R.id.action_search)?.isVisible = !isSearchVisible
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.messages_search, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            // openSearch always returns true, which marks the item as handled.
            R.id.action_search -> openSearch()
            else -> super.onOptionsItemSelected(item)
        }

    }

    // </editor-fold>


    // <editor-fold desc="Search interactions">

    private fun openSearch(): Boolean {
        // Each opening starts from an empty input; clearing existing text also sends it through
        // searchWatcher.
        view!!.findViewById<ClearableEditText>(ViewIds.searchInput).text?.clear()
        view!!.findViewById<Toolbar>(ViewIds.toolbar).visibility = View.GONE
        view!!.findViewById<Toolbar>(ViewIds.toolbar_search).visibility = View.VISIBLE
        (activity as AppCompatActivity).setSupportActionBar(
            view!!.findViewById(
                ViewIds.toolbar_search
            )
        )
        // Must be set before invalidateOptionsMenu below, so onPrepareOptionsMenu reads the new
        // state and hides the search item.
        isSearchVisible = true
        view!!.findViewById<ClearableEditText>(ViewIds.searchInput).requestFocus()
        context?.let { KeyboardUtils.showKeyboard(view!!.findViewById<ClearableEditText>(ViewIds.searchInput), it) }
        activity?.invalidateOptionsMenu()
        return true
    }

    private fun hideSearch() {
        view!!.findViewById<Toolbar>(ViewIds.toolbar).visibility = View.VISIBLE
        view!!.findViewById<Toolbar>(ViewIds.toolbar_search).visibility = View.GONE
        initToolbar()
        isSearchVisible = false
        activity?.let { KeyboardUtils.hideKeyboard(it) }
        // The empty phrase goes to the listener directly, without SearchUtils.normalize, so the
        // listener is told that no search phrase is active.
        searchToolbarInterface?.onSearchPhrase("")
        // Rebuilds the menu so the search item, hidden while searching, shows again now that
        // isSearchVisible is false.
        ActivityCompat.invalidateOptionsMenu(activity)
    }

    private fun handleSearchAction(actionId: Int): Boolean {
        return when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                hideSearch()
                true
            }
            else -> {
                false
            }
        }
    }

    // </editor-fold>


    // <editor-fold desc="Getter and Setters">

    fun setSearchInterface(searchToolbarInterface: SearchToolbarInterface) {
        this.searchToolbarInterface = searchToolbarInterface
    }

    // </editor-fold>


    // <editor-fold desc="Helpers">

    private fun prepareSearchString(text: CharSequence?): String {
        // A null text gives "" instead of being passed to SearchUtils.normalize.
        return if (text == null) {
            ""
        } else {
            SearchUtils.normalize(text.toString())
        }
    }

    // </editor-fold>
}
