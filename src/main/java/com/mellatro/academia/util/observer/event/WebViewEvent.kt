/*
 * Wraps an android Uri as an Event; equality follows the Uri.
 */
package com.mellatro.academia.util.observer.event

import android.net.Uri

data class WebViewEvent(val uri: Uri) : Event
