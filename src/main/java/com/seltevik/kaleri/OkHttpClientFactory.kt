/*
 * Each invoke builds a new OkHttpClient with four-second connect, read and write timeouts. Failed
 * connections are not retried, so unreachable hosts fail quickly.
 */
package com.seltevik.kaleri

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object OkHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
}
