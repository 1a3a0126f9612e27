/*
 * Declares an empty interceptor class with no members or supertype.
 */
package com.mellatro.academia.io.http.interceptor

class CustomNetworkRetryInterceptor
