/*
 * Posts a JSON purchase to App.PAYMENT_MYKET_URL and reports the portal's verdict through
 * delegate. delegate is lateinit, so it must be set before sendPostRequest. The call is enqueued,
 * so onDone and onError run on OkHttp's callback thread, not the caller's.
 */
package com.seltevik.kaleri

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends a Myket purchase to the portal, which answers {"valid": bool, "time": "..."}.
 */
class PayMyket {
    lateinit var delegate: onPayApi

    interface onPayApi {
        fun onDone(isValid: Boolean, time: String)
        fun onError(err: String)
    }

    fun sendPostRequest(json: String) {
        val request = Request.Builder()
            .url(App.PAYMENT_MYKET_URL)
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        OkHttpClientFactory().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                delegate.onError(e.message ?: e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A non-2xx status ends here with its code; for example, a 400 reaches onError
                    // as "HTTP 400".
                    if (!it.isSuccessful) return delegate.onError("HTTP ${it.code}")
                    try {
                        val verdict = JSONObject(it.body!!.string())
                        // A missing "valid" throws and lands in the catch, while a missing "time"
                        // yields an empty string.
                        delegate.onDone(verdict.getBoolean("valid"), verdict.optString("time"))
                    } catch (e: JSONException) {
                        delegate.onError(e.message ?: e.toString())
                    }
                }
            }
        })
    }
}
