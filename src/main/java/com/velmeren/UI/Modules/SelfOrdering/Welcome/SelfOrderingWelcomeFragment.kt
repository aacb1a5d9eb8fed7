/*
 * Shows the self-ordering welcome screen: a rotating background of the configured images and a
 * localized title, both filled from the current self-checkout record. onCreateView inflates the
 * layout, grabs the two views and fills them at once through invalidateView. While broadcasts are
 * observed, a change to self-checkout data runs invalidateView again. A tap anywhere on the root
 * view is passed to the host's EventListener, and the slides are cleared when the fragment
 * detaches.
 */
package com.velmeren.UI.Modules.SelfOrdering.Welcome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velmeren.DB.Models.DBSelfCheckout
import com.velmeren.R
import com.velmeren.UI.Shared.Controls.ImageAutoSlider
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment

class SelfOrderingWelcomeFragment : ICFragment() {
    private lateinit var welcomeTitle: TextView
    private lateinit var imageSlider: ImageAutoSlider

    /**
     * Runs invalidateView, which writes to the lateinit views, so onCreateView must have set them
     * before any change broadcast is handled.
     */
    private val mSelfCheckoutDataDidChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            invalidateView()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_so_welcome, container, false)
        imageSlider = view.findViewById(R.id.selfOrderingWelcomeBackground)
        welcomeTitle = view.findViewById(R.id.welcomeTitle)

        navigationFragment?.showDivider(false)
        invalidateView()

        view.setOnClickListener{
            listener?.onWelcomeScreenClicked()
        }

        return view
    }

    override fun onDetach() {
        imageSlider.clearSlides()

        super.onDetach()
    }

    private fun invalidateView() {
        // If there is no current self-checkout, nothing is updated and the slider and title keep
        // their earlier content, or the layout defaults on first load.
        DBSelfCheckout.currentSelfCheckout()?.run {
            val imagesUrls = arrayListOf(this.imageUrl1, this.imageUrl2, this.imageUrl3)
            // Skip image slots that are not configured
            imagesUrls.removeAll { it.isNullOrEmpty() }
            // For example, the slots ["a.jpg", null, ""] leave only ["a.jpg"], so the slider gets
            // a single slide.
            imageSlider.setSlides(ImageAutoSlider.toSlides(imagesUrls.toTypedArray()))

            // The title is always the default localized welcome string; no field of the record
            // changes it.
            welcomeTitle.text = LocalizationManager.getString(R.string.self_checkout_default_welcome)
        }
    }

    override fun observeBroadcasts(isObserving: Boolean) {
        BroadcastManager.observeBroadcast(isObserving,
            SyncableEntity.getDataDidChangeEventName(DBSelfCheckout::class.java),
            mSelfCheckoutDataDidChangeReceiver
        )
    }

    /**
     * Narrows the inherited listener so the click handler can call onWelcomeScreenClicked; a
     * non-null host listener that does not implement this interface makes the cast throw
     * ClassCastException.
     */
    override fun getListener(): EventListener? = super.getListener() as EventListener?

    interface EventListener : ICFragment.EventListener {
        fun onWelcomeScreenClicked()
    }
}
