package ai.zhen.data

import android.content.Context

/** The proactive-reminder settings: which context sources are collected and how often to digest. */
class IntentPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("zhen_intent", Context.MODE_PRIVATE)

    var notificationCollectionEnabled: Boolean
        get() = prefs.getBoolean("notifications", false)
        set(value) = prefs.edit().putBoolean("notifications", value).apply()

    var smsCollectionEnabled: Boolean
        get() = prefs.getBoolean("sms", false)
        set(value) = prefs.edit().putBoolean("sms", value).apply()

    var callCollectionEnabled: Boolean
        get() = prefs.getBoolean("calls", false)
        set(value) = prefs.edit().putBoolean("calls", value).apply()

    var locationCollectionEnabled: Boolean
        get() = prefs.getBoolean("location", false)
        set(value) = prefs.edit().putBoolean("location", value).apply()

    /** Home, for arrival reminders (我的地点), as "lat,lng"; null until set. */
    var homePlace: String?
        get() = prefs.getString("place_home", null)
        set(value) = prefs.edit().putString("place_home", value).apply()

    /** The company, as [homePlace]. */
    var companyPlace: String?
        get() = prefs.getString("place_company", null)
        set(value) = prefs.edit().putString("place_company", value).apply()

    /** Hours between automatic digests; 0 means manual only. */
    var digestFrequencyHours: Int
        get() = prefs.getInt("digest_hours", 6)
        set(value) = prefs.edit().putInt("digest_hours", value).apply()
}
