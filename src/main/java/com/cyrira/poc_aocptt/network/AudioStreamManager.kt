package com.cyrira.poc_aocptt.network

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor

import com.cyrira.poc_aocptt.util.Logger

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

class AudioStreamManager(private val context: Context) {

    private val client: OkHttpClient
    private var webSocket: WebSocket? = null
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var recordJob: Job? = null
    /**
     * SupervisorJob: a failure in one coroutine (recording, watchdog, reconnect) does not cancel
     * the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Audio reconnect tracking
     */
    private var reconnectJob: Job? = null
    private var audioReconnectAttempts = 0

    /**
     * Connection watchdog
     */
    private var connectionWatchdogJob: Job? = null
    private var lastAudioReceivedTime = 0L
    private val CONNECTION_WATCHDOG_INTERVAL_MS = 60_000L
    private val MAX_IDLE_TIME_MS = 120_000L

    /**
     * Saved params for reconnection
     */
    private var lastGroupId = ""
    private var lastToken = ""
    private var lastOnConnected: (() -> Unit)? = null
    private var lastOnError: ((String) -> Unit)? = null

    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var gainControl: AutomaticGainControl? = null

    private val bufferSize: Int
    private var isTransmitting = false
    private var isReceiving = false

    /**
     * Dedicated playback thread fed from the audio queue.
     * Pauses the AudioTrack when idle and resumes it when audio arrives.
     */
    private var playbackThread: Thread? = null
    private val audioQueue = LinkedBlockingQueue<ByteArray>()
    private var playbackBufferSize = 0
    /**
     * True while the playback thread has the AudioTrack playing. pausePlayback clears it so the
     * next audio starts the track again; unmuting reads it to play again at once.
     */
    @Volatile private var audioStarted = false

    private var audioPacketCount: Long = 0

    companion object {
        private const val TAG = "AudioStreamManager"
        /**
         * Capture and playback use different rates; the two sides are sized separately.
         */
        private const val SAMPLE_RATE = 16000  // TX: 16kHz (for quality)
        private const val PLAYBACK_SAMPLE_RATE = 8000  // RX: 8kHz
        private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
        private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }

    init {
        client = Tls12SocketFactory.enableTls12(
            OkHttpClient.Builder(), context
        )
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            // Enable WebSocket ping/pong keepalive (30 seconds)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

        // Size in bytes for 16 kHz mono 16-bit; the recorder gets twice this, and each read and
        // send is at most one such chunk.
        bufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            CHANNEL_IN,
            AUDIO_FORMAT
        )
    }

    fun connect(
        groupId: String,
        token: String,
        onConnected: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Cancel any pending audio reconnect
        reconnectJob?.cancel()
        // A manual connect restarts the backoff from the shortest delay.
        audioReconnectAttempts = 0

        // Save params for reconnection
        lastGroupId = groupId
        lastToken = token
        lastOnConnected = onConnected
        lastOnError = onError

        connectInternal(groupId, token, onConnected, onError)
    }

    private fun connectInternal(
        groupId: String,
        token: String,
        onConnected: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Audio WebSocket endpoint
        val wsUrl = "${ApiClient.serverUrl(context)}/audio/$groupId?token=$token"
            .replace("https://", "wss://")

        // The query string holding the token is cut off before logging.
        Logger.i(TAG, "Connecting to audio WebSocket: ${wsUrl.substringBefore("?token=")}")

        val request = Request.Builder()
            .url(wsUrl)
            .build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Logger.i(TAG, "Audio WebSocket connected")
                audioReconnectAttempts = 0
                // Resets the idle clock so the watchdog does not judge a fresh connection by the
                // timestamp of an earlier one.
                lastAudioReceivedTime = System.currentTimeMillis()

                // Start receiving audio
                setupAudioPlayback()

                // Start connection watchdog to detect dead connections
                startConnectionWatchdog()

                // Pre-initialize AudioRecord so it's ready when user presses PTT
                scope.launch { prepareTransmit() }

                onConnected()
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                lastAudioReceivedTime = System.currentTimeMillis()
                playAudio(bytes.toByteArray())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Handle control messages
                Logger.d(TAG, "Control message: $text")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Logger.i(TAG, "WebSocket closing: $code - $reason")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Logger.i(TAG, "WebSocket closed: $code - $reason")
                stopConnectionWatchdog()
                stopPlayback()
                // 1000 is the WebSocket normal-closure code, which disconnect() uses; any other
                // close code counts as abnormal and triggers a retry.
                if (code != 1000) {
                    scheduleAudioReconnect()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Logger.e(TAG, "WebSocket error: ${t.message}")
                stopConnectionWatchdog()
                onError(t.message ?: "Connection failed")
                scheduleAudioReconnect()
            }
        })
    }

    /**
     * Pre-initialize AudioRecord so it's ready for instant PTT transmit
     */
    @Synchronized // the fallback in startTransmit creates under the same lock
    fun prepareTransmit() {
        // No-op when an AudioRecord already exists, which is the case after any transmission.
        if (audioRecord != null) return
        try {
            val startTime = System.currentTimeMillis()
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_IN,
                AUDIO_FORMAT,
                bufferSize * 2
            )
            val elapsed = System.currentTimeMillis() - startTime
            if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
                Logger.i(TAG, "AudioRecord pre-initialized in ${elapsed}ms")
            } else {
                Logger.e(TAG, "Failed to pre-initialize AudioRecord (${elapsed}ms)")
                // A recorder that failed to initialize is released and nulled so startTransmit
                // tries to create a new one instead of reusing a dead one.
                audioRecord?.release()
                audioRecord = null
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to prepare transmit", e)
        }
    }

    fun startTransmit() {
        if (isTransmitting) {
            return
        }

        if (webSocket == null) {
            Logger.d(TAG, "Audio WebSocket not connected, skipping transmit")
            return
        }

        isTransmitting = true
        // Transmitting counts as activity, so the watchdog measures idle time from the start of a
        // transmission as well as from received audio.
        lastAudioReceivedTime = System.currentTimeMillis()

        val startTime = System.currentTimeMillis()
        Logger.i(TAG, "Starting audio transmission")

        // Notify server
        webSocket?.send("""{"type":"ptt_start"}""")

        // Launch audio recording coroutine - DON'T block the caller
        recordJob = scope.launch {
            try {
                val coroutineStartTime = System.currentTimeMillis()
                Logger.d(TAG, "startTransmit coroutine started in ${coroutineStartTime - startTime}ms")

                // Use pre-initialized AudioRecord (from prepareTransmit/connect)
                synchronized(this@AudioStreamManager) {
                    if (audioRecord == null) {
                        // Fallback: create if not pre-initialized
                        val createStart = System.currentTimeMillis()
                        audioRecord = AudioRecord(
                            MediaRecorder.AudioSource.MIC,
                            SAMPLE_RATE,
                            CHANNEL_IN,
                            AUDIO_FORMAT,
                            bufferSize * 2
                        )
                        Logger.i(TAG, "AudioRecord created in ${System.currentTimeMillis() - createStart}ms")
                    }
                }

                // Covers both the reused recorder and the fallback created just above.
                if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                    Logger.e(TAG, "Failed to initialize AudioRecord")
                    isTransmitting = false
                    return@launch
                }

                val recordStartTime = System.currentTimeMillis()
                audioRecord?.startRecording()
                Logger.i(TAG, "Audio transmission started (startRecording took ${System.currentTimeMillis() - recordStartTime}ms, total ${System.currentTimeMillis() - startTime}ms)")

                val buffer = ByteArray(bufferSize)

                // Job cancellation does not interrupt a blocking read(); the loop ends through
                // isTransmitting going false and audioRecord.stop() in stopTransmit.
                while (isTransmitting && isActive) {
                    val read = audioRecord?.read(buffer, 0, buffer.size) ?: -1
                    if (read > 0) {
                        webSocket?.send(buffer.toByteString(0, read))
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to start transmission", e)
                isTransmitting = false
            }
        }
    }

    /**
     * Stop transmission
     * @param skipResumePlayback If true, caller will handle playback resume (e.g., after keytone)
     */
    fun stopTransmit(skipResumePlayback: Boolean = false) {
        if (!isTransmitting) return

        isTransmitting = false
        Logger.i(TAG, "Stopping audio transmission (skipResume=$skipResumePlayback)")

        // Notify server
        webSocket?.send("""{"type":"ptt_stop"}""")

        recordJob?.cancel()
        recordJob = null

        // Stop AudioRecord only - keep AudioTrack alive for continuous playback
        try {
            // Stopped but not released, so the next startTransmit and prepareTransmit reuse the
            // same AudioRecord.
            audioRecord?.stop()
            // DON'T release audioRecord - keep it alive for next transmission (instant PTT)

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Restores speaker output for received audio after transmitting.
            audioManager.isSpeakerphoneOn = true

            // Smart pause: playback thread auto-resumes when next audio arrives
            if (!skipResumePlayback) {
                Logger.i(TAG, "Playback will auto-resume when audio arrives (smart pause)")
            } else {
                Logger.i(TAG, "Playback resume skipped (caller will resume after keytone)")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error stopping transmission", e)
        }

        Logger.i(TAG, "Audio transmission stopped")
    }

    /**
     * Pause playback (for keytone)
     */
    fun pausePlayback() {
        audioTrack?.pause()
        // The playback thread starts the track again when the next audio arrives.
        audioStarted = false
        Logger.d(TAG, "AudioTrack paused (for keytone)")
    }

    /**
     * Resume playback (after keytone)
     * The playback thread resumes the AudioTrack when the next audio arrives;
     * this method only logs a hint.
     */
    fun resumePlayback() {
        // Playback thread automatically prefills silence and plays when audio arrives.
        // No need to manually call play() here - the thread handles it.
        Logger.d(TAG, "Resume hint (playback thread will auto-resume on next audio)")
    }

    /**
     * Enable audio effects: AEC and Noise Suppressor; AGC is created but left disabled
     */
    private fun enableAudioEffects(sessionId: Int) {
        Logger.i(TAG, "Checking audio effects availability (sessionId=$sessionId)")

        try {
            // AEC - Echo Canceler
            val aecAvailable = AcousticEchoCanceler.isAvailable()
            Logger.i(TAG, "AEC available: $aecAvailable")
            if (aecAvailable) {
                echoCanceler = AcousticEchoCanceler.create(sessionId)
                echoCanceler?.enabled = true
                Logger.i(TAG, "AEC created and enabled: ${echoCanceler?.enabled}")
            } else {
                Logger.w(TAG, "AEC NOT available - using mute-during-TX instead")
            }

            // Noise Suppressor - removes background noise
            val nsAvailable = NoiseSuppressor.isAvailable()
            Logger.i(TAG, "Noise suppressor available: $nsAvailable")
            if (nsAvailable) {
                noiseSuppressor = NoiseSuppressor.create(sessionId)
                noiseSuppressor?.enabled = true
                Logger.i(TAG, "Noise suppressor created and enabled: ${noiseSuppressor?.enabled}")
            }

            // AGC - keep SW AGC disabled (causes robotic pumping on MTK 4.4)
            val agcAvailable = AutomaticGainControl.isAvailable()
            if (agcAvailable) {
                gainControl = AutomaticGainControl.create(sessionId)
                gainControl?.enabled = false
                Logger.i(TAG, "AGC available but disabled (prevents robotic pumping on MTK 4.4)")
            } else {
                Logger.w(TAG, "AGC not available on this device")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to enable audio effects", e)
        }
    }

    /**
     * Release audio effects when stopping
     */
    private fun releaseAudioEffects() {
        try {
            echoCanceler?.release()
            echoCanceler = null

            noiseSuppressor?.release()
            noiseSuppressor = null

            gainControl?.release()
            gainControl = null

            Logger.i(TAG, "Audio effects released")
        } catch (e: Exception) {
            Logger.e(TAG, "Error releasing audio effects", e)
        }
    }

    /**
     * Setup AudioTrack for continuous playback.
     * AudioTrack starts PAUSED to prevent noise from empty buffer.
     */
    private fun setupAudioPlayback() {
        // Idempotent: onOpen after a reconnect and enqueuePlayback both call this, and only the
        // first call builds the track and thread.
        if (isReceiving) {
            return
        }
        isReceiving = true
        audioQueue.clear()

        try {
            val minBufferSize = AudioTrack.getMinBufferSize(
                PLAYBACK_SAMPLE_RATE,
                CHANNEL_OUT,
                AUDIO_FORMAT
            )

            // At least 3200 bytes (200ms at 8kHz 16-bit mono)
            val targetBufferSize = 3200
            val bufferSize = maxOf(minBufferSize, targetBufferSize)
            playbackBufferSize = bufferSize
            Logger.i(TAG, "AudioTrack: ${PLAYBACK_SAMPLE_RATE}Hz mono, minBuffer=$minBufferSize, using=$bufferSize")
            val track = AudioTrack(
                AudioManager.STREAM_MUSIC,
                PLAYBACK_SAMPLE_RATE,
                CHANNEL_OUT,
                AUDIO_FORMAT,
                bufferSize,
                AudioTrack.MODE_STREAM
            )

            if (track.state != AudioTrack.STATE_INITIALIZED) {
                Logger.e(TAG, "AudioTrack init failed!")
                track.release()
                isReceiving = false
                return
            }
            audioTrack = track

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = true

            // Set max volume
            audioManager.setStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                0
            )

            // Pre-buffer silence to eliminate startup noise
            try {
                // Writes a full buffer of silence, plays it for 250 ms (longer than the 200 ms
                // minimum buffer), then pauses and flushes so the track sits paused and empty.
                // This sleeps on the thread that called setupAudioPlayback, which from onOpen is
                // the socket callback thread.
                val silence = ByteArray(bufferSize)
                track.write(silence, 0, silence.size)
                track.play()
                Thread.sleep(250)
                track.pause()
                track.flush()
                Logger.i(TAG, "AudioTrack primed with silence and paused")
            } catch (e: Exception) {
                Logger.w(TAG, "AudioTrack prime failed (non-fatal): ${e.message}")
            }

            // Start dedicated playback thread
            startPlaybackThread()

            Logger.i(TAG, "Playback setup complete")
        } catch (e: Exception) {
            Logger.e(TAG, "Setup failed", e)
            isReceiving = false
        }
    }

    /**
     * Dedicated playback thread with smart pause/resume.
     * AudioTrack starts PAUSED. On first audio packet, inject silence prefill → play.
     * When idle for 2+ seconds, pause AudioTrack to eliminate speaker noise.
     * Real audio packets resume playback.
     */
    private fun startPlaybackThread() {
        // Only one playback thread should drain the queue; the old one also exits when isReceiving
        // goes false.
        playbackThread?.interrupt()
        playbackThread = Thread(Runnable {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            Logger.i(TAG, "Playback thread started (smart pause mode)")

            var writeCount = 0
            var lastLogTime = 0L
            audioStarted = false

            // Floor of 1600 bytes (100 ms at 8 kHz 16-bit mono) for the resume prefill if setup
            // never recorded a size.
            val bufferSize = playbackBufferSize.coerceAtLeast(1600)
            val pauseThresholdMs = 2000L  // 2 seconds idle → pause for noise elimination
            // Each packet is written as a fixed 160-byte frame
            val frameSize = 160

            while (isReceiving && !Thread.currentThread().isInterrupted) {
                try {
                    // The poll timeout doubles as the idle detector: a null result means no audio
                    // for 2 s.
                    val audioData = audioQueue.poll(pauseThresholdMs, TimeUnit.MILLISECONDS)

                    if (audioData != null) {
                        // 실제 오디오 수신 → 재생 시작
                        if (!audioStarted) {
                            // AudioTrack 초기 버퍼 침묵 채우기 (깨끗한 시작)
                            audioTrack?.let { track ->
                                try {
                                    // Drops whatever was left in the track at the last idle pause
                                    // before the silence prefill.
                                    track.flush()  // 이전 데이터 제거
                                } catch (e: Exception) {
                                    // Ignore
                                }

                                try {
                                    // 침묵을 미리 버퍼에 써서 첫 패킷 버벅임 방지
                                    val silence = ByteArray(bufferSize)
                                    track.write(silence, 0, silence.size)
                                } catch (e: Exception) {
                                    // Ignore
                                }

                                track.play()
                            }
                            audioStarted = true
                            Logger.i(TAG, "AudioTrack RESUMED (prefilled ${bufferSize}B silence)")
                        }

                        // 정확한 프레임 크기로 맞추기
                        val writeData = if (audioData.size == frameSize) {
                            audioData
                        } else {
                            val adjusted = ByteArray(frameSize)
                            System.arraycopy(audioData, 0, adjusted, 0, minOf(audioData.size, frameSize))
                            adjusted
                        }

                        // Direct write
                        writeCount++
                        audioTrack?.write(writeData, 0, frameSize)

                        val now = System.currentTimeMillis()
                        if (writeCount <= 10 || now - lastLogTime > 2000) {
                            Logger.i(TAG, "Write #$writeCount: ${frameSize}B (${audioData.size}B orig), queue=${audioQueue.size}")
                            lastLogTime = now
                        }
                    } else {
                        // 타임아웃 (2000ms 동안 오디오 없음) → 일시정지
                        if (audioStarted) {
                            // 버벅거림 없이 깨끗하게 재생 중단
                            audioTrack?.pause()  // flush() 없이 pause만
                            audioStarted = false
                            Logger.i(TAG, "AudioTrack PAUSED (no audio for ${pauseThresholdMs}ms, speaker quiet)")
                        }
                    }
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    Logger.e(TAG, "Playback error", e)
                }
            }

            // 스레드 종료 시 AudioTrack 정리
            if (audioStarted) {
                audioTrack?.pause()
            }

            Logger.i(TAG, "Playback stopped: $writeCount writes")
        }, "AudioPlayback")
        playbackThread!!.start()
    }

    /**
     * Play incoming audio data - enqueue for playback thread.
     * If AudioTrack is paused (smart pause), playback thread auto-resumes.
     */
    private fun playAudio(data: ByteArray) {
        // The counter is never reset, so the session-start log appears once per instance.
        audioPacketCount++
        val now = System.currentTimeMillis()

        // 오디오 수신 세션 시작 알림
        if (audioPacketCount == 1L) {
            Logger.i(TAG, "=== AUDIO SESSION START ===")
        }

        // Log every first 20 packets, then every 50th to track audio flow
        if (audioPacketCount <= 20 || audioPacketCount % 50 == 0L) {
            Logger.i(TAG, "RX packet #$audioPacketCount (${data.size}B, queue=${audioQueue.size})")
        }

        // Drain excess if queue is too large (playback thread can't keep up)
        while (audioQueue.size > 50) {
            audioQueue.poll()
            Logger.w(TAG, "Queue overflow! Dropped oldest packet")
        }

        audioQueue.offer(data)
    }

    /**
     * Enqueue audio data for playback from external sources (e.g., FCM)
     * Dropped while transmitting (half-duplex)
     */
    fun enqueuePlayback(data: ByteArray) {
        // Lets external audio play even when no WebSocket has opened playback.
        if (!isReceiving) {
            try {
                setupAudioPlayback()
            } catch (e: Exception) {
                // Ignore setup failure
            }
        }

        // Don't queue if transmitting (enqueue-level guard)
        if (isTransmitting) {
            return
        }

        // Track audio reception time (Watchdog만, 콜백은 WebSocket에만)
        lastAudioReceivedTime = System.currentTimeMillis()

        playAudio(data)
    }

    private fun stopPlayback() {
        // Stop the playback thread
        isReceiving = false
        playbackThread?.interrupt()
        try {
            playbackThread?.join(500)
        } catch (e: Exception) { }
        playbackThread = null
        audioQueue.clear()

        try {
            // AudioTrack 명시적 정지 → 다음 재생 시작 시 클릭음 제거
            audioTrack?.stop()
            audioTrack?.release()
            audioTrack = null

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            @Suppress("DEPRECATION")
            audioManager.mode = AudioManager.MODE_NORMAL
        } catch (e: Exception) {
            Logger.e(TAG, "Error stopping playback", e)
        }
    }

    private fun scheduleAudioReconnect() {
        // disconnect() clears these, so an onClosed or onFailure that arrives after a deliberate
        // disconnect schedules nothing.
        if (lastGroupId.isEmpty() || lastToken.isEmpty()) return

        // Post-increment: the delay uses the attempt count before this call (0 on the first
        // retry), while the log below prints the new count. Delays run 1000, 1500, 2250, 3375 ms
        // and so on; 1.5^9 × 1000 is about 38 s, so from the tenth retry on every wait is the
        // 30000 ms cap. The exponent cap of 10 keeps the power bounded however many retries pile
        // up.
        val attempt = audioReconnectAttempts++
        val delay = (1000L * 1.5.pow(attempt.coerceAtMost(10))).toLong()
            .coerceAtMost(30000L)

        Logger.w(TAG, "Audio WebSocket reconnect attempt #$audioReconnectAttempts in ${delay}ms")

        // Keeps at most one pending reconnect; a newer schedule replaces the older one instead of
        // opening two sockets.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delay)
            // Reuses the callbacks saved by connect(); empty lambdas stand in if disconnect()
            // cleared them.
            connectInternal(lastGroupId, lastToken, lastOnConnected ?: {}, lastOnError ?: {})
        }
    }

    /**
     * Start connection watchdog to detect dead connections
     * Sends periodic checks - if no audio is received for too long, force reconnect
     */
    private fun startConnectionWatchdog() {
        connectionWatchdogJob?.cancel()
        connectionWatchdogJob = scope.launch {
            while (isActive) {
                // The check runs every 60 s against a 120 s limit, so a silent link is dropped
                // between 120 and 180 s after its last data.
                delay(CONNECTION_WATCHDOG_INTERVAL_MS)

                val idleTime = System.currentTimeMillis() - lastAudioReceivedTime
                if (idleTime > MAX_IDLE_TIME_MS) {
                    Logger.w(TAG, "Audio WebSocket appears stale (no data for ${idleTime}ms), forcing reconnect")
                    webSocket?.close(1001, "Watchdog: Connection stale")
                    scheduleAudioReconnect()
                    // This watchdog ends here; the next onOpen starts a new one.
                    break
                }

                Logger.d(TAG, "Audio watchdog: connection healthy (last data ${idleTime}ms ago)")
            }
        }
    }

    /**
     * Stop connection watchdog
     */
    private fun stopConnectionWatchdog() {
        connectionWatchdogJob?.cancel()
        connectionWatchdogJob = null
    }

    /**
     * Mute/unmute audio playback for half-duplex
     * When muted: pause AudioTrack
     * When unmuted: plays again if audio was flowing, else the playback thread resumes on next audio
     */
    fun setSpeakerMuted(muted: Boolean) {
        Logger.i(TAG, "Speaker ${if (muted) "MUTED" else "UNMUTED"} for half-duplex")
        try {
            if (muted) {
                audioTrack?.pause()
            } else {
                // Audio still flowing plays at once; after an idle pause the playback thread
                // resumes when the next audio arrives.
                if (audioStarted) audioTrack?.play()
                Logger.d(TAG, "Unmute: playback thread will auto-resume on audio")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error setting speaker mute state", e)
        }
    }

    fun disconnect() {
        // Cancel any pending reconnection
        reconnectJob?.cancel()
        reconnectJob = null

        // Stop connection watchdog
        connectionWatchdogJob?.cancel()
        connectionWatchdogJob = null

        audioReconnectAttempts = 0
        // Cleared before the socket is closed so any close or failure callback that follows finds
        // no saved params and does not reconnect.
        lastGroupId = ""
        lastToken = ""
        lastOnConnected = null
        lastOnError = null

        // Runs before the socket is closed so ptt_stop can still reach the server.
        stopTransmit()
        // The microphone is let go here; the next connection's onOpen prepares a new recorder.
        audioRecord?.release()
        audioRecord = null
        stopPlayback()
        webSocket?.close(1000, "Disconnecting")
        webSocket = null
        Logger.i(TAG, "Audio stream manager disconnected")
    }
}
