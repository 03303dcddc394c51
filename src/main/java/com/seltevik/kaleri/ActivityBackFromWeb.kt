/*
 * Forwards to MainActivity the moment it is created and finishes, showing nothing itself.
 */
package com.seltevik.kaleri

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class ActivityBackFromWeb : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backToMain()
    }

    private fun backToMain() {
        val i = Intent(this, MainActivity::class.java).apply {
            // Clearing the task removes the activities already in it, so Back from MainActivity
            // cannot return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(i)
        finish()
    }
}
