package com.seltevik.kaleri

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class DialogLoading : Fragment() {
  private lateinit var delegate: DialogLoading.Interaction

  interface Interaction {
    fun onCancel()
  }

  companion object {
    fun newInstance(delegate: Interaction): DialogLoading {
      val fragment = DialogLoading()
      val args = Bundle()
      // The delegate is not stored in the arguments Bundle, so it is set only when created through
      // newInstance.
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
    setAutoHide()
    return view
  }

  fun setAutoHide() {
  }

}
