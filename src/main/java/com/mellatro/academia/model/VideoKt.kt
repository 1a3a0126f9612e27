/*
 * Declares VideoKt, an empty class with no members or body.
 */
package com.mellatro.academia.model

class VideoKt
