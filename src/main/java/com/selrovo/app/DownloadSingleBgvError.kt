/*
 * Shows a long toast reporting a failed download with the exception's message.
 */
package com.selrovo.app

fun MainActivity.downloadSingleBgvError(e: Exception) {
    android.widget.Toast.makeText(this, "Bigo ang pag-download: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
}
