/*
 * Shows a loading layout as a fragment and, after MainActivity.PAGE_LOAD_TIMEOUT, calls the
 * delegate's onCancel so its owner can react. The delegate is handed over in newInstance, and the
 * timer runs on the main looper.
 */
package com.seltevik.kaleri

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class DialogLoading : Fragment() {
  private lateinit var delegate: Interaction
  private val autoHideHandler = Handler(Looper.getMainLooper())
  private val autoHide = Runnable { delegate.onCancel() }

  interface Interaction {
    fun onCancel()
  }

  companion object {
    fun newInstance(delegate: Interaction): DialogLoading {
      val fragment = DialogLoading()
      val args = Bundle()
      // The delegate is stored on the instance directly, and the args bundle stays empty.
      fragment.delegate = delegate
      fragment.arguments = args
      return fragment
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view: View = inflater.inflate(R.layout.dialog_loading, container, false)
    // Each creation of the view restarts the timeout.
    setAutoHide()
    return view
  }

  // Each call restarts the wait, so the overlay hides PAGE_LOAD_TIMEOUT after it was last shown.
  fun setAutoHide() {
    // Removing first keeps at most one pending callback.
    autoHideHandler.removeCallbacks(autoHide)
    autoHideHandler.postDelayed(autoHide, MainActivity.PAGE_LOAD_TIMEOUT)
  }

}
