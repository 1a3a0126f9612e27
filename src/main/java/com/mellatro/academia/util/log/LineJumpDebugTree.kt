/*
 * Timber debug tree that tags each message with a stack-frame location, then sends it straight to
 * Log.println.
 */
package com.mellatro.academia.util.log

import android.util.Log
import timber.log.Timber

class LineJumpDebugTree : Timber.DebugTree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Append the caller's location to the message, except for OkHttp's logging interceptor.
        val currentStacktrace = Throwable().stackTrace
        // Frame 5 is read below; a shorter stack has no such frame, so the plain message is
        // logged.
        if (currentStacktrace.size <= 5) {
            Log.println(priority, tag, message)
            return
        }
        val caller: StackTraceElement = currentStacktrace[5]
        val callerClass = caller.className
        // Cuts the class name at its last dot, e.g. com.a.b.Foo becomes com.a.b.
        val callerPackageName = callerClass.substring(0, callerClass.lastIndexOf("."))
        val fileName = caller.fileName
        val lineNumber = caller.lineNumber
        var lineJumpMessage = message
        if (!callerPackageName.startsWith("okhttp3.logging")) {
            lineJumpMessage += " at ${callerPackageName} (${fileName}:$lineNumber)"
        }
        Log.println(priority, tag, lineJumpMessage)
    }
}
