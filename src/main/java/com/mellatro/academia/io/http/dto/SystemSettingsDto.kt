/*
 * Holds system settings whose only field, the Firebase settings, may be null.
 */
package com.mellatro.academia.io.http.dto

data class SystemSettingsDto(val firebase: FirebaseSettingsDto?)
