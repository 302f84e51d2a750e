/*
 * Form section for creating a reservation that lists the chosen destinations and turns them into a
 * request parameter. The address list lives in the shared addedDestinations subject. Between
 * ON_START and ON_STOP, every emission rebuilds the row views. Tapping the add text only signals
 * newDestination; tapping a row's close icon removes the matching entry and re-emits the list,
 * which redraws the rows through the same subscription. getValue serialises the current list to a
 * JSON array under the companion tag key.
 */
package com.lanmenia.app.ui.reservations_create.domain.child_controlers

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanmenia.app.ViewIds
import com.lanmenia.app.ui.reservations_create.domain.model.SelectedAddress
import draugiemgroup.mapon.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import logging.log.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DestinationsChildController(private val ctx: Context,
                                  private val parent: ViewGroup,
                                  val newDestination: PublishSubject<Boolean>,
                                  val addedDestinations: BehaviorSubject<MutableList<SelectedAddress>>,
                                  private val lifecycle: Lifecycle) : BaseChildController() {

    /**
     * Inflated without attaching to parent; the owner places it by calling getView.
     */
    private val view: View = LayoutInflater.from(ctx).inflate(R.layout.reservations_child_destinations, parent, false)
    /**
     * Holds only the subject subscription, which is cleared on stop and added again on start.
     */
    private val disposable = CompositeDisposable()

    /**
     * Each close icon carries its destination's tag; a tag that is missing or not a String is
     * ignored.
     */
    private val closeClickListener = View.OnClickListener {
        Logger.log("onCloseClicked")
        val tag = it.tag as? String
        if (tag != null) {
            removeDestination(tag)
        }
    }


    init {

        initViews()

        // Because the subject is a BehaviorSubject, subscribing on ON_START replays the latest
        // list at once, so the rows are rebuilt whenever the screen starts again. The stop-time
        // clear keeps repeated starts from stacking subscriptions.
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onStart() {
                disposable.add(addedDestinations.subscribe { updateDestinations(it) })
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                disposable.clear()

            }
        })
    }

    private fun initViews() {
        // Only emits true; whoever observes newDestination picks the address.
        view.findViewById<TextView>(ViewIds.tvDestinationAdd).setOnClickListener {
            newDestination.onNext(true)
        }
    }

    override fun getView(): View {
        return view
    }


    @Throws(JSONException::class)
    override fun getValue(): LinkedHashMap<String, String> {

        // With no value yet, an empty list is used, and the result is an empty map with no key at
        // all.
        val destinations = if (addedDestinations.hasValue()) addedDestinations.value!! else arrayListOf()

        if (destinations.isEmpty()) return LinkedHashMap()


        // One address gives a one-element array of objects holding lat, lng and address, stored as
        // a string.
        val dests = JSONArray()
        for (dest in destinations) {
            val destObj = JSONObject()
            destObj.put("lat", dest.lat)
            destObj.put("lng", dest.lng)
            destObj.put("address", dest.address)
            dests.put(destObj)
        }

        val params = LinkedHashMap<String, String>()
        params[tag] = dests.toString()

        return params
    }


    fun updateDestinations(destinations: List<SelectedAddress>) {

        // Full rebuild: all rows are removed and inflated again, so numbering stays sequential
        // after a removal.
        view.findViewById<LinearLayout>(ViewIds.llDestinations).removeAllViews()
        val inflater = LayoutInflater.from(ctx)
        val destinationText = ctx.getString(R.string.reservation_create_date_destination)
        for ((i, destination) in destinations.withIndex()) {

            // The tag joins lat and lng, so lat 56.9 and lng 24.1 give "56.924.1". Destinations
            // with the same coordinates share a tag.
            val tag = "${destination.lat}${destination.lng}"

            val destView = inflater.inflate(R.layout.reservations_child_destination_input, view.findViewById<LinearLayout>(ViewIds.llDestinations), false)

            destView.findViewById<TextView>(ViewIds.tvAddress).text = destination.address

            // Numbering is 1-based: the third row shows "3. " followed by the localised label.
            destView.findViewById<TextView>(ViewIds.tvDestinationCount).text =
                "%d. %s".format(i + 1, destinationText)

            destView.findViewById<ImageView>(ViewIds.ivClose).tag = tag
            Logger.log("adding view with tag " + tag)
            destView.findViewById<ImageView>(ViewIds.ivClose)
                .setOnClickListener(closeClickListener)

            view.findViewById<LinearLayout>(ViewIds.llDestinations).addView(destView)
        }

        // The container is hidden while the list is empty.
        view.findViewById<LinearLayout>(ViewIds.llDestinations).visibility = if(view.findViewById<LinearLayout>(ViewIds.llDestinations).childCount == 0){
            View.GONE
        } else {
            View.VISIBLE
        }
    }


    private fun removeDestination(tag: String){
        // Mutates the list instance held by the subject in place, then emits that same instance
        // again.
        val destinations = if (addedDestinations.hasValue()){
            Logger.log("using value")
            addedDestinations.value!!}
        else{
            Logger.log("using empty")
            mutableListOf<SelectedAddress>()
        }

        // The tag format must match updateDestinations, or taps find no match. With duplicate
        // coordinates, only the first entry is removed.
        val matchIndex = destinations.indices.firstOrNull {
            val destinationTag = "${destinations[it].lat}${destinations[it].lng}"
            destinationTag == tag
        }
        if (matchIndex != null) {
            Logger.log("remove at $matchIndex")
            destinations.removeAt(matchIndex)
            // This emission reaches updateDestinations through the lifecycle subscription, which
            // redraws the rows.
            addedDestinations.onNext(destinations)
        }
    }

    companion object {
        /**
         * Key used by getValue; it is mutable and shared by every instance.
         */
        var tag: String = "destinations"
    }
}
