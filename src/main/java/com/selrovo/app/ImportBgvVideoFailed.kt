/*
 * Shows a long toast containing the exception message.
 */
package com.selrovo.app

import android.widget.Toast

fun MainActivity.importBgvVideoFailed(e: Exception) {
    Toast.makeText(this, "Bigo ang pag-import: ${e.message}", Toast.LENGTH_LONG).show()
}
