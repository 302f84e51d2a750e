/*
 * Lists the menu sections provided by the host MenuFragmentActivity's MenuItemsHelper and opens
 * MenuHolderActivity with a section id, either on an item click or at once from arguments. The
 * list is rebuilt in every onResume and whenever the host's countChanged stream emits while the
 * fragment is started. That subscription lives from onStart to onStop. Every access to the host
 * casts it to MenuFragmentActivity, so hosting this fragment in another activity throws
 * ClassCastException.
 */
package com.lanmenia.app.ui.menu_more

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.menu.custom.MenuItemsHelper
import com.lanmenia.app.ui.menu_more.adapter.MoreAdapterItem
import draugiemgroup.mapon.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_menu_more.*

class MoreFragment : Fragment() {

    private val disposable = CompositeDisposable()

    // Lazy, so the cast runs on the first populateRecycler call, which comes only after the
    // fragment is attached.
    private val itemHelper: MenuItemsHelper by lazy {
        (activity as MenuFragmentActivity).menuItemsHelper
    }

    private val itemClick = object : BaseItemClickListener {
        override fun onItemClick(id: String) {
            // Item ids arrive as strings; a non-numeric id becomes null and handleItemClick then
            // does nothing.
            handleItemClick(id.toIntOrNull())
        }
    }

    // Null until initViews runs in onViewCreated; populateRecycler uses a safe call, so an earlier
    // rebuild is skipped rather than failing.
    private var adapter: BaseItemAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_menu_more, container, false)
    }

    override fun onResume() {
        super.onResume()
        // onResume follows onViewCreated, so the adapter exists here, and counts changed while the
        // fragment was away are refreshed.
        populateRecycler()
    }

    override fun onStart() {
        super.onStart()
        // Results are moved to the main thread because they touch the adapter. clear in onStop
        // removes this subscription but keeps the container usable, so each start adds exactly one
        // new subscription.
        disposable.add(
            (activity as MenuFragmentActivity).countChanged
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { populateRecycler() }
        )
    }

    override fun onStop() {
        super.onStop()
        disposable.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        checkShouldOpenNext()
    }

    // Arguments, as set by newInstanceWithArgs, mean a section should open straight away, once:
    // they are dropped then, so a recreated view opens nothing.
    // getBoolean returns false for a missing key, so the flag is always forwarded here.
    private fun checkShouldOpenNext() {
        arguments?.let {
            // createArguments always writes "id", so the 0 default of getInt for a missing key is
            // not reached through newInstanceWithArgs.
            val id = it.getInt("id")
            val intent = Intent(context, MenuHolderActivity::class.java)

            intent.putExtra("id", id)
            val shouldUpdate = arguments?.getBoolean("should_update_db")
            shouldUpdate?.let {
                intent.putExtra(
                    "should_update_db",
                    it
                )
            }

            startActivity(intent)
            arguments = null
        }
    }

    private fun initViews() {
        (activity as MenuFragmentActivity).setSupportActionBar(toolbar)

        // Safe only because onViewCreated runs while the fragment is attached; a null context here
        // would throw.
        adapter = BaseItemAdapter(context!!, itemClick)
        recycler.adapter = adapter
        recycler.layoutManager = LinearLayoutManager(context)

        val loginManager = (activity as MenuFragmentActivity).getLoginManager()
        tvMenuUser.text = loginManager.getUserName()
        tvMenuEmail.text = loginManager.getEmail()
    }

    private fun populateRecycler() {
        adapter?.setItems(createAdapterItems(itemHelper))
    }

    private fun createAdapterItems(
        itemsHelper: MenuItemsHelper
    ): List<BaseAdapterItem> {
        val items = ArrayList<BaseAdapterItem>()
        // Builds one row per id in the helper's order. The title resource is resolved to text, or
        // "" when the helper has none. Count and badge are read anew on each rebuild.
        itemsHelper.getItems().forEach { id ->
            val title = itemsHelper.getTitleFor(id)?.let { titleRes -> getString(titleRes) }
                ?: ""
            val icon = itemsHelper.getIcon(id)
            items.add(MoreAdapterItem(title, icon, id, itemsHelper.getCount(id), itemsHelper.getBadge(id)))
        }
        return items
    }

    private fun handleItemClick(id: Int?) {
        id?.let {
            // Opening section 5 first clears the host's unread alerts, then launches it like any
            // other id.
            if (it == 5)
                (activity as MenuFragmentActivity).clearUnreadAlerts()
            val intent = Intent(context, MenuHolderActivity::class.java)
            intent.putExtra("id", it)
            startActivity(intent)
        }
    }

    companion object {
        fun newInstance(): Fragment {
            return MoreFragment()
        }

        fun newInstanceWithArgs(
            id: Int,
            shouldUpdate: Boolean?
        ): Fragment {
            return MoreFragment().apply {
                // Arguments are set before the fragment is added, which Fragment requires.
                arguments = createArguments(id, shouldUpdate)
            }
        }

        private fun createArguments(
            id: Int,
            shouldUpdate: Boolean?
        ): Bundle {
            return Bundle().apply {
                putInt("id", id)
                // A null shouldUpdate leaves the key out, so MenuHolderActivity later reads its
                // default of false.
                shouldUpdate?.let { putBoolean("should_update_db", it) }
            }
        }
    }
}
