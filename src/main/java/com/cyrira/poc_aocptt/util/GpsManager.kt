/*
 * Tracks the device location by requesting updates from the Play Services fused provider, and
 * falls back to the platform LocationManager's GPS and network providers if that setup throws or
 * the fused last-location query fails. Every fix, from any source, goes through updateLocation. It
 * stores the fix in lastLocation and forwards it to the callback given to start only when
 * isBetterLocation prefers it over the held fix. start must run first, because it stores the
 * callback and checks permission. stop unregisters whatever was registered. The fused and legacy
 * paths can both be active at once, because the fallback on query failure does not remove the
 * fused request.
 */
package com.cyrira.poc_aocptt.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

/**
 * ★ GpsManager
 *
 *   1. Fused Location Provider: GPS + WiFi + Cell 트라이앵귤레이션
 *   2. Legacy LocationManager: GPS + Network 둘 다 등록 (Fused 실패 시 백업)
 *   3. 프로바이더 상태 변화 로깅 (켜짐/꺼짐)
 *   4. 위치 업데이트 수신 시 소스/정확도 로깅
 */
class GpsManager(private val context: Context) {

    companion object {
        private const val TAG = "GpsManager"
        /**
         * Used as the fused interval and as the legacy minimum time between updates; the fused
         * fastest interval is a third of it, 10000 ms.
         */
        private const val MIN_TIME_MS = 30000L
        /**
         * Applies only to the legacy listeners; the fused request sets no distance.
         */
        private const val MIN_DISTANCE_M = 10f
        /**
         * 2 * 60 * 1000 = 120000 ms, so a fix taken 150 s after the held one passes this rule
         * whatever its accuracy.
         */
        private const val STALE_THRESHOLD_MS = 2 * 60 * 1000L  // 2분 이상 더 새로운 위치는 정확도와 무관하게 채택
    }

    /**
     * Set only by startLegacyLocation; stop needs it to remove the GPS and network listeners.
     */
    private var legacyLocationManager: LocationManager? = null
    private var fusedLocationClient: com.google.android.gms.location.FusedLocationProviderClient? = null
    /**
     * Kept so stop can hand the same instance to removeLocationUpdates.
     */
    private var locationCallback: com.google.android.gms.location.LocationCallback? = null
    /**
     * Invoked from updateLocation for every accepted fix.
     */
    private var onLocationUpdate: ((Location) -> Unit)? = null

    // 이중 리스너: legacy GPS + Network
    private var gpsListener: LocationListener? = null
    private var networkListener: LocationListener? = null

    /**
     * Not cleared by stop, so after a restart new fixes are still compared with the last accepted
     * one.
     */
    var lastLocation: Location? = null
        private set  // 외부에서 read-only, 내부에서만 set

    @SuppressLint("MissingPermission")
    fun start(callback: (Location) -> Unit) {
        // Stored before the permission check, so it is kept even when start returns early.
        onLocationUpdate = callback

        // Without fine or coarse permission nothing is registered and the callback never fires.
        if (!hasLocationPermission()) {
            Logger.e(TAG, "Location permission not granted")
            return
        }

        // ★ 프로바이더 상태 로깅
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The result only drives the warning below; it does not choose between the fused and
        // legacy paths.
        val wifiEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (!wifiEnabled) {
            Logger.w(TAG, "Network location provider DISABLED — indoor WiFi location will not work. " +
                    "Enable 'High accuracy' or 'Battery saving' in Settings > Location.")
        }

        // Only exceptions thrown synchronously during fused setup land here; an asynchronous
        // failure is handled by the failure listener on the last-location task.
        try {
            startFusedLocation()
        } catch (e: Exception) {
            Logger.w(TAG, "Fused location not available, using legacy", e)
            startLegacyLocation()
        }
    }

    /**
     * 네트워크 프로바이더 활성 여부 확인
     */
    fun isNetworkLocationEnabled(): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Reads the provider state fresh on each call; nothing is cached.
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Fused Location Provider (Google Play Services)
     * GPS + WiFi + Cell 정보를 자동으로 융합하여 최적 정확도 제공
     */
    @SuppressLint("MissingPermission")
    private fun startFusedLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        @Suppress("DEPRECATION")
        val locationRequest = LocationRequest.create().apply {
            interval = MIN_TIME_MS
            fastestInterval = MIN_TIME_MS / 3

            // HIGH_ACCURACY: GPS + WiFi + Cell 최고 정확도
            @Suppress("DEPRECATION")
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // Only the newest fix of each result is passed on; earlier fixes in the same batch are
        // dropped.
        locationCallback = object : com.google.android.gms.location.LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let {
                    updateLocation(it)
                }
            }
        }

        // Delivery on the main looper means fused fixes reach updateLocation and the callback on
        // the main thread.
        fusedLocationClient?.requestLocationUpdates(
            locationRequest, locationCallback!!, Looper.getMainLooper()
        )

        // 마지막 위치 조회 결과 상세 로깅, 실패 시 legacy로 전환
        fusedLocationClient?.lastLocation?.addOnSuccessListener { location: Location? ->
            Logger.i(TAG, "lastLocation callback: location=${if (location != null) "${location.latitude}, ${location.longitude}" else "null"}")
            // A null result, meaning no cached fix, is only logged.
            location?.let { updateLocation(it) }
        }?.addOnFailureListener { e: Exception ->
            Logger.e(TAG, "Fused location failed: ${e.message}")
            Logger.w(TAG, "Falling back to legacy location providers")
            // The fused request made above stays registered, so fused and legacy fixes may then
            // arrive together and compete in isBetterLocation.
            startLegacyLocation()
        }

        // Logged right after the asynchronous requests are issued, before either has reported
        // success or failure.
        Logger.i(TAG, "Fused location started (HIGH_ACCURACY — GPS + WiFi + Cell)")
    }

    /**
     * Legacy LocationManager
     * GPS + Network 동시 등록 (Network = WiFi/Cell 기반 실내 위치)
     */
    @SuppressLint("MissingPermission")
    private fun startLegacyLocation() {
        legacyLocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Providers disabled at this moment get no listener, and enabling one later does not
        // register it, because the listener callbacks only log.
        val gpsEnabled = legacyLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = legacyLocationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        Logger.i(TAG, "Legacy location: GPS=$gpsEnabled, Network=$networkEnabled")

        // ★ GPS 리스너 (야외 위성 위치)
        if (gpsEnabled) {
            gpsListener = createListener("gps")
            // This overload delivers callbacks on the calling thread's looper.
            legacyLocationManager!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, gpsListener!!
            )
            // The cached fix is fed in at once, so the callback can fire before any fresh fix
            // arrives; it is still filtered like any other.
            legacyLocationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
                updateLocation(it)
            }
            Logger.i(TAG, "GPS provider registered")
        }

        // ★ Network 리스너 (WiFi + Cell 기반 실내 위치)
        if (networkEnabled) {
            networkListener = createListener("network")
            legacyLocationManager!!.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, networkListener!!
            )
            legacyLocationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let {
                updateLocation(it)
            }
            Logger.i(TAG, "Network provider registered (WiFi/Cell indoor location)")
        }

        // Nothing is registered in this case, and no retry follows.
        if (!gpsEnabled && !networkEnabled) {
            Logger.e(TAG, "No location providers enabled! Enable GPS or WiFi location in Settings.")
        }
    }

    /**
     * The source string only labels log output; acceptance uses the Location's own provider.
     */
    private fun createListener(source: String): LocationListener {
        return object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Logger.d(TAG, "Location from $source: ${location.latitude}, ${location.longitude} " +
                        "acc=${location.accuracy}m")
                updateLocation(location)
            }
            @Suppress("DEPRECATION")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            /**
             * Provider state changes are logged only; listeners are neither added nor removed
             * here.
             */
            override fun onProviderEnabled(provider: String) {
                Logger.i(TAG, "Provider enabled: $provider")
            }
            override fun onProviderDisabled(provider: String) {
                Logger.w(TAG, "Provider disabled: $provider")
            }
        }
    }

    /**
     * 위치 업데이트 처리
     * 첫 위치이거나 더 나은 위치일 때만 채택
     */
    private fun updateLocation(newLocation: Location) {
        // The first fix is always accepted; later ones must win the comparison.
        if (lastLocation == null || isBetterLocation(newLocation, lastLocation!!)) {
            lastLocation = newLocation
            // Runs on whichever thread delivered the fix, before the log line.
            onLocationUpdate?.invoke(newLocation)
            Logger.d(TAG, "Location updated [${newLocation.provider}]: " +
                    "${newLocation.latitude}, ${newLocation.longitude} acc=${newLocation.accuracy}m")
        } else {
            // 채택하지 않은 이유 로깅 (디버그용)
            Logger.d(TAG, "Location REJECTED [${newLocation.provider}]: " +
                    "acc=${newLocation.accuracy}m vs current [${lastLocation!!.provider}] acc=${lastLocation!!.accuracy}m")
        }
    }

    /**
     * 더 나은 위치인지 판단
     * 정확도뿐 아니라 프로바이더 우선순위 고려
     *   - GPS는 50m 이내면 항상 채택
     */
    private fun isBetterLocation(newLoc: Location, currentLoc: Location): Boolean {
        // Accuracy is a radius in metres, so a negative delta means the new fix is tighter. For
        // example, new 30 m against current 150 m gives -120, which counts as significantly more
        // accurate.
        val accuracyDelta = newLoc.accuracy - currentLoc.accuracy
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyMoreAccurate = accuracyDelta < -100
        // The new fix may be at most 200 m looser for the newer-and-close-enough rule below.
        val isNotSignificantlyLessAccurate = accuracyDelta <= 200

        // ★ 프로바이더 우선순위: 50m 이내 GPS면 항상 채택
        if (newLoc.provider == LocationManager.GPS_PROVIDER && newLoc.accuracy < 50f) {
            Logger.d(TAG, "isBetterLocation: accepting GPS with good accuracy ${newLoc.accuracy}m")
            return true
        }

        if (isSignificantlyMoreAccurate) {
            Logger.d(TAG, "isBetterLocation: accepting significantly more accurate " +
                    "(${newLoc.accuracy}m vs ${currentLoc.accuracy}m)")
            return true
        }

        // Both times are in milliseconds, so a positive delta means the new fix was taken later.
        val timeDelta = newLoc.time - currentLoc.time
        val isNewer = timeDelta > 0
        val isSignificantlyNewer = timeDelta > STALE_THRESHOLD_MS

        Logger.d(TAG, "isBetterLocation: new=${newLoc.provider} acc=${newLoc.accuracy}m, " +
                "current=${currentLoc.provider} acc=${currentLoc.accuracy}m, " +
                "timeDelta=${timeDelta}ms, isNewer=$isNewer, isMoreAccurate=$isMoreAccurate")

        // The upper bound is about 157,680,000,000 ms (five years); larger deltas skip this rule
        // but can still pass the checks below.
        if (isSignificantlyNewer && timeDelta < 5 * 365 * 24 * 60 * 60 * 1000L) return true
        // Any accuracy gain is accepted, even from an older fix. For example, an 80 m fix taken 10
        // s earlier replaces a 90 m fix.
        if (isMoreAccurate) return true
        // For example, 250 m against 100 m gives a delta of 150, which is within 200, so a newer
        // fix is accepted. At 400 m against 100 m the delta is 300, and the fix is rejected unless
        // it is more than 2 min newer.
        if (isNewer && isNotSignificantlyLessAccurate) return true

        return false
    }

    /**
     * Each removal is skipped when its field is null, so calling stop before start or twice only
     * logs; the callback and lastLocation are kept.
     */
    fun stop() {
        // Fused Location
        locationCallback?.let { fusedLocationClient?.removeLocationUpdates(it) }
        fusedLocationClient = null
        locationCallback = null

        // Legacy: GPS + Network 리스너 모두 제거
        gpsListener?.let { legacyLocationManager?.removeUpdates(it) }
        networkListener?.let { legacyLocationManager?.removeUpdates(it) }
        legacyLocationManager = null
        gpsListener = null
        networkListener = null

        Logger.i(TAG, "Location updates stopped")
    }

    private fun hasLocationPermission(): Boolean {
        // Either fine or coarse location permission is enough to proceed.
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
    }
}
