/*
 * Pairs an NPSocialConnectionStatusDto with a UserDto, and neither may be null, though both are
 * reassignable vars.
 */
package com.mellatro.academia.io.http.dto

data class NPSelfDto (
    var socialStatus: NPSocialConnectionStatusDto,
    var self: UserDto
)
