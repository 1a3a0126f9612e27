package com.mellatro.academia.annotation

/**
 * 認証ヘッダーを付与する API
 * Read at run time from the Retrofit Invocation, so the retention must stay RUNTIME.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Authenticate
