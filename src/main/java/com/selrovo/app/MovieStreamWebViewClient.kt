/*
 * Controls navigation and errors for the WebView that streams a given movie or episode. It hides
 * the activity's loading overlay when a page finishes. If a load from one host fails, it switches
 * to another host.
 */
package com.selrovo.app

import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.selrovo.app.data.TmdbMovie

class MovieStreamWebViewClient(private val activity: MainActivity, private val movie: TmdbMovie, private val season: Int, private val episode: Int) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: ""
        // A null request counts as main frame. A main-frame URL stays in the WebView only if it
        // contains one of the listed substrings, and any other returns true and is dropped.
        // Subframe loads are never intercepted.
        return if (request?.isForMainFrame ?: true) {
            !url.contains("vidsrc") && !url.contains("vidlink") && !url.contains("tmdb") && !url.contains("autoembed") && !url.contains("2embed") && !url.contains("embed")
        } else false
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        activity.binding.layoutVideoLoading.visibility = View.GONE
    }
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        if (failingUrl != null && failingUrl.contains("vidsrc")) {
            // TV items put season and episode in the path, such as tv/<id>/2/5, and anything else
            // uses the movie path.
            val fallbackUrl = if (movie.mediaType == "tv") "https://vidlink.pro/tv/${movie.id}/$season/$episode" else "https://vidlink.pro/movie/${movie.id}"
            view?.loadUrl(fallbackUrl)
        }
    }
}
