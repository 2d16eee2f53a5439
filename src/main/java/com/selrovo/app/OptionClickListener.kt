package com.selrovo.app

import android.view.View
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/** Sends clicks of an option row, with its captured state, to [MainActivity]. */
class OptionClickListener(
    private val selected: Ref.ObjectRef<Any?>,
    private val option: String,
    private val options: List<Any?>,
    private val firstChoice: Ref.ObjectRef<Any?>,
    private val secondChoice: Ref.ObjectRef<Any?>,
    private val thirdChoice: Ref.ObjectRef<Any?>,
    private val container: LinearLayout,
    private val activity: MainActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        // option is this row's fixed string. selected and the three choice holders are shared, so
        // writes show up in any listener given them.
        MainActivity.onOptionClick(selected, option, options, firstChoice, secondChoice, thirdChoice, container, activity, view)
    }
}
