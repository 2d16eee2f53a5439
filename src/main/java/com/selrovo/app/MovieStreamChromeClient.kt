/*
 * Refuses every request from web content to open a new window by returning false from
 * onCreateWindow.
 */
package com.selrovo.app

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

class MovieStreamChromeClient : WebChromeClient() {
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        return false
    }
}
