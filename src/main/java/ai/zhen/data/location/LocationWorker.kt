package ai.zhen.data.location

import ai.zhen.data.IntentPrefs
import ai.zhen.data.remote.ContextSignalDto
import ai.zhen.data.signals.reportSignals
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.time.Instant
import java.util.Locale

/**
 * While on, samples this device's location (at most every [MIN_INTERVAL_MS] or [MIN_DISTANCE_M])
 * and reports each fix as a "location" context signal, plus an "arrival" signal naming the saved
 * place (家 / 公司, [IntentPrefs]) a fix first comes within [ARRIVAL_RADIUS_M] of.
 */
object LocationWorker {
    private const val MIN_INTERVAL_MS = 15 * 60_000L
    private const val MIN_DISTANCE_M = 200f
    private const val ARRIVAL_RADIUS_M = 200f
    private var listener: LocationListener? = null
    private var arrivedAt: String? = null

    fun hasLocationPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Starts sampling; does nothing without permission, an enabled provider, or when already on. */
    @Synchronized
    fun start(context: Context) {
        if (listener != null || !hasLocationPermission(context)) return
        val app = context.applicationContext
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { lm.isProviderEnabled(it) } ?: return
        val newListener = LocationListener { report(app, it) }
        runCatching {
            lm.requestLocationUpdates(provider, MIN_INTERVAL_MS, MIN_DISTANCE_M, newListener, Looper.getMainLooper())
            listener = newListener
        }
    }

    @Synchronized
    fun stop(context: Context) {
        val current = listener ?: return
        (context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(current)
        listener = null
        arrivedAt = null
    }

    private fun report(app: Context, loc: Location) {
        val signal = ContextSignalDto(
            kind = "location",
            source = loc.provider ?: "android",
            text = String.format(Locale.US, "%.6f,%.6f", loc.latitude, loc.longitude),
            occurredAt = Instant.ofEpochMilli(loc.time).toString(),
        )
        val place = placeAt(app, loc)
        val arrival = place?.takeIf { it != arrivedAt }?.let {
            ContextSignalDto(kind = "arrival", source = "places", text = "到达$it", occurredAt = signal.occurredAt)
        }
        arrivedAt = place
        reportSignals(app, listOfNotNull(signal, arrival))
    }

    /** The saved place within [ARRIVAL_RADIUS_M] of [loc], if any. */
    private fun placeAt(app: Context, loc: Location): String? {
        val prefs = IntentPrefs(app)
        return listOf("家" to prefs.homePlace, "公司" to prefs.companyPlace).firstOrNull { (_, at) ->
            val (lat, lng) = at?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 2 } ?: return@firstOrNull false
            FloatArray(1).also { Location.distanceBetween(loc.latitude, loc.longitude, lat, lng, it) }[0] <= ARRIVAL_RADIUS_M
        }?.first
    }
}
