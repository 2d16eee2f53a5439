/*
 * Shows a short toast reporting an invalid video import.
 */
package com.selrovo.app

import android.widget.Toast

fun MainActivity.importBgvVideoInvalid() {
    Toast.makeText(this, "Hindi wastong video file o walang laman.", Toast.LENGTH_SHORT).show()
}
