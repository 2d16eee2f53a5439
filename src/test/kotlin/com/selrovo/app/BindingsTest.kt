package com.selrovo.app

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {

    /** Each layout's binding class inflates it; bind() throws when a view it binds is missing. */
    @Test
    fun everyBindingInflatesItsLayoutAndFindsItsViews() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SelroVo))
        // R.layout also holds the libraries' layouts: keep those with a binding class of the app's
        val bindings = R.layout::class.java.fields.mapNotNull { f ->
            val name = f.name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
            runCatching { Class.forName("com.selrovo.app.databinding.${name}Binding") }.getOrNull()
        }
        assertEquals(28, bindings.size)
        for (cls in bindings) {
            val binding = cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
            assertNotNull(cls.name, binding.javaClass.getMethod("getRoot").invoke(binding) as View)
        }
    }
}
