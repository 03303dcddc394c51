package com.seltevik.kaleri

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment

/**
 * Full-screen error overlay whose retry button calls the Interaction given to newInstance. The
 * delegate lives only in a field, not in the arguments Bundle, so the fragment has to be built
 * through newInstance before its button is clicked.
 */
class FragmentError : Fragment() {

    private lateinit var delegate: Interaction

    interface Interaction {
        fun onTry()
    }

    companion object {
        fun newInstance(delegate: Interaction) =
            FragmentError().apply {
                // The arguments Bundle stays empty; it carries no state for the delegate.
                arguments = Bundle()
                this.delegate = delegate
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val mView = inflater.inflate(R.layout.fragment_error, container, false)

        mView.findViewById<Button>(R.id.btnTry).setOnClickListener {
            delegate.onTry()
        }

        return mView
    }

}
