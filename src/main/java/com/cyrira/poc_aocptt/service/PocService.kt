/*
 * Runs a push-to-talk radio as a foreground Android service. It authenticates the device over
 * HTTP, opens a socket session, joins a voice group and streams its audio, and turns hardware
 * button broadcasts into talk, channel, monitor and SOS actions. registerDevice builds the group
 * list and picks the starting channel, then connectSocket sends every socket event to
 * handleSocketEvent. On connect, that handler starts the heartbeat and joins the current group.
 * Button intents arrive on a dedicated urgent-audio handler thread and pass through
 * handlePocEvent; channel changes are debounced on the main handler and end in joinCurrentGroup.
 * joinCurrentGroup also promotes the group to home and resyncs the monitor receivers. The mutable
 * state (groups, currentGroupIndex, the PTT flags, authToken) is read and written from the IO
 * coroutine scope, the main handler, the PTT thread and socket callbacks, and onCreate must build
 * every component before onStartCommand starts registration.
 */
package com.cyrira.poc_aocptt.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.Location
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.cyrira.poc_aocptt.MainActivity
import com.cyrira.poc_aocptt.R
import com.cyrira.poc_aocptt.audio.TtsManager
import com.cyrira.poc_aocptt.network.ApiClient
import com.cyrira.poc_aocptt.network.AudioStreamManager
import com.cyrira.poc_aocptt.network.MonitorAudioReceiver
import com.cyrira.poc_aocptt.network.NetworkReceiver
import com.cyrira.poc_aocptt.network.SocketManager
import com.cyrira.poc_aocptt.util.DeviceInfo
import com.cyrira.poc_aocptt.util.GpsManager
import com.cyrira.poc_aocptt.util.LedManager
import com.cyrira.poc_aocptt.util.Logger
import com.concox.knobservice.knobService

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * A started-only service: onBind returns null, so clients never call into it directly and only
 * learn its state through the ACTION_UI_UPDATE broadcasts built by sendUIUpdate.
 */
class PocService : Service() {

    companion object {
        private const val TAG = "PocService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "poc_service_channel"
        /**
         * Public so that UI code can filter on this exact action string; every call to
         * sendUIUpdate broadcasts an intent with it.
         */
        const val ACTION_UI_UPDATE = "com.cyrira.poc_aocptt.UI_UPDATE"
        /**
         * Shared by the 403 and 404 branches of registerDevice, with 30 s between tries: tries 1
         * to 4 each wait 30 s, and the 5th returns, so the loop gives up about 120 s after the
         * first refusal. Only startRegistration resets the counter.
         */
        private const val MAX_PENDING_RETRIES = 5 // pending retries before waiting for user action
    }

    /**
     * SupervisorJob keeps one failing child (for example a failed setHomeGroup call) from
     * cancelling the registration loop or the heartbeat. The IO dispatcher runs registerDevice off
     * the main thread, which is why its UI and LED updates switch to Dispatchers.Main. onDestroy
     * cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ── Dedicated handler thread at urgent-audio priority for PTT events ──
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Started during construction so that pttHandler, below, can take its looper. Button
     * broadcasts are dispatched onto this thread, and startPttRunnable and the delayed
     * resumePlayback runnables are posted to it, so PTT press and release handling run in strict
     * order on one thread.
     */
    private val pttThread = HandlerThread("ptt-event", android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        .also { it.start() }
    private val pttHandler = Handler(pttThread.looper)

    // ── Optional monitor receivers ──
    private val monitorReceivers = mutableMapOf<String, MonitorAudioReceiver>()

    // ── Core Components ──
    internal lateinit var socketManager: SocketManager
    /**
     * These lateinit components are all assigned in onCreate; touching one earlier throws
     * UninitializedPropertyAccessException. Receivers are registered only after they exist.
     */
    internal lateinit var apiClient: ApiClient
    internal lateinit var audioStreamManager: AudioStreamManager
    private lateinit var ledManager: LedManager
    internal lateinit var ttsManager: TtsManager
    private lateinit var gpsManager: GpsManager
    private lateinit var networkReceiver: NetworkReceiver
    internal lateinit var otaUpdateManager: OtaUpdateManager

    // ── SoundPool for keytones ──
    private var soundPool: SoundPool? = null
    /**
     * A sample id of 0 is treated as "no sample", because each load falls back to 0 when soundPool
     * is null. Every play path checks for non-zero and soundsLoaded >= 2 before using SoundPool.
     */
    private var pressSoundId = 0
    private var releaseSoundId = 0

    // ── Background thread for keytone playback ──
    private val keytoneThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "keytone").apply {
            // A daemon thread, so pending keytones never keep the process alive. Being a single
            // thread, it plays tones in submission order without blocking the PTT thread.
            isDaemon = true
        }
    }
    // Track how many sounds have completed loading, so playback streams can be
    // pre-warmed as soon as both are ready.
    private var soundsLoaded = 0

    // ── Keytone durations ──
    private val PRESS_DURATION_MS = 150L
    /**
     * PRESS delays startTransmit after the press tone is queued. RELEASE delays resumePlayback, so
     * incoming audio does not start over the release tone.
     */
    private val RELEASE_DURATION_MS = 700L

    // ── State ──
    private var deviceId: String = ""
    /**
     * Starts as "POC-" plus the last six characters of the device id (set in onCreate), then is
     * replaced by the name in the auth response.
     */
    internal var deviceName: String = ""
    private var userDisplayName: String = ""
    /**
     * Empty until authentication returns a token. promoteCurrentGroupToHome and
     * syncMonitorReceivers check for empty before making server or audio connections with it.
     */
    internal var authToken: String = ""
    internal var groups: List<GroupInfo> = emptyList()
    /**
     * May point past the end of groups, after a knob lands on an empty channel, or be -1 when the
     * list is rebuilt empty. getCurrentGroupName and joinCurrentGroup use getOrNull so that such
     * values give a placeholder name or no join instead of an exception.
     */
    internal var currentGroupIndex: Int = 0
    /**
     * Volatile because the PTT thread, socket event callbacks and the LED logic in the heartbeat
     * coroutine all read or write it.
     */
    @Volatile internal var isPttActive: Boolean = false
    /**
     * Only stopPtt and ptt:timeout clear it. A denial leaves it set, and that is how stopPtt knows
     * to send ptt:release even though isPttActive is already false.
     */
    @Volatile private var pttRequestPending = false // true between startPtt() and ptt:granted/denied
    /**
     * Set by startPtt and when floor_state names this device. On a floor release it only changes
     * the log line, then it is cleared.
     */
    private var wasPttSender = false // true if this device was the PTT sender
    private var isMonitoring: Boolean = false
    /**
     * Used only to log how long side button 1 was held; toggleMonitor runs on every release
     * whatever the hold time.
     */
    private var sideButton1DownTime: Long = 0L
    /**
     * Compared against SOS_LONG_PRESS_MS on side2_up to decide whether to speak the hold hint.
     */
    private var sideButton2DownTime: Long = 0L

    // ── Network state ──
    private var isRegistered = false
    /**
     * Counts 403 and 404 answers together, so a mix of the two still stops after
     * MAX_PENDING_RETRIES.
     */
    internal var pendingRetryCount = 0
    /**
     * startRegistration checks whether this job is active so that a second trigger (PTT press,
     * jog, network restore) cannot start a second parallel retry loop.
     */
    private var registrationJob: Job? = null
    /**
     * Holds the delayed or immediate socket reconnect coroutine; connectSocket cancels it so a
     * scheduled reconnect does not run after a connect already happened.
     */
    private var socketReconnectJob: Job? = null

    // ── Heartbeat ──
    private var heartbeatJob: Job? = null
    /**
     * Increases on every heartbeat and is never reset; only its value modulo 5 is used.
     */
    private var heartbeatCount = 0

    // ── WakeLock ──
    private var wakeLock: PowerManager.WakeLock? = null

    // ── Battery LED tracking ──
    private var lastBatteryLedState: LedManager.State? = null

    // ── SOS side button state ──
    internal var sosTriggered = false
    /**
     * A hold of 1.5 s on side button 2 triggers SOS; shorter presses only get a spoken hint.
     */
    private val SOS_LONG_PRESS_MS = 1500L
    /**
     * Posted to the main handler on side2_down and removed on side2_up, so it runs only if the
     * button is still down after SOS_LONG_PRESS_MS. Setting sosTriggered first lets side2_up skip
     * the hint and voice_longpress skip toggleMonitor.
     */
    private val sosRunnable = Runnable {
        sosTriggered = true
        Logger.w(TAG, "SOS TRIGGERED (long-press)")
        triggerEmergency()
    }

    // ── PTT & delayed send ──
    internal var stopPttResumeRunnable: Runnable? = null

    // ── Channel change debounce ──
    private var pendingKnobIndex: Int = -1 // knob index (0-15) saved while waiting for registration
    /**
     * Holds the most recent scheduled join; each knob move removes it before posting a new one, so
     * only the last position within the window joins.
     */
    private var knobDebounceRunnable: Runnable? = null

    /**
     * apply() writes asynchronously; the value is read back by registerDevice through
     * loadKnobPosition when picking the start channel.
     */
    private fun saveKnobPosition(index: Int) {
        getSharedPreferences("poc_prefs", MODE_PRIVATE).edit()
            .putInt("last_knob_position", index).apply()
    }
    /**
     * Returns 0 when nothing was ever saved, so a fresh install starts on the first channel unless
     * the hardware knob reports otherwise.
     */
    private fun loadKnobPosition(): Int {
        return getSharedPreferences("poc_prefs", MODE_PRIVATE)
            .getInt("last_knob_position", 0) // default: index 0 = CH1
    }
    /**
     * A knob move joins only after 400 ms with no further move.
     */
    private val KNOB_DEBOUNCE_MS = 400L

    // ── Echo suppression for own changes ──
    private var pendingHomeGroupId: String? = null
    /**
     * Set by promoteCurrentGroupToHome together with pendingHomeGroupId; the two change-event
     * handlers compare against it.
     */
    private var pendingHomeGroupTime: Long = 0L
    /**
     * Example: promoting group X at t = 0 ignores a home_group_changed event naming X as home at t
     * = 3 s, but applies the same event at t = 12 s.
     */
    private val ECHO_SUPPRESS_MS = 10_000L

    /**
     * Every construction uses the id as roomName. isMonitor false marks the home group.
     */
    data class GroupInfo(
        val id: String,
        val name: String,
        val roomName: String,
        val isMonitor: Boolean = false
    )

    // ========== Lifecycle ==========

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Components are built before either receiver is registered, because a broadcast could arrive
     * right after registration and its handler uses ledManager, ttsManager and audioStreamManager.
     */
    override fun onCreate() {
        super.onCreate()
        // Enable file logging to external storage
        Logger.initFileLog(Environment.getExternalStorageDirectory())
        // Logging to a file under external storage starts first, so every later step of creation
        // is recorded there.
        Logger.i(TAG, "PocService created")

        // Acquire WakeLock
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off, so the socket, heartbeat
        // and audio keep working while the device sleeps.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "PocService::WakeLock"
        ).apply {
            // The timeout of 24 * 60 * 60 * 1000 = 86,400,000 ms makes the lock lapse on its own
            // after a day; onDestroy also releases it.
            acquire(24 * 60 * 60 * 1000L) // 24 hours max
        }

        // Initialize components
        ttsManager = TtsManager(this)
        apiClient = ApiClient(this)
        socketManager = SocketManager(this)
        audioStreamManager = AudioStreamManager(this)
        gpsManager = GpsManager(this)
        ledManager = LedManager(this)
        // The LED shows CONNECTING until registerDevice sets it to idle, battery or error.
        ledManager.setState(LedManager.State.CONNECTING)
        // Takes ttsManager, so it has to be created after it.
        otaUpdateManager = OtaUpdateManager(this, ttsManager)

        // Initialize keytones (SoundPool)
        initKeytones()

        // Register PTT event receiver, dispatched on the ptt-event thread
        val filter = IntentFilter("com.cyrira.poc_aocptt.POC_EVENT")
        // On API 33 and later, the export flag is passed directly. Passing pttHandler as the
        // scheduler makes onReceive run on the ptt-event thread instead of the main thread in both
        // branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pocEventReceiver, filter, null, pttHandler, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Below API 33 the app's own signature permission (in the manifest) does the same.
            ContextCompat.registerReceiver(this, pocEventReceiver, filter, null, pttHandler, ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        // Register network receiver for reconnection
        networkReceiver = NetworkReceiver()
        // The callback only forwards to onNetworkRestored, which decides between full registration
        // and a socket reconnect.
        networkReceiver.onNetworkRestored = { onNetworkRestored() }
        // Unregistered in onDestroy; a register and unregister pair must stay balanced, or
        // unregisterReceiver throws.
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        // Get device ID
        deviceId = DeviceInfo.getDeviceId(this)
        // The device id is also sent as the IMEI in registration and emergency payloads and is
        // compared with speakerId in floor_state events.
        Logger.i(TAG, "Device ID: $deviceId")
        // Example: an id ending in ...012345 gives "POC-012345".
        deviceName = "POC-${deviceId.takeLast(6)}"
    }

    /**
     * May run more than once over the service's life. A repeat call re-posts the foreground
     * notification, and startRegistration ignores the call while a registration loop is still
     * active.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.i(TAG, "PocService started")

        // Create notification
        createNotificationChannel()
        // The notification text is Thai status text; updateNotification later replaces it with the
        // same channel and id.
        val notification = createNotification("กำลังเชื่อมต่อ...")
        // On API 34 and later, the service declares both microphone and location foreground types.
        // On API 29 to 33 it declares microphone only. Below API 29 the three-argument form does
        // not exist, so no type is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // Start registration
        startRegistration()

        // Check for OTA update
        otaUpdateManager.checkForUpdateOnStartup()

        // START_STICKY asks the system to recreate the service after it is killed. A recreated
        // start gets a null intent, which this method never reads.
        return START_STICKY
    }

    /**
     * Teardown roughly reverses creation. Receivers go first so no new button or network event
     * starts work on components that are about to be released.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.i(TAG, "PocService destroyed")

        // Both receivers were registered in onCreate; an unregister without a matching register
        // would throw.
        unregisterReceiver(pocEventReceiver)
        unregisterReceiver(networkReceiver)
        // A knob debounce or SOS hold still pending on the main handler would join or alert after
        // teardown.
        handler.removeCallbacksAndMessages(null)
        // Stops the heartbeat loop directly; the scope cancel that follows also stops every other
        // coroutine, including a registration loop waiting in delay.
        stopHeartbeat()
        // Cancels the registration loop, any reconnect job and any in-flight API call launched in
        // the scope.
        serviceScope.cancel()
        // Released before the keytone executor stops, and set to null so a pre-warm task that runs
        // late finds no pool and returns.
        soundPool?.release()
        soundPool = null
        // shutdownNow drops queued keytone plays and interrupts a running one.
        keytoneThread.shutdownNow()
        // quitSafely delivers messages that are already due but drops delayed ones, such as a
        // resumePlayback still waiting for its 700 ms.
        pttThread.quitSafely()
        // OTA is torn down before audio and network, which it does not depend on for shutdown.
        otaUpdateManager.destroy()
        ledManager.release()
        audioStreamManager.disconnect()
        // Monitor receivers are closed before the socket, and each one is disconnected on its own.
        stopAllMonitorReceivers()
        socketManager.disconnect()
        gpsManager.stop()
        ttsManager.shutdown()
        // wakeLock is null only if onCreate never reached the acquire.
        wakeLock?.release()
    }

    // ========== Registration Flow ==========

    private fun startRegistration() {
        // Skip if a registration is already running
        if (registrationJob?.isActive == true) return

        // Resetting both counters gives a user-triggered retry (PTT, jog or monitor press after
        // the limit) a fresh budget of MAX_PENDING_RETRIES attempts.
        pendingRetryCount = 0
        networkErrorCount = 0
        // The loop runs in serviceScope on the IO dispatcher and ends only on success, on the
        // pending-retry limit, or when the scope is cancelled.
        registrationJob = serviceScope.launch {
            registerDevice()
        }
    }

    /**
     * Counts consecutive network or unknown failures for log messages only; a 403, a 404 or a
     * successful authentication resets it.
     */
    internal var networkErrorCount = 0

    /**
     * A retry loop. Each pass calls authenticate. An error object is routed by its code: 403 means
     * blocked, 404 means not registered, and anything else counts as offline. A reply with a token
     * then sets up groups, the starting channel, the socket and GPS, and returns. A 403 or 404
     * retries every 30 s up to MAX_PENDING_RETRIES and then returns to wait for a user action.
     * Offline codes and thrown exceptions retry every 30 s with no limit, and a reply without a
     * token retries after 60 s.
     */
    internal suspend fun registerDevice() {
        while (true) {
            try {
                Logger.i(TAG, "Registering device with IMEI: $deviceId")
                // The reply is expected either as an error object {error:true, code} or as an
                // authentication payload, with or without a data wrapper.
                val response: JSONObject = apiClient.authenticate(deviceId)

                // ── Check for error response ({error:true, code})
                if (response.optBoolean("error", false)) {
                    // A missing code defaults to 0, which falls into the else branch and counts as
                    // a network failure.
                    val code = response.optInt("code", 0)
                    when (code) {
                        // 403: the device is known but blocked. UI, notification and LED show the
                        // waiting state, and the loop retries until the counter reaches the limit.
                        403 -> {
                            networkErrorCount = 0
                            pendingRetryCount++
                            withContext(Dispatchers.Main) {
                                sendUIUpdate("รอการอนุมัติ", "Blocked", "สิทธิ์ถูกระงับ")
                                updateNotification("รอการอนุมัติ")
                                ledManager.setState(LedManager.State.ERROR)
                            }
                            // Example: refusals at t = 0, 30, 60 and 90 s each wait 30 s; the
                            // fifth at t = 120 s shows a tap-to-recheck prompt and returns instead
                            // of waiting.
                            if (pendingRetryCount >= MAX_PENDING_RETRIES) {
                                Logger.i(TAG, "Pending retry limit reached, waiting for user action")
                                withContext(Dispatchers.Main) {
                                    sendUIUpdate("รอการอนุมัติ", "Blocked", "กดเพื่อตรวจสอบสถานะอีกครั้ง")
                                }
                                // Returning ends registrationJob, so a later startRegistration
                                // call can start a new loop with reset counters.
                                return
                            } else {
                                delay(30_000L)
                            }
                            continue
                        }
                        // 404: the device is not known, so it asks the server to register it and
                        // then waits for approval just like the 403 branch. An exception from
                        // registerDevice goes to the outer catch and counts as a network error.
                        404 -> {
                            Logger.i(TAG, "Device not registered, calling /register")
                            apiClient.registerDevice(deviceId)
                            networkErrorCount = 0
                            pendingRetryCount++
                            withContext(Dispatchers.Main) {
                                sendUIUpdate("รอการอนุมัติ", "Not registered", "อุปกรณ์ยังไม่ผ่านการอนุมัติ")
                                updateNotification("รอการอนุมัติ")
                                ledManager.setState(LedManager.State.ERROR)
                            }
                            if (pendingRetryCount >= MAX_PENDING_RETRIES) {
                                Logger.i(TAG, "Pending retry limit reached, waiting for user action")
                                withContext(Dispatchers.Main) {
                                    sendUIUpdate("รอ Registration", "Not registered", "กดเพื่อลงทะเบียนอีกครั้ง")
                                }
                                return
                            } else {
                                delay(30_000L)
                            }
                            continue
                        }
                        else -> {
                            // Every other code is treated as a connectivity problem; this branch
                            // has no attempt limit.
                            networkErrorCount++
                            Logger.e(TAG, "Network error on registration attempt #$networkErrorCount")
                            withContext(Dispatchers.Main) {
                                sendUIUpdate("เช็คสัญญาณอินเทอร์เน็ต", "Offline", "Offline")
                                updateNotification("เช็คสัญญาณอินเทอร์เน็ต")
                                ledManager.setState(LedManager.State.ERROR)
                            }
                            delay(30_000L)
                            continue
                        }
                    }
                }

                // Any reply without the error flag counts as reaching the server, even before the
                // token check.
                networkErrorCount = 0

                // ── Parse auth response ──
                val data = response.optJSONObject("data") ?: response
                val token = data.optString("token", "")
                // Without a token no socket can be opened, so the loop shows an error and retries
                // after a longer 60 s wait.
                if (token.isEmpty()) {
                    Logger.e(TAG, "Auth response has no token: $response")
                    withContext(Dispatchers.Main) {
                        sendUIUpdate("เช็คสัญญาณอินเทอร์เน็ต", "Offline", "Error: no token")
                        updateNotification("เช็คสัญญาณอินเทอร์เน็ต")
                        ledManager.setState(LedManager.State.ERROR)
                    }
                    delay(60_000L)
                    continue
                }
                // Stored for every later socket connect, API call, audio stream and monitor
                // receiver.
                authToken = token

                // From here on, gestures proceed instead of triggering registration, and
                // enterChannelByIndex stops recording pendingKnobIndex.
                isRegistered = true
                // Shows a remembered battery warning if there is one, otherwise idle.
                setIdleOrBatteryLed()

                // Replaces the "POC-" fallback name; a reply without a device object leaves an
                // empty name.
                deviceName = data.optJSONObject("device")?.optString("name", "") ?: ""
                userDisplayName = data.optJSONObject("user")?.optString("displayName", "") ?: ""

                // ── Build the channel list from the config ──
                val config = data.optJSONObject("config")
                // Home comes first, then the monitor groups in server order, so index 0 is the
                // home group whenever the config has one.
                val newGroups = mutableListOf<GroupInfo>()
                Logger.i(TAG, "Parsing groups from config: homeGroup=${config?.optJSONObject("homeGroup")}, monitorGroups=${config?.optJSONArray("monitorGroups")?.length()}")
                val homeGroup = config?.optJSONObject("homeGroup")
                if (homeGroup != null) {
                    // The id is read from "id" and falls back to "_id"; if both are absent the id
                    // is empty and the home group is skipped.
                    val id = homeGroup.optString("id", homeGroup.optString("_id", ""))
                    val name = homeGroup.optString("name", "กลุ่มหลัก")
                    Logger.i(TAG, "Adding home group: id=$id, name=$name")
                    // A home group without an id is left out, so the list may start with a monitor
                    // group.
                    if (id.isNotEmpty()) {
                        newGroups.add(GroupInfo(id, name, id, false))
                    }
                }
                val monitorGroups = config?.optJSONArray("monitorGroups")
                if (monitorGroups != null) {
                    // Each monitor entry gets a default name numbered from i + 1, so the third
                    // entry without a name gets the number 3.
                    for (i in 0 until monitorGroups.length()) {
                        val obj = monitorGroups.getJSONObject(i)
                        val id = obj.optString("id", obj.optString("_id", ""))
                        val name = obj.optString("name", "กลุ่ม ${i + 1}")
                        // roomName is read with the same lookup as id, so the two always match, as
                        // the GroupInfo doc states.
                        val roomName = obj.optString("id", obj.optString("_id", ""))
                        newGroups.add(GroupInfo(id, name, roomName, true))
                    }
                }
                // The list is replaced as a whole, never changed in place, so a reader on another
                // thread sees either the old list or the new one.
                groups = newGroups
                Logger.i(TAG, "Initial groups loaded: ${groups.size} groups - ${groups.map { "${it.name}(${if (it.isMonitor) "monitor" else "home"})" }}")

                // ── Pick the starting channel: pending knob, hardware knob (CH1-16), saved knob ──
                var hardwareKnob = -1
                try {
                    // The hardware reports a 1-based channel (1 to 16); any exception leaves -1,
                    // which skips this source.
                    hardwareKnob = knobService.readKnobPosition(this)
                } catch (e: Exception) {
                    // knob service unavailable
                }
                val savedKnob = loadKnobPosition()
                // The order of precedence is: a knob turned before registration finished, then the
                // hardware knob, then the saved position, then CH1. Example: no pending move and
                // hardware 3 gives index 2, which is CH3. The index can exceed the group count, in
                // which case the channel is treated as empty.
                if (pendingKnobIndex in 0..15) {
                    currentGroupIndex = pendingKnobIndex
                    Logger.i(TAG, "Using pending knob position: CH${pendingKnobIndex + 1}")
                } else if (hardwareKnob in 1..16) {
                    currentGroupIndex = hardwareKnob - 1
                    Logger.i(TAG, "Knob position from hardware: CH$hardwareKnob (index=$currentGroupIndex)")
                } else if (savedKnob in 0..15) {
                    currentGroupIndex = savedKnob
                    Logger.i(TAG, "Using saved knob position: CH${savedKnob + 1}")
                } else {
                    currentGroupIndex = 0
                    Logger.i(TAG, "No knob position available, defaulting to CH1")
                }
                // Cleared so that a later registration does not reuse a knob move that has already
                // been applied.
                pendingKnobIndex = -1
                // Stored so that the next start can fall back to it if the hardware knob cannot be
                // read.
                saveKnobPosition(currentGroupIndex)

                // UI, notification and LED objects are touched only on the main thread from inside
                // this IO coroutine.
                withContext(Dispatchers.Main) {
                    sendUIUpdate("กำลังเชื่อมต่อ...", "Connecting", "Setting up")
                    updateNotification("กำลังเชื่อมต่อ...")
                }

                // Connect socket
                connectSocket()

                // Start GPS
                gpsManager.start { location ->
                    sendGpsUpdate(location)
                }

                // The loop ends only here on success; the socket's "connected" event then starts
                // the heartbeat and the group join.
                return // Success — exit retry loop

            } catch (e: Exception) {
                // Any thrown exception, from authenticate, registerDevice or parsing, retries
                // after 30 s with no limit.
                networkErrorCount++
                Logger.e(TAG, "Registration exception attempt #$networkErrorCount", e)
                withContext(Dispatchers.Main) {
                    sendUIUpdate("เช็คสัญญาณอินเทอร์เน็ต", "Offline", "Error")
                    updateNotification("เช็คสัญญาณอินเทอร์เน็ต")
                    ledManager.setState(LedManager.State.ERROR)
                }
                delay(30_000L)
            }
        }
    }

    /**
     * Cancels any pending reconnect so that it cannot open a second connection. When called from
     * inside that job, cancel only marks it cancelled, and the non-suspending connect call still
     * runs.
     */
    internal fun connectSocket() {
        socketReconnectJob?.cancel()

        socketManager.connect(authToken) { event, data ->
            handleSocketEvent(event, data)
        }
    }

    // ========== Heartbeat ==========

    private fun startHeartbeat() {
        // Cancelling first keeps a single heartbeat loop even when "connected" arrives again after
        // a reconnect.
        heartbeatJob?.cancel()
        heartbeatJob = serviceScope.launch {
            // The first heartbeat goes out immediately, then one every 30 s until stopHeartbeat or
            // the scope cancel.
            while (isActive) {
                sendHeartbeat()
                delay(30_000L)
            }
        }
    }

    /**
     * Called on socket disconnect and on destroy; a reconnect starts a new loop through
     * startHeartbeat.
     */
    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Runs on an IO thread inside the heartbeat coroutine. It emits battery, charging and the last
     * location, and through checkBatteryLed it can also change the LED.
     */
    internal fun sendHeartbeat() {
        heartbeatCount++

        // Battery status is sent with every heartbeat
        val batteryLevel = DeviceInfo.getBatteryLevel(this)
        // A negative battery level means unknown; checkBatteryLed ignores it, but it is still sent
        // to the server.
        val isCharging = DeviceInfo.isCharging(this)

        // Build heartbeat data with location if available
        val heartbeatData = JSONObject().apply {
            put("battery", batteryLevel)
            put("isCharging", isCharging)
            // Include location in heartbeat
            val lastLoc = gpsManager.lastLocation
            // Location is left out until the GPS manager has a first fix.
            if (lastLoc != null) {
                put("location", JSONObject().apply {
                    put("lat", lastLoc.latitude)
                    put("lng", lastLoc.longitude)
                })
            }
        }
        socketManager.emit("poc:heartbeat", heartbeatData)
        Logger.i(TAG, "Heartbeat sent: battery=$batteryLevel%${if (isCharging) " ⚡charging" else ""}")

        // Every 5th heartbeat, also report location to the server
        if (heartbeatCount % 5 == 0) {
            // With heartbeats every 30 s, this HTTP location report runs about every 150 s, and
            // not at all while there is no fix.
            serviceScope.launch {
                val loc = gpsManager.lastLocation ?: return@launch
                apiClient.updateLocation(authToken, loc.latitude, loc.longitude)
            }
        }

        // Battery LED logic
        checkBatteryLed(batteryLevel)
    }

    /**
     * Maps battery level to an LED warning: 8% gives LOW_BATTERY_STEADY, 15% gives
     * LOW_BATTERY_BLINK, and above 20% clears a previous warning to IDLE once. Staying above 20%
     * with no earlier warning leaves the LED alone.
     */
    private fun checkBatteryLed(battery: Int) {
        if (battery < 0) return // Battery unknown
        val newState: LedManager.State? = when {
            battery <= 10 -> LedManager.State.LOW_BATTERY_STEADY
            battery <= 20 -> LedManager.State.LOW_BATTERY_BLINK
            else -> null
        }

        // The TX LED is kept while talking; the warning is only remembered so that
        // setIdleOrBatteryLed shows it when PTT ends.
        if (isPttActive) {
            // PTT active has priority — just save state
            lastBatteryLedState = newState
            return
        }

        if (newState != null) {
            // ≤ 20% — show battery warning
            lastBatteryLedState = newState
            ledManager.setState(newState)
        } else if (lastBatteryLedState != null) {
            // Was in battery warning, now recovered above 20%
            lastBatteryLedState = null
            // Returns to IDLE only on the step from warning to recovered; later healthy readings
            // make no LED calls.
            ledManager.setState(LedManager.State.IDLE)
        }
    }

    /**
     * The common exit from TX, RX and error states, so a low-battery warning is not lost when
     * those states end.
     */
    private fun setIdleOrBatteryLed() {
        val batteryState = lastBatteryLedState
        if (batteryState != null) {
            ledManager.setState(batteryState)
        } else {
            ledManager.setState(LedManager.State.IDLE)
        }
    }

    // ========== Network Recovery ==========

    internal fun onNetworkRestored() {
        // Called by NetworkReceiver's callback whenever connectivity comes back.
        Logger.i(TAG, "Network restored — checking connections")

        // Before a token exists, a full registration is needed; startRegistration does nothing if
        // a loop is already retrying.
        if (!isRegistered) {
            startRegistration()
        } else if (!socketManager.isConnected()) {
            Logger.i(TAG, "Socket not connected — reconnecting")
            socketReconnectJob?.cancel()
            // connectSocket cancels socketReconnectJob, which is this same job; the connect call
            // still runs because it does not suspend.
            socketReconnectJob = serviceScope.launch {
                connectSocket()
            }
        }
    }

    // ========== Socket Event Handler ==========

    internal fun handleSocketEvent(event: String, data: JSONObject?) {
        // Events not listed in the when below are logged here and otherwise ignored.
        Logger.d(TAG, "Socket event: $event")
        when (event) {
            "connected" -> {
                Logger.i(TAG, "Socket connected")
                // Posted to the main handler because this callback can arrive on a socket thread.
                handler.post {
                    sendUIUpdate("เชื่อมต่อแล้ว", getCurrentGroupName(), "Socket connected")
                }
                // The heartbeat starts and the group is joined again after every connect,
                // including reconnects, so the server always has this device's current group.
                startHeartbeat()
                joinCurrentGroup()
            }

            "disconnected" -> {
                // A missing reason is logged as "unknown".
                val reason = data?.optString("reason", "unknown") ?: "unknown"
                Logger.w(TAG, "Socket disconnected: $reason")
                // No heartbeats are sent while disconnected; the next "connected" restarts them.
                stopHeartbeat()
                ledManager.setState(LedManager.State.ERROR)
                handler.post {
                    sendUIUpdate("กำลังเชื่อมต่อ...", getCurrentGroupName(), "Reconnecting")
                }

                // Attempt socket reconnect
                socketReconnectJob?.cancel()
                // The reconnect waits 5 s and skips itself if the socket library has already
                // reconnected in that time.
                socketReconnectJob = serviceScope.launch {
                    delay(5_000L)
                    if (!socketManager.isConnected()) {
                        connectSocket()
                    }
                }
            }

            "authenticated" -> {
                Logger.i(TAG, "Socket authenticated: userId=${data?.optString("userId")}")
            }

            "ptt:granted" -> {
                Logger.i(TAG, "PTT granted")
                // A grant does not start audio: startPtt's delayed runnable already does that. If
                // stopPtt ran before the grant arrived, it cleared pttRequestPending, and the
                // floor is handed straight back.
                if (!pttRequestPending) {
                    // Button already released before the grant arrived — release the floor
                    Logger.w(TAG, "PTT granted but button already released — auto-releasing floor")
                    socketManager.emit("ptt:release", JSONObject())
                }
            }

            "ptt:denied" -> {
                // Speaks a busy notice, cancels the transmit that may still be waiting out its 150
                // ms, and stops a transmit that already started.
                Logger.w(TAG, "PTT denied")
                ttsManager.speak("ไม่สามารถพูดได้ มีคนกำลังพูดอยู่")
                pttHandler.removeCallbacks(startPttRunnable)
                isPttActive = false
                setIdleOrBatteryLed()
                audioStreamManager.stopTransmit()
                // Keep pttRequestPending = true until stopPtt() so it knows
                // to emit ptt:release to cancel a potentially queued grant
            }

            "ptt:floor_state" -> {
                // A payload means someone holds the floor; a null payload means the floor was
                // released.
                if (data != null) {
                    val speakerName = data.optString("speakerName",
                        data.optString("displayName", "ผู้ใช้"))
                    val speakerId = data.optString("speakerId", "")
                    Logger.i(TAG, "PTT floor taken by: $speakerName (id=$speakerId)")
                    // The server identifies the speaker by device id, so a match means this device
                    // holds the floor and the TX LED is kept.
                    if (speakerId == deviceId) {
                        // ── This is our own device — server confirms floor for us ──
                        wasPttSender = true
                    } else {
                        // ── Another user is speaking ──
                        ledManager.setState(LedManager.State.RX)
                    }
                } else {
                    // ── Floor released ──
                    Logger.d(TAG, "PTT floor released (wasPttSender=$wasPttSender)")
                    // A release by someone else only changes the log; no tone is played in either
                    // case.
                    if (!wasPttSender) {
                        Logger.d(TAG, "Floor released by remote user — skip tone (listening only)")
                    }
                    wasPttSender = false
                    // If the local button was pressed in the meantime, the TX LED is left as it
                    // is.
                    if (!isPttActive) {
                        setIdleOrBatteryLed()
                    }
                }
            }

            "ptt:timeout" -> {
                // The server ended the floor without a button release. This mirrors stopPtt: it
                // clears both flags, plays the release tone if the samples are ready, stops
                // transmitting and hands the floor back.
                Logger.w(TAG, "PTT timeout")
                pttHandler.removeCallbacks(startPttRunnable)
                isPttActive = false
                pttRequestPending = false
                setIdleOrBatteryLed()
                val pool = soundPool
                if (pool != null) {
                    // Both samples must have loaded, so the tone is skipped entirely, with no
                    // MediaPlayer fallback, while SoundPool is not ready.
                    if (soundsLoaded >= 2 && releaseSoundId != 0) {
                        keytoneThread.execute {
                            pool.play(releaseSoundId, 1f, 1f, 1, 0, 1f)
                        }
                    }
                }
                // Playback resumes on the PTT thread after RELEASE_DURATION_MS instead of inside
                // stopTransmit, so the tone is heard first.
                audioStreamManager.stopTransmit(skipResumePlayback = true)
                // Resume playback once the release keytone has finished
                pttHandler.postDelayed({ audioStreamManager.resumePlayback() }, RELEASE_DURATION_MS)
                socketManager.emit("ptt:release", JSONObject())
            }

            "voice:online_users" -> {
                // Only the number of online users is logged; the list is not kept.
                val users = data?.optJSONArray("users")
                val count = users?.length() ?: 0
                Logger.i(TAG, "Online users in group: $count")
            }

            "group:message" -> {
                // Admin broadcast message
                val text = data?.optString("message") ?: ""
                // An empty or missing message is not spoken.
                if (text.isNotEmpty()) {
                    ttsManager.speak(text)
                }
            }

            "poc:group_updated" -> {
                // Only renames a group already in the list; an empty id, an unknown id, or the
                // same name changes nothing.
                val groupId = data?.optString("groupId", "") ?: ""
                val newName = data?.optString("name", "") ?: ""
                Logger.i(TAG, "Group updated: $data")
                if (groupId.isEmpty()) return

                // Groups are matched by id, so a rename never moves a group or changes
                // currentGroupIndex.
                val idx = groups.indexOfFirst { it.id == groupId }
                if (idx < 0) {
                    Logger.d(TAG, "Group $groupId not in local list, ignoring update")
                    return
                }
                // Skipping identical names avoids a needless list copy and UI broadcast.
                if (newName.isNotEmpty() && groups[idx].name != newName) {
                    groups = groups.mapIndexed { i, g ->
                        if (i == idx) g.copy(name = newName) else g
                    }
                    Logger.i(TAG, "Group $groupId renamed to '$newName'")
                    handler.post {
                        sendUIUpdate("เชื่อมต่อแล้ว", getCurrentGroupName(), "อัพเดทกลุ่ม")
                    }
                }
            }

            "poc:home_group_changed" -> {
                // The server sent a new home group together with the full monitor list; the
                // channel list is rebuilt from both unless the event is this device's own echo.
                Logger.i(TAG, "Home group changed: $data")
                val newHomeGroup = data?.optJSONObject("homeGroup")
                val monitorGroups = data?.optJSONArray("monitorGroups")

                // Suppress echo: if this is our own change API response echoing back
                val newHomeId = newHomeGroup?.optString("id", "")
                // Ignores the event only if its home id equals the group this device just promoted
                // and fewer than ECHO_SUPPRESS_MS have passed since.
                if (pendingHomeGroupId != null &&
                    newHomeId == pendingHomeGroupId &&
                    System.currentTimeMillis() - pendingHomeGroupTime < ECHO_SUPPRESS_MS
                ) {
                    Logger.d(TAG, "Ignoring home_group_changed echo from own API call (id=$newHomeId)")
                    return
                }

                // Rebuilt with home first and then monitors, the same order registerDevice uses,
                // so channel numbers keep the same meaning.
                val newList = mutableListOf<GroupInfo>()

                // Home group first
                if (newHomeGroup != null && !newHomeGroup.isNull("id")) {
                    // Unlike registerDevice, this reads only "id", and a null id is skipped by the
                    // isNull check above.
                    val id = newHomeGroup.optString("id", "")
                    val name = newHomeGroup.optString("name", "กลุ่มหลัก")
                    if (id.isNotEmpty()) {
                        newList.add(GroupInfo(id = id, name = name, roomName = id, isMonitor = false))
                    }
                }

                // Monitor groups
                if (monitorGroups != null) {
                    // Monitor entries without an id are left out here.
                    for (i in 0 until monitorGroups.length()) {
                        val obj = monitorGroups.getJSONObject(i)
                        val id = obj.optString("id", "")
                        val name = obj.optString("name", "")
                        if (id.isNotEmpty()) {
                            newList.add(GroupInfo(id = id, name = name, roomName = id, isMonitor = true))
                        }
                    }
                }

                // Kept only for the log line.
                val prevCount = groups.size
                groups = newList
                Logger.i(TAG, "Rebuilt channel list: ${groups.size} groups (was $prevCount)")
                // Example: on index 4 and a new list of 3 groups, the index becomes 0; if the list
                // is empty, it becomes -1. The new current group is not joined again here.
                if (currentGroupIndex >= groups.size) {
                    currentGroupIndex = if (groups.isNotEmpty()) 0 else -1
                }
                // Opens and closes monitor audio to match the new monitor flags.
                syncMonitorReceivers()
                handler.post {
                    sendUIUpdate("เชื่อมต่อแล้ว", getCurrentGroupName(), "กลุ่มอัพเดท")
                }

                // TTS announcement
                val homeName = newHomeGroup?.optString("name", "")
                // Announced only when the event carries a non-empty home name.
                if (!homeName.isNullOrEmpty()) {
                    ttsManager.speak("กลุ่มหลัก $homeName")
                }
            }

            "poc:monitor_groups_changed" -> {
                // Same rebuild as home_group_changed, but the echo check also requires the
                // server's monitor count to equal the local one. A real change to the monitor list
                // inside the suppression window is therefore still applied.
                Logger.i(TAG, "Monitor groups changed: $data")
                val newHomeGroup = data?.optJSONObject("homeGroup")
                val monitorGroups = data?.optJSONArray("monitorGroups")
                val newHomeId = newHomeGroup?.optString("id", "")

                // Suppress echo: only when the monitor count matches what API just set
                val serverMonitorCount = monitorGroups?.length() ?: 0
                val localMonitorCount = groups.count { it.isMonitor }
                // All four conditions must hold for the event to be ignored.
                if (pendingHomeGroupId != null &&
                    newHomeId == pendingHomeGroupId &&
                    serverMonitorCount == localMonitorCount &&
                    System.currentTimeMillis() - pendingHomeGroupTime < ECHO_SUPPRESS_MS
                ) {
                    Logger.d(TAG, "Ignoring monitor_groups_changed echo from own API call (homeId=$newHomeId)")
                    return
                }
                val newList = mutableListOf<GroupInfo>()

                // Home first
                if (newHomeGroup != null && !newHomeGroup.isNull("id")) {
                    val id = newHomeGroup.optString("id", "")
                    val name = newHomeGroup.optString("name", "กลุ่มหลัก")
                    if (id.isNotEmpty()) {
                        newList.add(GroupInfo(id = id, name = name, roomName = id, isMonitor = false))
                    }
                }

                // Monitor groups
                if (monitorGroups != null) {
                    for (i in 0 until monitorGroups.length()) {
                        val obj = monitorGroups.getJSONObject(i)
                        val id = obj.optString("id", "")
                        val name = obj.optString("name", "")
                        if (id.isNotEmpty()) {
                            newList.add(GroupInfo(id = id, name = name, roomName = id, isMonitor = true))
                        }
                    }
                }

                val prevCount = groups.size
                groups = newList
                Logger.i(TAG, "Rebuilt channel list: ${groups.size} groups (was $prevCount)")
                // Same clamp as in home_group_changed: an out-of-range index falls back to 0, or
                // to -1 when the list is empty.
                if (currentGroupIndex >= groups.size) {
                    currentGroupIndex = if (groups.isNotEmpty()) 0 else -1
                }
                syncMonitorReceivers()
                handler.post {
                    sendUIUpdate("เชื่อมต่อแล้ว", getCurrentGroupName(), "มอนิเตอร์อัพเดท")
                }
            }

            "poc:settings_changed" -> {
                Logger.i(TAG, "Settings changed by admin: $data")
                // Accepts both {settings:{...}} and a flat settings object.
                val settings = data?.optJSONObject("settings") ?: data
                if (settings != null) {
                    // Map admin volume (0-100%) to Android STREAM_MUSIC (0-15)
                    if (settings.has("volume")) {
                        // The default of 80 applies only when "volume" is present but not a
                        // number.
                        val adminVol = settings.optInt("volume", 80)
                        // Example: 80 gives 80 / 100.0 * 15 = 12.0, so 12; 33 gives 4.95,
                        // truncated to 4; 150 gives 22, clamped to 15.
                        val androidVol = (adminVol / 100.0 * 15).toInt().coerceIn(0, 15)
                        try {
                            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // Flag 0 changes the volume without showing the system volume UI.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, androidVol, 0)
                            Logger.i(TAG, "Volume set to $androidVol/15 (admin: $adminVol%)")
                        } catch (e: Exception) {
                            Logger.e(TAG, "Failed to set volume: ${e.message}")
                        }
                    }
                    // The spoken notice plays for any settings payload, even one with no volume.
                    ttsManager.speak("ตั้งค่าอุปกรณ์ถูกอัพเดท")
                }
            }

            "admin:command" -> {
                // Commands are handled in handleAdminCommand; unknown commands are ignored there.
                handleAdminCommand(data)
            }

            "voice:mode_info" -> {
                // The server confirms the join; the voice mode is logged only.
                val groupName = data?.optString("groupName") ?: ""
                val voiceMode = data?.optString("voiceMode") ?: "ptt"
                val groupId = data?.optString("groupId") ?: ""
                Logger.i(TAG, "Joined group: $groupName, mode: $voiceMode")
                handler.post {
                    sendUIUpdate("เชื่อมต่อแล้ว", groupName, "พร้อมใช้งาน")
                }
                // Announced only when the group id changes, so a rejoin to the same group after a
                // reconnect stays silent.
                if (groupId != lastAnnouncedGroupId) {
                    lastAnnouncedGroupId = groupId
                    ttsManager.speak("เข้ากลุ่ม $groupName")
                }
            }

            "error" -> {
                // Socket errors only set the error LED; recovery depends on the "disconnected"
                // path.
                val msg = data?.optString("message") ?: "unknown"
                Logger.e(TAG, "Socket error: $msg")
                ledManager.setState(LedManager.State.ERROR)
            }
        }
    }

    // ── Last group announced by TTS, so "เข้ากลุ่ม" is not repeated for the same group ──
    private var lastAnnouncedGroupId: String = ""

    /**
     * optString returns an empty string for a missing key, which matches no branch, so a command
     * without a name does nothing.
     */
    private fun handleAdminCommand(data: JSONObject?) {
        if (data == null) return
        val command = data.optString("command") ?: return
        when (command) {
            "changeGroup" -> {
                val groupId = data.optString("groupId") ?: return
                // Only groups already in the local list can be reached; switchToGroup ignores
                // other ids.
                switchToGroup(groupId)
            }
            "restart" -> {
                ttsManager.speak("กำลังรีสตาร์ท")
            }
            "speak" -> {
                val text = data.optString("text") ?: return
                // Speaks admin-supplied text as is.
                ttsManager.speak(text)
            }
        }
    }

    // ========== PTT Event Handler ==========

    private val pocEventReceiver = object : BroadcastReceiver() {
        // Runs on the ptt-event thread because of the handler given at registration; intents
        // without an "event" extra are dropped.
        override fun onReceive(context: Context?, intent: Intent?) {
            val event = intent?.getStringExtra("event") ?: return
            handlePocEvent(event)
        }
    }

    /**
     * t0 is taken on arrival and passed to startPtt and stopPtt so that their logs show the delay
     * from broadcast to keytone.
     */
    internal fun handlePocEvent(event: String) {
        val t0 = System.currentTimeMillis()
        Logger.i(TAG, "Handling POC event: $event")
        when (event) {
            "ptt_start" -> startPtt(t0)
            "ptt_stop" -> stopPtt(t0)
            "jog_up" -> jogUp()
            "jog_down" -> jogDown()
            "jog_select" -> jogSelect()
            "knob_right" -> channelCycleNext()
            "knob_left" -> channelCyclePrev()
            "emergency" -> triggerEmergency()
            "monitor_toggle" -> toggleMonitor()
            // Side buttons
            "side1_down" -> {
                // Only recorded for the hold-time log on side1_up.
                sideButton1DownTime = System.currentTimeMillis()
                Logger.i(TAG, "Side button 1 (MONITOR) DOWN")
            }
            "side1_up" -> {
                // The hold time is logged, but every release toggles monitor whatever the
                // duration.
                val held = System.currentTimeMillis() - sideButton1DownTime
                Logger.i(TAG, "Side button 1 (MONITOR) UP (held ${held}ms)")
                toggleMonitor()
            }
            "side2_down" -> {
                // Cleared on each press so that a previous SOS does not block this press's hint or
                // a later voice_longpress.
                sosTriggered = false
                sideButton2DownTime = System.currentTimeMillis()
                Logger.i(TAG, "Side button 2 (SOS) DOWN — hold for SOS")
                // If the button is still down after 1.5 s, sosRunnable fires and sends the
                // emergency.
                handler.postDelayed(sosRunnable, SOS_LONG_PRESS_MS)
            }
            "side2_up" -> {
                // A short press cancels the pending SOS; after a long press the runnable has
                // already run and this removes nothing.
                handler.removeCallbacks(sosRunnable)
                val held = System.currentTimeMillis() - sideButton2DownTime
                Logger.i(TAG, "Side button 2 (SOS) UP (held ${held}ms)")
                // Example: held 800 ms gives the spoken hold hint; held 2,000 ms means SOS already
                // fired, so no hint.
                if (!sosTriggered && held < SOS_LONG_PRESS_MS) {
                    ttsManager.speak("กดค้างเพื่อส่ง SOS")
                }
                // Cleared on release so that the next voice_longpress is handled normally.
                sosTriggered = false
            }
            // Voice button
            "voice_longpress" -> {
                // Ignored only while the SOS flag is set, that is, between an SOS firing and the
                // release of side button 2.
                if (!sosTriggered) {
                    toggleMonitor()
                } else {
                    Logger.i(TAG, "Ignoring voice_longpress — SOS already triggered")
                }
            }
            "voice_up" -> Logger.i(TAG, "Voice button UP")
            "voice_down" -> Logger.i(TAG, "Voice button DOWN")
            // ── Knob direct channel positions ──
            else -> if (event.startsWith("knob_channel_")) {
                // The suffix is used directly as the zero-based index: "knob_channel_3" calls
                // enterChannelByIndex(3), which shows as CH4. A non-numeric suffix is dropped.
                event.removePrefix("knob_channel_").toIntOrNull()?.let { enterChannelByIndex(it) }
            }
        }
    }

    // ========== Keytone Playback (SoundPool) ==========

    private fun initKeytones() {
        // Two streams let a release tone start while a press tone is still playing.
        val maxStreams = 2
        // Keytones go out on the alarm stream, separate from the music stream that MediaPlayer
        // keytones and the admin volume use.
        soundPool = SoundPool(maxStreams, AudioManager.STREAM_ALARM, 0).apply {
            setOnLoadCompleteListener { _, sampleId, status ->
                if (status == 0) {
                    // Only successful loads are counted; a failed sample keeps soundsLoaded below
                    // 2, so press tones use the MediaPlayer fallback and release tones skip
                    // SoundPool.
                    soundsLoaded++
                    ktLog("SoundPool: loaded sampleId=$sampleId (${soundsLoaded}/2)")
                    // Pre-warm playback streams on keytoneThread at zero volume
                    // once both samples are loaded.
                    if (soundsLoaded >= 2) {
                        // Playing both samples once at zero volume prepares the output path, so
                        // the first real keytone starts faster.
                        keytoneThread.execute {
                            // soundPool may have been released and nulled by onDestroy before this
                            // task runs.
                            val sp = soundPool ?: return@execute
                            sp.play(pressSoundId, 0f, 0f, 1, 0, 1f)
                            sp.play(releaseSoundId, 0f, 0f, 1, 0, 1f)
                            ktLog("SoundPool: pre-warmed HAL streams")
                        }
                    }
                } else {
                    ktLog("SoundPool: FAILED to load sampleId=$sampleId status=$status")
                }
            }
        }
        // load is asynchronous: the ids exist at once, but the samples become playable only after
        // both load-complete callbacks.
        pressSoundId = soundPool?.load(this, R.raw.ptt_press, 1) ?: 0
        releaseSoundId = soundPool?.load(this, R.raw.ptt_release, 1) ?: 0
        ktLog("initKeytones: pressSoundId=$pressSoundId releaseSoundId=$releaseSoundId")
    }

    /**
     * Runs on the PTT thread. It sets the flags, gives immediate tone feedback, shows TX, sends
     * location, requests the floor, and schedules the transmit. The transmit start does not wait
     * for ptt:granted.
     */
    private fun startPtt(t0: Long = System.currentTimeMillis()) {
        // Before registration the press only triggers a registration attempt with a spoken notice.
        if (!isRegistered) {
            ttsManager.speak("ยังไม่ได้เชื่อมต่อ กำลังลองใหม่")
            startRegistration()
            return
        }
        // A repeated start while already talking is ignored.
        if (isPttActive) return
        // All three flags are set before any slow work, so a ptt:granted or ptt:denied that
        // arrives at once sees the press.
        isPttActive = true
        pttRequestPending = true
        wasPttSender = true

        // Cancel any pending stopPtt resume — new PTT press interrupts it
        stopPttResumeRunnable?.let { pttHandler.removeCallbacks(it) }
        // Cleared together with the removal, so stopPtt always stores a fresh runnable.
        stopPttResumeRunnable = null

        // 1. Immediate feedback — SoundPool PRESS keytone
        val pool = soundPool
        // Used to log how long the tone waited in the keytone queue.
        val queuedAt = System.currentTimeMillis()
        // SoundPool path: play on the keytone thread so this thread moves straight on to the floor
        // request.
        if (pool != null && soundsLoaded >= 2 && pressSoundId != 0) {
            keytoneThread.execute {
                pool.play(pressSoundId, 1f, 1f, 1, 0, 1f)
                val playDone = System.currentTimeMillis()
                ktLog("startPtt: PRESS keytone total=${playDone - t0}ms play=${playDone - queuedAt}ms (keytoneThread)")
            }
            ktLog("startPtt: PRESS keytone dispatched in ${System.currentTimeMillis() - t0}ms")
        } else {
            // Fallback if SoundPool isn't ready yet
            ktLog("startPtt: AudioTrack not ready, fallback to MediaPlayer")
            // Incoming playback is paused so the MediaPlayer tone is heard; it resumes only
            // through the delayed resumePlayback scheduled by stopPtt or ptt:timeout.
            audioStreamManager.pausePlayback()
            playKeytoneInProcess(R.raw.ptt_press)
        }

        // 2. Log + state
        Logger.i(TAG, "PTT Start")
        // TX overrides any battery LED; checkBatteryLed keeps its result aside until PTT ends.
        ledManager.setState(LedManager.State.TX)
        sendUIUpdate("กำลังพูด...", getCurrentGroupName(), "PTT Active")

        // 3. GPS update
        val loc = gpsManager.lastLocation
        // The last fix is sent as a normal location update and again inside the floor request.
        if (loc != null) {
            Logger.i(TAG, "Sending location with PTT: ${loc.latitude}, ${loc.longitude} acc=${loc.accuracy}")
            sendGpsUpdate(loc)
        }

        // 4. ptt:request, then start streaming after the press keytone
        val payload = JSONObject().apply {
            if (loc != null) {
                put("lat", loc.latitude)
                put("lng", loc.longitude)
                put("accuracy", loc.accuracy)
            }
        }
        // The request goes out before streaming starts; a grant needs no further action, and a
        // denial cancels the stream.
        socketManager.emit("ptt:request", payload)
        // Example: press at t = 0, transmit starts at t = 150 ms unless a release, a denial or a
        // timeout cleared isPttActive or removed the runnable first.
        pttHandler.postDelayed(startPttRunnable, PRESS_DURATION_MS)
    }

    /**
     * Checks isPttActive again when it runs, because a stop in the 150 ms window clears the flag.
     */
    private val startPttRunnable: Runnable = Runnable {
        if (isPttActive) {
            audioStreamManager.startTransmit()
        }
    }

    /**
     * Runs on the PTT thread. It clears the flags, cancels a transmit not yet started, plays the
     * release tone, stops transmitting on a separate thread, schedules the playback resume and
     * releases the floor.
     */
    private fun stopPtt(t0: Long = System.currentTimeMillis()) {
        // Not active means this press was never started, or a denial or timeout ended it earlier.
        if (!isPttActive) {
            // After a denial the request flag is still set, so the floor is released in case the
            // server granted it later; after a timeout the flag is already clear and nothing is
            // sent.
            if (pttRequestPending) {
                pttRequestPending = false
                Logger.i(TAG, "stopPtt after denied — emitting ptt:release to cancel queued grant")
                socketManager.emit("ptt:release", JSONObject())
            }
            return
        }
        // Cleared first, so startPttRunnable and a late ptt:granted both see the release.
        isPttActive = false
        pttRequestPending = false

        // Cancel the delayed startPtt runnable
        pttHandler.removeCallbacks(startPttRunnable)

        // 1. Immediate feedback — SoundPool RELEASE keytone
        val pool = soundPool
        // Same readiness check as startPtt: both samples loaded and a valid release id.
        if (pool != null && soundsLoaded >= 2 && releaseSoundId != 0) {
            keytoneThread.execute {
                pool.play(releaseSoundId, 1f, 1f, 1, 0, 1f)
                val playDone = System.currentTimeMillis()
                ktLog("stopPtt: RELEASE keytone played, total=${playDone - t0}ms (keytoneThread)")
            }
            ktLog("stopPtt: RELEASE keytone dispatched in ${System.currentTimeMillis() - t0}ms")
        } else {
            // Fallback if SoundPool isn't ready yet: set speaker mode, then play via MediaPlayer
            ktLog("stopPtt: AudioTrack not ready, fallback to MediaPlayer")
            // Forces normal mode and speakerphone before the fallback tone, which changes the
            // device-wide audio routing.
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = true
            playKeytoneInProcess(R.raw.ptt_release)
        }

        // 2. Log + state
        Logger.i(TAG, "PTT Stop")
        // Shows a remembered battery warning, or idle.
        setIdleOrBatteryLed()
        sendUIUpdate("เชื่อมต่อแล้ว", getCurrentGroupName(), "พร้อมใช้งาน")

        // 3. Stop transmitting on a background thread; resume playback after the release keytone
        ktLog("stopPtt: calling stopTransmit(skipResume=true)")
        // A plain thread, so the PTT thread is not blocked by stopping the transmit and can handle
        // a new press at once.
        Thread { audioStreamManager.stopTransmit(skipResumePlayback = true) }.start()
        val resumeR = Runnable { audioStreamManager.resumePlayback() }
        stopPttResumeRunnable = resumeR
        // Stored so that a press within 700 ms cancels it. Example: release at t = 0 and press
        // again at t = 300 ms; the resume is removed and playback stays paused through the new
        // transmission.
        pttHandler.postDelayed(resumeR, RELEASE_DURATION_MS)

        // The floor is released last, after the local state has already returned to idle.
        socketManager.emit("ptt:release", JSONObject())
    }


    /** Log helper for keytone diagnostics. */
    internal fun ktLog(msg: String) = Logger.i(TAG, "[KT] $msg")

    /**
     * Play keytone inside this process via MediaPlayer.
     * @param onComplete called after playback finishes (or on error)
     */
    private fun playKeytoneInProcess(resId: Int, onComplete: (() -> Unit)? = null) {
        // Any resource other than the press tone is logged as RELEASE.
        val tone = if (resId == R.raw.ptt_press) "PRESS" else "RELEASE"
        ktLog("playKeytoneInProcess START tone=$tone")
        // Declared outside the try so that the catch can release a player created before the
        // failure.
        var player: MediaPlayer? = null
        try {
            // Ensure speaker mode
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Switching to normal mode with speakerphone changes device-wide audio routing;
            // nothing here switches it back.
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = true
            val streamMusic = AudioManager.STREAM_MUSIC
            val vol = am.getStreamVolume(streamMusic)
            val maxVol = am.getStreamMaxVolume(streamMusic)
            ktLog("audio: mode=${am.mode} speaker=${am.isSpeakerphoneOn} vol=$vol/$maxVol")

            val afd = resources.openRawResourceFd(resId)
            // An early return still calls onComplete, so a caller waiting for it is not left
            // hanging.
            if (afd == null) {
                ktLog("ERROR: afd is null!")
                onComplete?.invoke()
                return
            }
            val mp = MediaPlayer()
            player = mp
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            // With a MediaPlayer file-descriptor source, the caller may close the descriptor once
            // this call returns, which is what the next line does.
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            // Synchronous prepare; it blocks the calling thread until the short raw file is ready.
            mp.prepare()
            // The player releases itself when done, so each call needs no further cleanup from the
            // caller.
            mp.setOnCompletionListener {
                ktLog("$tone onCompletion")
                it.release()
                onComplete?.invoke()
            }
            mp.setOnErrorListener { failed, what, extra ->
                ktLog("$tone ERROR: what=$what extra=$extra")
                failed.release()
                onComplete?.invoke()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, which would release the player and call onComplete a second
                // time.
                true
            }
            mp.start()
            ktLog("$tone started: isPlaying=${mp.isPlaying} dur=${mp.duration}ms")
        } catch (e: Exception) {
            ktLog("$tone EXCEPTION: ${e.message}")
            Logger.e(TAG, "Keytone playback error", e)
            // Releases the player only if it was created before the exception; onComplete is still
            // called.
            player?.release()
            onComplete?.invoke()
        }
    }

    // ========== Channel Navigation ==========

    private fun jogUp() {
        // Like the other navigation actions, it turns into a registration attempt with a spoken
        // notice when not registered.
        if (!isRegistered) {
            ttsManager.speak("ยังไม่ได้เชื่อมต่อ กำลังลองใหม่")
            startRegistration()
            return
        }
        if (groups.isEmpty()) return
        // Moves back and wraps, and only speaks the name; nothing is joined until jogSelect.
        // Example with 3 groups: index 0 becomes (0 - 1 + 3) % 3 = 2.
        currentGroupIndex = (currentGroupIndex - 1 + groups.size) % groups.size
        val name = getCurrentGroupName()
        Logger.i(TAG, "JOG Up: $name")
        ttsManager.speak(name)
    }

    private fun jogDown() {
        if (!isRegistered) {
            ttsManager.speak("ยังไม่ได้เชื่อมต่อ กำลังลองใหม่")
            startRegistration()
            return
        }
        if (groups.isEmpty()) return
        // Moves forward and wraps: with 3 groups, index 2 becomes 0.
        currentGroupIndex = (currentGroupIndex + 1) % groups.size
        val name = getCurrentGroupName()
        Logger.i(TAG, "JOG Down: $name")
        ttsManager.speak(name)
    }

    /**
     * Joins the selected group at once, without the knob debounce.
     */
    private fun jogSelect() {
        if (!isRegistered) {
            ttsManager.speak("ยังไม่ได้เชื่อมต่อ กำลังลองใหม่")
            startRegistration()
            return
        }
        if (groups.isEmpty()) return
        val name = getCurrentGroupName()
        Logger.i(TAG, "JOG Select: $name")
        ttsManager.speak("เลือกกลุ่ม $name")
        joinCurrentGroup()
    }

    /**
     * Does not wrap. Example with 3 groups on index 2: nextIndex is 3, so channel 4 is announced
     * as empty and the index stays at 2.
     */
    private fun channelCycleNext() {
        if (!isRegistered) {
            ttsManager.speak("ยังไม่ได้เชื่อมต่อ กำลังลองใหม่")
            startRegistration()
            return
        }
        if (groups.isEmpty()) return
        val nextIndex = currentGroupIndex + 1
        if (nextIndex >= groups.size) {
            // No group at this position (channel numbers are 1-based)
            val channelNum = nextIndex + 1
            Logger.i(TAG, "Channel cycle NEXT: beyond group count (${nextIndex + 1}/${groups.size})")
            ttsManager.speak("ช่อง $channelNum ว่าง ไม่มีกลุ่ม")
            return
        }
        enterChannelByIndex(nextIndex)
    }

    /**
     * Stops at the first group and re-announces it instead of wrapping to the last one.
     */
    private fun channelCyclePrev() {
        if (!isRegistered) {
            ttsManager.speak("ยังไม่ได้เชื่อมต่อ กำลังลองใหม่")
            startRegistration()
            return
        }
        if (groups.isEmpty()) return
        val prevIndex = currentGroupIndex - 1
        if (prevIndex < 0) {
            Logger.i(TAG, "Channel cycle PREV: already at first group")
            ttsManager.speak("ช่อง 1 ${getCurrentGroupName()} กลุ่มแรก")
            return
        }
        enterChannelByIndex(prevIndex)
    }

    /**
     * Handles a knob position. Before registration it only records the position. At an empty slot
     * it drops voice and announces. At the same channel it only announces. Otherwise it updates
     * the index at once and schedules the join and announcement after KNOB_DEBOUNCE_MS.
     */
    private fun enterChannelByIndex(index: Int) {
        // ── Before registration: just remember the knob position ──
        if (!isRegistered) {
            // Read by registerDevice, where it takes precedence over the hardware and saved
            // positions.
            pendingKnobIndex = index
            saveKnobPosition(index)
            Logger.i(TAG, "Knob position saved (pending registration): CH${index + 1}")
            return
        }
        // With no groups, a move after registration is not even saved.
        if (groups.isEmpty()) return
        // A negative index is ignored.
        if (index < 0) return

        // Positions are zero-based internally and shown one-based: index 0 is CH1.
        val channelNum = index + 1 // 1-based for display

        // Cancel any pending knob debounce
        knobDebounceRunnable?.let { handler.removeCallbacks(it) }

        // Stop any current TTS and persist the knob position
        ttsManager.stop()
        // Saved even for empty slots, so the next start returns to the same physical position.
        saveKnobPosition(index)

        // No group at this knob position
        if (index >= groups.size) {
            // currentGroupIndex is set to a slot with no group; getCurrentGroupName then gives its
            // placeholder and joinCurrentGroup does nothing until the knob moves.
            Logger.i(TAG, "Direct channel select: CH${channelNum} EMPTY (knob=$index, groups=${groups.size})")
            // Disconnect current voice, remember new position
            currentGroupIndex = index
            // Only the voice audio stream is closed here; monitor receivers stay as they are.
            audioStreamManager.disconnect()
            syncMonitorReceivers()
            ttsManager.speak("ช่อง $channelNum ว่าง ไม่มีกลุ่ม")
            updateNotification("CH${channelNum} - ว่าง")
            sendUIUpdate("เชื่อมต่อแล้ว", "CH${channelNum} ว่าง", "ไม่มีกลุ่ม")
            return
        }

        // Already on this channel? Just re-announce TTS
        if (index == currentGroupIndex) {
            // Re-announces without rejoining or touching the debounce.
            val groupName = getCurrentGroupName()
            ttsManager.speak("ช่อง $channelNum $groupName")
            return
        }

        // ── Valid group at this knob position → connect + debounce TTS ──
        // Exit monitor override if switching to a different channel
        if (isMonitoring) {
            // The monitor override is cleared whenever the channel changes.
            Logger.i(TAG, "Clearing side-button monitor override on channel change")
            isMonitoring = false
        }

        // Set before the debounce, so a PTT press in the 400 ms window already targets the new
        // group even though voice:join has not been sent yet.
        currentGroupIndex = index

        val groupName = getCurrentGroupName()
        Logger.i(TAG, "Direct channel select: CH${channelNum} ${groupName} (knob=${index})")
        updateNotification("CH${channelNum} - $groupName")
        sendUIUpdate("เชื่อมต่อแล้ว", "CH${channelNum} $groupName", "กำลังเปลี่ยนกลุ่ม...")

        // Debounce the join (audio + voice:join) + TTS announcement
        val debounceTask = Runnable {
            ttsManager.speak("ช่อง $channelNum $groupName")
            joinCurrentGroup()
        }
        // Stored so that the next knob move can remove it. Example: turning from CH2 through CH3
        // to CH4 within 400 ms joins only CH4.
        knobDebounceRunnable = debounceTask
        handler.postDelayed(debounceTask, KNOB_DEBOUNCE_MS)
    }

    /**
     * Does nothing for an index outside the list. It emits voice:join, connects the audio stream
     * with the token, promotes a monitor group to home on the server, and resyncs monitor
     * receivers. The caller's thread is used: main for the debounce and monitor toggle, the socket
     * thread on connect, the PTT thread for jogSelect.
     */
    internal fun joinCurrentGroup() {
        val group = groups.getOrNull(currentGroupIndex) ?: return
        val joinPayload = JSONObject().apply {
            put("groupId", group.id)
        }
        // The socket join and the audio stream connect both use the group id, so both go to the
        // same group.
        socketManager.emit("voice:join", joinPayload)

        // Connect audio stream
        audioStreamManager.connect(
            group.id,
            authToken,
            {
                // The audio callbacks only log; a failed stream connection triggers no retry from
                // here.
                Logger.i(TAG, "Audio connected to ${group.name}")
            },
            { error ->
                Logger.e(TAG, "Audio stream error: $error")
            }
        )
        // ── Auto-promote this channel to home group on the server ──
        promoteCurrentGroupToHome()
        // Sync monitor receivers
        syncMonitorReceivers()
    }

    /**
     * Set the currently active monitor group as the home group on the server.
     * The old home group becomes a monitor group.
     * The server echo is suppressed via pendingHomeGroupId.
     */
    private fun promoteCurrentGroupToHome() {
        // An invalid index makes this a no-op.
        val group = groups.getOrNull(currentGroupIndex) ?: return
        // The home group is already home, so nothing is sent to the server.
        if (!group.isMonitor) return // not a monitor group, nothing to promote
        // Without a token the server call cannot be made, so local flags are left unchanged as
        // well.
        if (authToken.isEmpty()) return

        Logger.i(TAG, "Promoting '${group.name}' to home group")

        // Example: [A home, B monitor, C monitor] with C selected becomes [A monitor, B monitor, C
        // home]. The order is unchanged, so currentGroupIndex stays valid.
        groups = groups.map { g ->
            if (g.id == group.id) g.copy(isMonitor = false)
            else if (!g.isMonitor) g.copy(isMonitor = true) // old home becomes monitor
            else g
        }
        handler.post { sendUIUpdate("เชื่อมต่อแล้ว", getCurrentGroupName()) }

        // Track for echo suppression
        pendingHomeGroupId = group.id
        // Starts the ECHO_SUPPRESS_MS window in which matching server echoes are ignored.
        pendingHomeGroupTime = System.currentTimeMillis()

        // Persist to server
        serviceScope.launch(Dispatchers.IO) {
            try {
                // A failure is only logged; the local list stays promoted.
                apiClient.setHomeGroup(authToken, group.id)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to promote home group", e)
            }
        }
    }

    /**
     * Open/close MonitorAudioReceiver connections based on current monitor groups.
     * Only monitor groups (isMonitor=true) get audio streams — the home group
     * is already connected via [audioStreamManager] in [joinCurrentGroup].
     */
    @Synchronized // called from the main thread and from socket events at once
    private fun syncMonitorReceivers() {
        // Every group flagged monitor gets a receiver, the current one too: toggleMonitor flags it
        // and disconnects its audio stream, so the receiver is the only way it is still heard.
        val wantedIds = groups.asSequence().filter { it.isMonitor }.associateBy { it.id }

        // Close receivers no longer needed
        val obsolete = monitorReceivers.keys.filter { it !in wantedIds }
        // Obsolete receivers are closed before the token check, so removal works even without a
        // token.
        for (gid in obsolete) {
            monitorReceivers.remove(gid)?.let {
                Logger.i(TAG, "Closing monitor audio for group $gid")
                it.disconnect()
            }
        }

        // Open receivers for new monitor groups
        if (authToken.isEmpty()) return
        // Receivers are keyed by group id only, so an existing receiver keeps its original name
        // and token when a group is renamed.
        for ((gid, group) in wantedIds) {
            if (!monitorReceivers.containsKey(gid)) {
                // The callback only logs who is talking in the monitored group.
                val receiver = MonitorAudioReceiver(
                    this,
                    gid,
                    group.name,
                    authToken
                ) { speakerName ->
                    Logger.d(TAG, "Monitor: ${group.name} in use by $speakerName")
                }
                monitorReceivers[gid] = receiver
                Logger.i(TAG, "Opening monitor audio for \"${group.name}\" ($gid)")
                // Stored in the map before connect, so a sync that runs next sees it and does not
                // open a duplicate.
                receiver.connect()
            }
        }
    }

    /**
     * Exceptions from single receivers are swallowed, so one failure does not leave the others
     * open, and the map is always cleared.
     */
    @Synchronized
    private fun stopAllMonitorReceivers() {
        if (monitorReceivers.isEmpty()) return
        Logger.i(TAG, "Stopping ${monitorReceivers.size} monitor audio receiver(s)")
        for (r in monitorReceivers.values) {
            try { r.disconnect() } catch (e: Exception) { /* ignore */ }
        }
        monitorReceivers.clear()
    }

    /**
     * Used by the admin changeGroup command. An unknown id is ignored. Otherwise it drops the
     * current voice stream and joins at once, with no debounce and no saved knob position.
     */
    private fun switchToGroup(groupId: String) {
        val index = groups.indexOfFirst { it.id == groupId }
        if (index >= 0) {
            audioStreamManager.disconnect()
            currentGroupIndex = index
            joinCurrentGroup()
            ttsManager.speak("เปลี่ยนกลุ่มเป็น ${getCurrentGroupName()}")
        }
    }

    // ── Utility ──

    internal fun getCurrentGroupName(): String {
        // The placeholder name covers both an empty list and an index past its end.
        return groups.getOrNull(currentGroupIndex)?.name ?: "ไม่มีกลุ่ม"
    }

    // ========== Side Button Actions ==========

    private fun toggleMonitor() {
        // Like navigation, it triggers registration instead of toggling when not registered.
        if (!isRegistered) {
            ttsManager.speak("ยังไม่ได้เชื่อมต่อ กำลังลองใหม่")
            startRegistration()
            return
        }
        val group = groups.getOrNull(currentGroupIndex)
        // An empty knob slot has no group to toggle, so only a spoken notice is given.
        if (group == null) {
            ttsManager.speak("ไม่มีกลุ่ม")
            return
        }

        // Determine new role: home vs monitor
        val newRole = if (group.isMonitor) "home" else "monitor"
        // The role is decided from the group's own flag, so pressing twice returns to the starting
        // role.
        val enteringMonitor = newRole == "monitor"

        // Both branches only announce. The map below does the change: turning monitor on flags
        // only this group, and turning it off makes this group home and flags the old home as
        // monitor. Example: [A home, B monitor] with B selected and off gives [A monitor, B home].
        if (enteringMonitor) {
            // ── Entering monitor mode ──
            // Keep current channel, but disconnect & flag as monitor
            Logger.i(TAG, "Monitor ON for group: ${group.name} (persisting role=monitor)")
            ttsManager.speak("เปิดมอนิเตอร์ ${group.name}")
        } else {
            // ── Exiting monitor mode — becomes home group ──
            Logger.i(TAG, "Monitor OFF for group: ${group.name} (persisting role=home)")
            ttsManager.speak("ปิดมอนิเตอร์ ${group.name}")
        }

        // Update local state immediately for UI feedback, then persist to server
        groups = groups.map { g ->
            if (g.id == group.id) g.copy(isMonitor = enteringMonitor)
            else if (!enteringMonitor && !g.isMonitor) g.copy(isMonitor = true) // old home → monitor
            else g
        }
        // The side-button override is always cleared, so sendUIUpdate shows the per-group flags.
        isMonitoring = false // reset legacy flag
        handler.post {
            sendUIUpdate("เชื่อมต่อแล้ว", getCurrentGroupName())
        }

        // ── Persist role change to server ──
        serviceScope.launch(Dispatchers.IO) {
            try {
                // A failure is only logged; the local flags stay changed.
                apiClient.setGroupRole(authToken, group.id, newRole)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to update group role", e)
            }
        }

        // Entering monitor drops two-way voice for this group and opens a receive-only monitor
        // stream. Leaving it rejoins the group; the group is already home, so the promote step
        // does nothing, and the sync closes its monitor receiver.
        if (enteringMonitor) {
            // Stop receiving/transmitting on this group — just monitor
            audioStreamManager.disconnect()
            socketManager.emit("voice:leave", JSONObject().apply { put("groupId", group.id) })
            // Now a monitor group — start monitor audio receiver
            syncMonitorReceivers()
        } else {
            // Back to home group — rejoin voice
            joinCurrentGroup()
        }
    }

    /**
     * Called from sosRunnable on the main thread and from the "emergency" event on the PTT thread.
     * It sends the alert both over the socket and over HTTP, so each path can succeed without the
     * other.
     */
    internal fun triggerEmergency() {
        Logger.w(TAG, "EMERGENCY TRIGGERED")
        ttsManager.speak("ส่งสัญญาณฉุกเฉิน")

        val loc = gpsManager.lastLocation
        val emergencyPayload = JSONObject().apply {
            // The device id is sent under "imei", with the location and timestamp only when a fix
            // exists.
            put("imei", deviceId)
            if (loc != null) {
                put("location", JSONObject().apply {
                    put("lat", loc.latitude)
                    put("lng", loc.longitude)
                    put("accuracy", loc.accuracy)
                    put("timestamp", System.currentTimeMillis())
                })
            }
        }
        socketManager.emit("poc:emergency", emergencyPayload)

        serviceScope.launch {
            try {
                // The HTTP alert is sent even without a fix; loc is passed as null then, and a
                // failure is only logged.
                apiClient.sendEmergency(authToken, deviceId, loc)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to send emergency", e)
            }
        }
    }

    /**
     * Updates are dropped before registration because the socket is not connected yet.
     */
    internal fun sendGpsUpdate(location: Location) {
        if (!isRegistered) return
        val payload = JSONObject().apply {
            put("lat", location.latitude)
            put("lng", location.longitude)
            put("accuracy", location.accuracy)
            // Heading and speed are sent as 0 when the fix carries no bearing or speed.
            put("heading", if (location.hasBearing()) location.bearing else 0f)
            put("speed", if (location.hasSpeed()) location.speed else 0f)
            put("timestamp", System.currentTimeMillis())
        }
        socketManager.emit("location:update", payload)
    }

    // ========== Foreground Notification ==========

    private fun createNotificationChannel() {
        // Channels exist only on API 26 and later; earlier versions use the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the persistent notification silent.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "POC Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "POC PTT Service"
                setShowBadge(false)
            }
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }
    }

    private fun createNotification(status: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every update.
        // FLAG_IMMUTABLE, set from API 23, satisfies the API 31 rule that a mutability flag must
        // be given.
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Ongoing, so the user cannot swipe away the notification while the service runs.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("AOC POC")
            .setContentText(status)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Posting again with NOTIFICATION_ID replaces the foreground notification's text in place.
     */
    internal fun updateNotification(status: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, createNotification(status))
    }

    // ========== UI Update Broadcast ==========

    internal fun sendUIUpdate(status: String, group: String = "", connection: String = "") {
        // The UI gets exactly 16 slots. Example: with 3 groups, slots 0 to 2 hold names and 3 to
        // 15 hold empty strings. Groups past 16 are left out of the arrays, but groupCount still
        // reports the full size.
        val groupNames = Array(16) { if (it < groups.size) groups[it].name else "" }
        // The monitor flags are filled the same way as the names, with false for the empty slots.
        val groupIsMonitor = BooleanArray(16) {
            if (it < groups.size) {
                // Current slot shows monitoring when the legacy toggle
                // isMonitoring is on; otherwise the group's own flag.
                if (it == currentGroupIndex && isMonitoring) true
                else groups[it].isMonitor
            } else false
        }
        val intent = Intent(ACTION_UI_UPDATE).apply {
            putExtra("status", status)
            putExtra("group", group)
            putExtra("connection", connection)
            // pttActive lets the UI show talking state; it is read at the moment of the broadcast.
            putExtra("pttActive", isPttActive)
            putExtra("currentGroupIndex", currentGroupIndex)
            putExtra("groupCount", groups.size) // total number of groups for channel display
            putExtra("deviceName", deviceName)
            putExtra("userDisplayName", userDisplayName)
            putExtra("groupNames", groupNames)
            putExtra("groupIsMonitor", groupIsMonitor)
            // Legacy side-button monitor flag
            putExtra("sideMonitorActive", isMonitoring)
        }
        Logger.i(TAG, "sendUIUpdate: groups=${groups.size}, currentIndex=$currentGroupIndex, names=${groupNames.take(groups.size)}, monitorFlags=${groupIsMonitor.take(groups.size)}")
        // Called from the main handler, the PTT thread and directly from socket callbacks, so the
        // UI may receive updates out of order.
        sendBroadcast(intent)
    }
}
