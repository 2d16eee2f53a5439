/*
 * Calls the optional completion callback, if given, after a sync failure.
 */
package com.selrovo.app

internal fun reportCompletionAfterWarning(onCompleted: (() -> Unit)?) {
    onCompleted?.invoke()
}
