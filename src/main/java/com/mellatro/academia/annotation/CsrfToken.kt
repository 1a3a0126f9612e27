package com.mellatro.academia.annotation

/**
 * CSRF トークンを付与する API
 * Read at run time from the Retrofit Invocation, so the retention must stay RUNTIME.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class CsrfToken
