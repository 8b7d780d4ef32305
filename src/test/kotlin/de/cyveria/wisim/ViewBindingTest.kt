/*
 * Checks the generated ActivityMainBinding against the activity_main layout under the app theme.
 * inflate, attached to a parent, makes the layout root the parent's first child and binds webView
 * and progressBar to the views with those ids. bind on a tree without the WebView throws a
 * NullPointerException whose message ends with the missing id.
 */
package de.cyveria.wisim

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar

import de.cyveria.wisim.databinding.ActivityMainBinding

import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 13: view binding of activity_main. */
@RunWith(RobolectricTestRunner::class)
class ViewBindingTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_WiSim)

    @Test
    fun inflateReturnsTheLayoutRootAndItsViews() {
        val parent = FrameLayout(context)
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(context), parent, true)

        assertSame(binding.root, parent.getChildAt(0))
        assertSame(binding.webView, binding.root.findViewById(R.id.webView))
        assertSame(binding.progressBar, binding.root.findViewById(R.id.progressBar))
    }

    @Test
    fun bindNamesTheMissingView() {
        // The root holds only the progress bar, so webView is the one id bind cannot find.
        val root = FrameLayout(context).apply { addView(ProgressBar(context).apply { id = R.id.progressBar }) }

        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(root) }
        assertTrue(error.message, error.message!!.endsWith("id/webView"))
    }
}
