package ai.zhen.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The session kept across launches: server URL, bearer token, username and selected enterprise. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("zhen_session", Context.MODE_PRIVATE)
    private val _username = MutableStateFlow(prefs.getString(KEY_USERNAME, null))
    val username: Flow<String?> = _username.asStateFlow()

    /** The saved server URL, empty when none. */
    suspend fun currentServerUrl(): String = prefs.getString(KEY_SERVER, null).orEmpty()

    suspend fun currentToken(): String? = prefs.getString(KEY_TOKEN, null)

    suspend fun currentEnterpriseId(): String? = prefs.getString(KEY_ENTERPRISE, null)

    suspend fun saveServerUrl(url: String) {
        prefs.edit().putString(KEY_SERVER, url.trim()).apply()
    }

    suspend fun saveSession(token: String, username: String) {
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USERNAME, username).apply()
        _username.value = username
    }

    suspend fun saveEnterpriseId(id: String) {
        prefs.edit().putString(KEY_ENTERPRISE, id).apply()
    }

    /** Ends the session; the server URL and username stay for the next login. */
    suspend fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_ENTERPRISE).apply()
    }

    private companion object {
        const val KEY_SERVER = "server_url"
        const val KEY_TOKEN = "token"
        const val KEY_USERNAME = "username"
        const val KEY_ENTERPRISE = "enterprise_id"
    }
}
