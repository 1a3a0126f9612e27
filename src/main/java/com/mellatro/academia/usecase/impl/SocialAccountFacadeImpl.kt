/*
 * Exposes the signed-in user's social accounts through AuthenticatedUserComm and checks whether
 * the Twitter app is installed with an expected signature. The four network methods each wrap one
 * comm call, adding a request DTO where needed, and apply subscribeOnIo and then
 * observeOnMainThread, so callers get results on whatever schedulers those extensions choose.
 * availableSSOPackage and isAvailableTwitterSSO share the private checkAppSignature with the same
 * required signature string. They differ only in returning a package name or a Boolean.
 */
package com.mellatro.academia.usecase.impl

import android.content.Context
import android.content.pm.PackageManager
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.http.comm.AuthenticatedUserComm
import com.mellatro.academia.io.http.dto.SocialAccountRequestDto
import com.mellatro.academia.io.http.dto.SocialAccountStatusUpdateRequestDto
import com.mellatro.academia.model.SocialAccount
import com.mellatro.academia.usecase.SocialAccountFacade
import io.reactivex.Completable
import io.reactivex.Single

class SocialAccountFacadeImpl(
    private val authenticatedUserComm: AuthenticatedUserComm
) : SocialAccountFacade {

    override fun get(): Single<List<SocialAccount>> {
        return authenticatedUserComm.getSocialAccounts()
            .subscribeOnIo()
            .observeOnMainThread()
            .map { dtos ->
                dtos.map {
                    SocialAccount.from(it)
                }
            }
    }

    /**
     * The Completable finishes when the comm call finishes, and type, token and tokenSecret are
     * passed unchanged inside one SocialAccountRequestDto.
     */
    override fun post(type: String, token: String, tokenSecret: String): Completable {
        return authenticatedUserComm.postSocialAccount(
            SocialAccountRequestDto(type, token, tokenSecret)
        )
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Only the status field is set on the update DTO, and the account is addressed separately by
     * id.
     */
    override fun update(id: Long, status: String): Completable {
        return authenticatedUserComm.updateSocialAccount(
            id, SocialAccountStatusUpdateRequestDto(status = status)
        )
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * The account is addressed only by id, and the Completable reports whatever the comm call
     * reports.
     */
    override fun delete(id: Long): Completable {
        return authenticatedUserComm.deleteSocialAccount(id)
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Returns the Twitter package name only when that package is installed and passes
     * checkAppSignature, and returns null otherwise.
     */
    override fun availableSSOPackage(pm: PackageManager): String? {
        return if (checkAppSignature(
                pm, "com.twitter.android",
                "3082025d308201c6a00302010202044bd76cce300d06092a864886f70d01010505003073310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31163014060355040a130d547769747465722c20496e632e310f300d060355040b13064d6f62696c65311630140603550403130d4c656c616e6420526563686973301e170d3130303432373233303133345a170d3438303832353233303133345a3073310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31163014060355040a130d547769747465722c20496e632e310f300d060355040b13064d6f62696c65311630140603550403130d4c656c616e642052656368697330819f300d06092a864886f70d010101050003818d003081890281810086233c2e51c62232d49cc932e470713d63a6a1106b38f9e442e01bc79ca4f95c72b2cb3f1369ef7dea6036bff7c4b2828cb3787e7657ad83986751ced5b131fcc6f413efb7334e32ed9787f9e9a249ae108fa66009ac7a7932c25d37e1e07d4f9f66aa494c270dbac87d261c9668d321c2fba4ef2800e46671a597ff2eac5d7f0203010001300d06092a864886f70d0101050500038181003e1f01cb6ea8be8d2cecef5cd2a64c97ba8728aa5f08f8275d00508d64d139b6a72c5716b40a040df0eeeda04de9361107e123ee8d3dc05e70c8a355f46dbadf1235443b0b214c57211afd4edd147451c443d49498d2a7ff27e45a99c39b9e47429a1dae843ba233bf8ca81296dbe1dc5c5434514d995b0279246809392a219b"
            )
        ) {
            "com.twitter.android"
        } else {
            null
        }
    }

    override fun isAvailableTwitterSSO(context: Context): Boolean {
        val pm = context.packageManager
        return checkAppSignature(
            pm,
            "com.twitter.android",
            "3082025d308201c6a00302010202044bd76cce300d06092a864886f70d01010505003073310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31163014060355040a130d547769747465722c20496e632e310f300d060355040b13064d6f62696c65311630140603550403130d4c656c616e6420526563686973301e170d3130303432373233303133345a170d3438303832353233303133345a3073310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31163014060355040a130d547769747465722c20496e632e310f300d060355040b13064d6f62696c65311630140603550403130d4c656c616e642052656368697330819f300d06092a864886f70d010101050003818d003081890281810086233c2e51c62232d49cc932e470713d63a6a1106b38f9e442e01bc79ca4f95c72b2cb3f1369ef7dea6036bff7c4b2828cb3787e7657ad83986751ced5b131fcc6f413efb7334e32ed9787f9e9a249ae108fa66009ac7a7932c25d37e1e07d4f9f66aa494c270dbac87d261c9668d321c2fba4ef2800e46671a597ff2eac5d7f0203010001300d06092a864886f70d0101050500038181003e1f01cb6ea8be8d2cecef5cd2a64c97ba8728aa5f08f8275d00508d64d139b6a72c5716b40a040df0eeeda04de9361107e123ee8d3dc05e70c8a355f46dbadf1235443b0b214c57211afd4edd147451c443d49498d2a7ff27e45a99c39b9e47429a1dae843ba233bf8ca81296dbe1dc5c5434514d995b0279246809392a219b"
        )
    }

    /**
     * Reads the package's signatures and requires each one, turned into a hex string by
     * Signature.toCharsString, to equal requiredSignature exactly.
     */
    private fun checkAppSignature(pm: PackageManager, packageName: String, requiredSignature: String): Boolean {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch below turns that into false.
            val pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            for (signature in pkgInfo.signatures) {
                // A single mismatching signature fails the whole check, even if another signature
                // matches.
                if (requiredSignature != signature.toCharsString()) {
                    return false
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Application is not installed.
            return false
        }

        // This is reached when every signature matched, and also when the signatures array is
        // empty because the loop then never runs.
        return true
    }

}
