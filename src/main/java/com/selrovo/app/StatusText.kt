/*
 * Reads the current text of binding.tvStatus as a String.
 */
package com.selrovo.app

internal suspend fun SplashDownloaderActivity.statusText(): String = binding.tvStatus.text.toString()
