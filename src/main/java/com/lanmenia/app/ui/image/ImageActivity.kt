package com.lanmenia.app.ui.image

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.lanmenia.app.base.BaseActivity2
import draugiemgroup.mapon.R

/** A photo on the whole screen; a tap closes it. */
class ImageActivity : BaseActivity2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        val image = findViewById<ImageView>(R.id.ivFullImage)
        image.setOnClickListener { supportFinishAfterTransition() }
        Glide.with(this).load(intent.getStringExtra(extraUrl)).into(image)
    }

    companion object {
        private const val extraUrl = "url"

        /** Opens the photo at url, growing out of sharedView, the photo that was tapped. */
        fun start(activity: Activity, url: String, sharedView: View) {
            val intent = Intent(activity, ImageActivity::class.java).putExtra(extraUrl, url)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, "image")
            activity.startActivity(intent, options.toBundle())
        }
    }
}
