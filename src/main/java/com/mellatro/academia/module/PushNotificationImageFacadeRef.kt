/*
 * Carries the ImageFacade interface type for PushNotificationFacadeFactory's lookup.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.ImageFacade
import org.kodein.di.TypeReference

class PushNotificationImageFacadeRef : TypeReference<ImageFacade>()
