/*
 * Sets up the process-wide application object. A lazily built Kodein container supplies the HTTP
 * client, user manager, download monitor, device info, key-value store and crypt client that the
 * delegated properties resolve. onCreate runs a fixed sequence of initialisers, and the first read
 * of any of those properties there builds the container. Picasso downloads through the injected
 * client's resClient, and the version check writes to the key-value store. The one subscription
 * started here is kept in a CompositeDisposable that onTerminate clears, and Adjust attribution
 * changes are forwarded to the delegated AttributionChangeHandler.
 */
package com.mellatro.academia.application

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.crashlytics.android.Crashlytics
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.FirebaseApp
import com.jakewharton.threetenabp.AndroidThreeTen
import com.mellatro.academia.R
import com.mellatro.academia.extension.loggingEnabledIfDebug
import com.mellatro.academia.io.http.client.HttpClient
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.module.CommModule
import com.mellatro.academia.module.ExoModule
import com.mellatro.academia.module.FoundationModule
import com.mellatro.academia.module.NetworkModule
import com.mellatro.academia.module.TrackerModule
import com.mellatro.academia.module.UseCaseBindings
import com.mellatro.academia.module.UserModule
import com.mellatro.academia.module.UtilModule
import com.mellatro.academia.module.ViewPoolModule
import com.mellatro.academia.params.Constants
import com.mellatro.academia.util.adjust.AttributionChangeHandler
import com.mellatro.academia.util.adjust.impl.AttributionChangeHandlerDelegate
import com.mellatro.academia.util.crypt.CryptClient
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.exo.AcExoDownloadMonitor
import com.mellatro.academia.util.user.AcademiaUserManager
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import io.fabric.sdk.android.Fabric
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.rxkotlin.addTo

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.androidSupportModule
import org.kodein.di.generic.instance

import timber.log.Timber

/**
 * AttributionChangeHandler is implemented by delegation to one AttributionChangeHandlerDelegate
 * created with the application, and that delegate supplies the onChange called from initAdjust.
 */
class AcademiaPicksApplication : MultiDexApplication(), KodeinAware,
    AttributionChangeHandler by AttributionChangeHandlerDelegate() {

    /**
     * Each injected property is looked up in kodein when it is first read, not when the
     * application is constructed.
     */
    private val client: HttpClient by instance()
    private val manager: AcademiaUserManager by instance()
    private val downloadMonitor: AcExoDownloadMonitor by instance()
    private val device: DeviceInfo by instance()
    private val kvs: KVSClient by instance()
    private val crypt: CryptClient by instance()

    /**
     * Owns the application's subscriptions; only the security-provider task is added to it.
     */
    private val disposables = CompositeDisposable()

    /**
     * Built on first access, which in practice is crypt.init() in onCreate; TrackerModule is the
     * only module here that is handed the application itself.
     */
    override val kodein: Kodein by lazy {
        Kodein {
            import(androidSupportModule(this@AcademiaPicksApplication))
            import(FoundationModule.provide())
            import(UserModule.provide())
            import(NetworkModule.provide())
            import(ExoModule.provide())
            import(CommModule.provide())
            import(Kodein.Module("UseCaseModule", init = UseCaseBindings))
            import(TrackerModule.provide(this@AcademiaPicksApplication))
            import(ViewPoolModule.provide())
            import(UtilModule.provide())
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Crashlytics is started before every other step, and device.init() runs before
        // checkVersionCode, which reads device.isVersionUp.
        initFabric()
        crypt.init()
        manager.init()
        device.init()

        Constants.init(this)

        AndroidThreeTen.init(this)
        initAdjust()
        initCalligraphy()
        initPicasso()
        initFirebase()
        initLifecycle()
        initStetho()
        initTimber()
        initAppCompat()
        initNotificationChannel()
        checkVersionCode()
        setRxErrorHandler()
        upgradeSecurityProviderIfNeeded()
        downloadMonitor.start()
    }

    override fun onTerminate() {
        // Disposes every subscription held in disposables, which here is the security-provider
        // task.
        disposables.clear()
        super.onTerminate()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded by the initialisers.
        MultiDex.install(this)
    }

    private fun initLifecycle() {
        // Both callbacks passed to the lifecycle observer are no-op lambdas.
        registerActivityLifecycleCallbacks(AcademiaPicksLifecycleCallbacks({}, {}))
    }

    private fun initStetho() {
    }

    private fun initTimber() {
    }

    private fun initCalligraphy() {
        // Views are inflated through ViewPump so the Calligraphy interceptor applies this default
        // font, unless a view sets the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/NotoSansCJKjp-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build())
    }

    private fun initFabric() {
        Fabric.with(this, Crashlytics())
    }

    private fun initAppCompat() {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    private fun initPicasso() {
        // RGB_565 stores 2 bytes per pixel with no alpha instead of 4, so a 1000 by 1000 bitmap
        // takes about 2 MB rather than 4 MB.
        val builder = Picasso.Builder(this)
                .defaultBitmapConfig(Bitmap.Config.RGB_565)
                .downloader(OkHttp3Downloader(client.resClient))
        Picasso.setSingletonInstance(builder.loggingEnabledIfDebug().build())
    }

    private fun initFirebase() {
        FirebaseApp.initializeApp(this)
    }

    private fun initAdjust() {
        val config = AdjustConfig(
                this,
                getString(R.string.adjust_app_token),
                AdjustConfig.ENVIRONMENT_PRODUCTION)

        // Entries are parsed with toLong, so a non-numeric entry throws NumberFormatException, and
        // indices 0 to 4 are read, so fewer than five entries throws IndexOutOfBoundsException.
        resources.getStringArray(R.array.adjust_app_secret)
            .map { it.toLong() }
            .apply {
                config.setAppSecret(get(0), get(1), get(2), get(3), get(4))
            }

        config.setLogLevel(LogLevel.INFO)

        // Attribution changes are passed with the application as context to the delegated
        // onChange.
        config.setOnAttributionChangedListener { onChange(this@AcademiaPicksApplication, it) }

        Adjust.onCreate(config)
    }

    private fun checkVersionCode() {
        // The stored versionCode is written only after handleVersionUp has run, so its flags are
        // set before the new version is recorded.
        if (device.isVersionUp) {
            handleVersionUp()
            kvs.appGlobal.versionCode = device.versionCode
        }
    }

    private fun handleVersionUp() {
        // Marks that the FCM token must be refreshed for the user after an upgrade.
        kvs.userDomestic.needToRefreshFCMToken = true
    }

    private fun initNotificationChannel() {
        // Notification channels exist only from API 26 (O); on older versions the block is
        // skipped. If the service cast fails, the safe call leaves the channel uncreated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_channel_name)
            val mChannel = NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            mChannel.lightColor = Color.WHITE
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                    ?.createNotificationChannel(mChannel)
        }
    }

    private fun setRxErrorHandler() {
        // Replaces RxJava's default handling, which would pass the error to the thread's
        // uncaught-exception handler; only UndeliverableException causes are logged and every
        // other error is dropped.
        RxJavaPlugins.setErrorHandler {
            if (it is UndeliverableException) {
                Timber.e(it.cause)
            }
        }
    }

    private fun upgradeSecurityProviderIfNeeded() {
        // No scheduler is set, so the work runs on the subscribing thread. Any exception is logged
        // and onComplete is still called, so subscribe() without an error callback never sees a
        // failure.
        Completable.create {
                @Suppress("TooGenericExceptionCaught")
                try {
                    ProviderInstaller.installIfNeeded(this)
                } catch (err: Exception) {
                    Timber.e(err)
                }
                it.onComplete()
            }
            .subscribe()
            .apply {
                addTo(disposables)
            }
    }
}
