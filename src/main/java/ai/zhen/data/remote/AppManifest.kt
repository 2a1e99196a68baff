package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** The latest app release the server offers: compared with BuildConfig.VERSION_CODE for updates. */
@Serializable
data class AppManifest(
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String? = null,
    val notes: String = "",
)
