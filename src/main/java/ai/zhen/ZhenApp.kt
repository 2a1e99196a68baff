package ai.zhen

import ai.zhen.data.IntentPrefs
import ai.zhen.data.PresenceTracker
import ai.zhen.data.RepositoryProvider
import ai.zhen.data.TokenStore
import ai.zhen.data.ZhenRepository
import ai.zhen.data.location.LocationWorker
import ai.zhen.data.notifications.ProactiveController
import ai.zhen.data.remote.AuthEvents
import android.app.Application
import android.content.Context
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/** The app: builds [container] once and restarts the background jobs the settings switched on. */
class ZhenApp : Application(), RepositoryProvider {
    lateinit var container: AppContainer
        private set

    override val repository: ZhenRepository get() = container.repository

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        ProactiveController.sync(this)
        if (container.intentPrefs.locationCollectionEnabled) LocationWorker.start(this)
    }
}

/** The app's single instances, shared by every screen. */
class AppContainer(context: Context) {
    val tokenStore = TokenStore(context)
    val intentPrefs = IntentPrefs(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val repository = ZhenRepository(
        tokenStore,
        OkHttpClient.Builder().addInterceptor(bearer(notifyExpiry = true)).build(),
        // The SSE stream stays open indefinitely; SseClient handles 401/403 itself.
        OkHttpClient.Builder().addInterceptor(bearer(notifyExpiry = false)).readTimeout(0, TimeUnit.MILLISECONDS).build(),
    )

    val presence = PresenceTracker(repository, deviceId(context), scope)

    /** Adds the saved bearer token; with [notifyExpiry], a 401/403 to a request that carried one ends the session. */
    private fun bearer(notifyExpiry: Boolean) = Interceptor { chain ->
        val token = runBlocking { tokenStore.currentToken() }
        if (token.isNullOrBlank()) return@Interceptor chain.proceed(chain.request())
        val response = chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
        if (notifyExpiry && (response.code == 401 || response.code == 403)) AuthEvents.notifyExpired()
        response
    }

    private fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("zhen_device", Context.MODE_PRIVATE)
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }
}
