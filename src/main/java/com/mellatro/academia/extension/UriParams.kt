/*
 * Groups six app dependencies into one immutable value.
 */
package com.mellatro.academia.extension

import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.usecase.ProfessorsFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.user.AcademiaUserManager

/**
 * As a data class, it gets equals, hashCode, toString and copy over the bus, the four facades and
 * the user manager.
 */
data class UriParams(val bus: RxBus,
                     val eventFacade: EventFacade,
                     val videosFacade: VideosFacade,
                     val professorFacade: ProfessorsFacade,
                     val userFacade: UserFacade,
                     val manager: AcademiaUserManager)
