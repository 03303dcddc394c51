package com.seltevik.kaleri

import android.content.Context

/**
 * String values kept in the app's one preferences file ("fcm", "us_id").
 */
class SharedPreferencesHelper(context: Context) {
    private val preferences = context.getSharedPreferences("kaleri", Context.MODE_PRIVATE)

    fun sharedPreferencesSave(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun sharedPreferencesLoad(key: String, default: String): String {
        return preferences.getString(key, default) ?: default
    }
}
