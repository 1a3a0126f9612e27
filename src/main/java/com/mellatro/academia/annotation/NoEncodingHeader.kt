package com.mellatro.academia.annotation

/**
 * Accept-Encoding を付与しない API
 * Read at run time from the Retrofit Invocation, so the retention must stay RUNTIME.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class NoEncodingHeader
