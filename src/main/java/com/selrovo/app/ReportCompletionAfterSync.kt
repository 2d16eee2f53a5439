/*
 * Invokes the optional completion callback; a null callback does nothing.
 */
package com.selrovo.app

internal fun reportCompletionAfterSync(onCompleted: (() -> Unit)?) {
    onCompleted?.invoke()
}
