/*
 * Names the two device platforms a value can take.
 */
package com.mellatro.academia.params

enum class DeviceType {
    IOS, ANDROID
}
