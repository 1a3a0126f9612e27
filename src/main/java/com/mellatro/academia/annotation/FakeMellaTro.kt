package com.mellatro.academia.annotation

/**
 * X-MellaTro-Version ヘッダーを付与する API
 * Read at run time from the Retrofit Invocation, so the retention must stay RUNTIME.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class FakeMellaTro
