package com.selrovo.app

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.selrovo.app.data.SoundFontItem

internal suspend fun soundFontDialogEmptyState(
    pbLoading: ProgressBar,
    fetchedList: List<SoundFontItem>,
    tvEmpty: TextView
) {
    // 3. Both sources are done: hide the loader and show the empty hint if nothing was found
    pbLoading.visibility = View.GONE
    // Only shows the hint and never hides it. An empty list here means neither the DB nor the
    // cloud gave items.
    if (fetchedList.isEmpty()) {
        tvEmpty.visibility = View.VISIBLE
    }
}
