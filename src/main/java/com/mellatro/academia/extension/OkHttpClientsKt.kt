/*
 * Builder helpers that apply the shared timeout and add nullable application or network
 * interceptors, optionally only in debug builds. Also reads the body and headers out of a Retrofit
 * RxJava Result. Each builder helper returns the same builder for chaining.
 */
package com.mellatro.academia.extension

import java.util.concurrent.TimeUnit

import com.mellatro.academia.BuildConfig
import com.mellatro.academia.params.Constants

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.adapter.rxjava2.Result

fun OkHttpClient.Builder.setTimeout(): OkHttpClient.Builder {
    // One Constants.NETWORK_TIMEOUT value, read as seconds, bounds connecting, reading and
    // writing.
    return connectTimeout(Constants.NETWORK_TIMEOUT, TimeUnit.SECONDS) // Set to 15 sec.
            .readTimeout(Constants.NETWORK_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(Constants.NETWORK_TIMEOUT, TimeUnit.SECONDS)
}

fun OkHttpClient.Builder.addInterceptors(vararg interceptors: Interceptor?): OkHttpClient.Builder {
    return apply {
        // Nulls are dropped and the rest are added in argument order.
        interceptors.filterNotNull().forEach { interceptor ->
            addInterceptor(interceptor)
        }
    }
}

fun OkHttpClient.Builder.addNetworkInterceptors(vararg interceptors: Interceptor?): OkHttpClient.Builder {
    return apply {
        interceptors.filterNotNull().forEach { interceptor ->
            addNetworkInterceptor(interceptor)
        }
    }
}

fun OkHttpClient.Builder.addInterceptorsIfDebug(vararg interceptors: Interceptor?): OkHttpClient.Builder {
    if (BuildConfig.DEBUG) {
        // In release builds nothing is added and the builder comes back unchanged.
        addInterceptors(*interceptors)
    }
    return this
}

fun OkHttpClient.Builder.addNetworkInterceptorsIfDebug(vararg interceptors: Interceptor?): OkHttpClient.Builder {
    if (BuildConfig.DEBUG) {
        addNetworkInterceptors(*interceptors)
    }
    return this
}

fun <T> Result<T>.responseBody(): T? {
    // Null when the Result holds an error instead of a response, or when the body is null.
    return response()?.body()
}

fun <T> Result<T>.responseHeaders(): Headers? {
    return response()?.raw()?.headers
}
