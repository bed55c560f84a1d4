/*
 * Speaks text through Android TextToSpeech and plays push-to-talk cue sounds. Construction picks
 * an engine from a fixed preference list, builds a ToneGenerator, synthesizes two PCM beep buffers
 * and prepares a busy-sound MediaPlayer. The engine later calls onInit, which sets Thai (or US
 * English), picks a voice and marks the manager ready. Text spoken before that waits in
 * pendingQueue, and onInit plus each finished or failed utterance drain it one item at a time.
 * playTone routes by type string to AudioTrack beeps, MediaPlayer or ToneGenerator, and shutdown
 * releases the engine and players.
 */
package com.cyrira.poc_aocptt.audio

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import com.cyrira.poc_aocptt.R
import com.cyrira.poc_aocptt.util.Logger
import java.util.Locale
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.PI
import kotlin.math.sin

/**
 * TTS Manager with Microsoft Neural TTS support.
 *
 * Engine priority:
 * 1. Microsoft Speech Services (if installed)
 * 2. Google TTS
 * 3. Samsung TTS
 * Falls back to the system default engine when none of these is installed.
 *
 * PTT beep tones are generated as PCM and played through AudioTrack on STREAM_MUSIC.
 */
class TtsManager(private val context: Context) : TextToSpeech.OnInitListener {

    companion object {
        private const val TAG = "TtsManager"

        /**
         * Used both to synthesize the beep samples and to configure the AudioTrack; the two must
         * match or pitch and length shift. At 16000 Hz a 250 ms beep is 4000 samples.
         */
        private const val TONE_SAMPLE_RATE = 16000

        private val MS_ENGINE_IDS = listOf(
            "com.microsoft.speech",
            "com.microsoft.speech.tts"
        )

        /**
         * Order is priority: selectBestEngine takes the first entry that is installed, so with
         * Google and Samsung both present Google wins.
         */
        private val PREFERRED_ENGINES = listOf(
            "com.microsoft.speech",
            "com.microsoft.speech.tts",
            "com.google.android.tts",
            "com.samsung.SMT"
        )
    }

    /**
     * Null until selectBestEngine runs and again after shutdown; every use goes through ?. for
     * that reason.
     */
    private var tts: TextToSpeech? = null

    /**
     * Set true only by a successful onInit and reset by shutdown; while false, speak queues text
     * instead of calling the engine.
     */
    private var isInitialized = false

    /**
     * Thread-safe queue filled by speak before readiness and drained one entry per processQueue
     * call, which also runs from the utterance progress listener.
     */
    private val pendingQueue = LinkedBlockingQueue<String>()

    private var toneGenerator: ToneGenerator? = null
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Built once in init so each beep only copies an existing buffer into a new AudioTrack.
     */
    private var beepStartBuffer: ShortArray? = null
    private var beepStopBuffer: ShortArray? = null

    /**
     * Holds the chosen package name, the marker "system_default", or null before selection;
     * isMicrosoftEngine and getEngineDisplayName read it.
     */
    private var activeEngine: String? = null

    private var mpPttBusy: MediaPlayer? = null

    /**
     * Installed engines are found as activities answering ACTION_CHECK_TTS_DATA. Passing this as
     * the listener makes onInit the completion callback for whichever constructor runs.
     */
    private fun selectBestEngine() {
        try {
            val intent = Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)
            val engines = context.packageManager.queryIntentActivities(intent, 0)
                .mapNotNull { it.activityInfo?.packageName }

            Logger.i(TAG, "Available TTS engines: $engines")

            val selectedEngine = PREFERRED_ENGINES.firstOrNull { it in engines }

            if (selectedEngine != null) {
                tts = TextToSpeech(context, this, selectedEngine)
                activeEngine = selectedEngine
                val isMicrosoft = selectedEngine in MS_ENGINE_IDS
                Logger.i(TAG, "Selected TTS engine: $selectedEngine (${if (isMicrosoft) "Microsoft Neural" else "standard"})")
            } else {
                tts = TextToSpeech(context, this)
                activeEngine = "system_default"
                Logger.i(TAG, "Using system default TTS engine")
            }

        } catch (e: Exception) {
            // Any failure while querying falls back to the default-engine constructor so tts is
            // still created.
            Logger.e(TAG, "Error selecting TTS engine, using default", e)
            tts = TextToSpeech(context, this)
            activeEngine = "system_default"
        }
    }

    fun isMicrosoftEngine(): Boolean = activeEngine in MS_ENGINE_IDS

    /**
     * Checks run in order; for example "com.samsung.SMT" fails the Microsoft and "google" tests,
     * matches "samsung" and returns "Samsung TTS", while a null engine yields "Unknown".
     */
    fun getEngineDisplayName(): String {
        return when {
            activeEngine in MS_ENGINE_IDS -> "Microsoft Neural TTS"
            activeEngine?.contains("google") == true -> "Google TTS"
            activeEngine?.contains("samsung") == true -> "Samsung TTS"
            activeEngine == "system_default" -> "System Default"
            else -> activeEngine ?: "Unknown"
        }
    }

    /**
     * Engine selection starts first; onInit may arrive after init returns, so the rest of setup
     * does not depend on it.
     */
    init {
        selectBestEngine()
        try {
            // Plays on the alarm stream for busy/error tones and the emergency fallback; stays
            // null if construction throws.
            toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to create ToneGenerator", e)
        }

        // Start beep is 1200 Hz and stop beep 800 Hz, each 250 ms at 0.9 amplitude, giving 4000
        // samples apiece.
        beepStartBuffer = generateBeep(1200.0, 250, 0.9)
        beepStopBuffer = generateBeep(800.0, 250, 0.9)
        Logger.i(TAG, "PCM beep buffers generated: start=${beepStartBuffer?.size} stop=${beepStopBuffer?.size}")

        initPttSounds()
    }

    // ============ Beep PCM Generation (ptt_start/ptt_stop) ============

    private fun generateBeep(freqHz: Double, durationMs: Int, amplitude: Double): ShortArray {
        // Integer arithmetic: 16000 * 250 / 1000 = 4000.
        val numSamples = TONE_SAMPLE_RATE * durationMs / 1000
        val buffer = ShortArray(numSamples)
        for (i in 0 until numSamples) {
            val time = i.toDouble() / TONE_SAMPLE_RATE
            // 160-sample linear fade in/out to avoid clicks
            val envelope = when {
                i < 160 -> i.toDouble() / 160
                // The ramp mirrors the fade-in; at i = 3900 of 4000 the gain is (4000 - 3900) /
                // 160 = 0.625. With fewer than 320 samples the first branch wins where ramps
                // overlap.
                i > numSamples - 160 -> (numSamples - i).toDouble() / 160
                else -> 1.0
            }
            // Peak value is about 0.9 * 32767 ≈ 29490, so the sine stays below full scale.
            val sample = amplitude * envelope * Short.MAX_VALUE * sin(2.0 * PI * freqHz * time)
            buffer[i] = sample.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return buffer
    }

    private fun playBeep(buffer: ShortArray?, onComplete: (() -> Unit)? = null) {
        // onComplete still runs on a null buffer so a caller waiting on it is not left hanging.
        if (buffer == null) {
            Logger.e(TAG, "Beep buffer is null")
            onComplete?.invoke()
            return
        }

        // A new thread per beep keeps the sleep below off the caller's thread.
        Thread {
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.mode = AudioManager.MODE_NORMAL
                am.isSpeakerphoneOn = true

                // Two bytes per 16-bit sample, so 4000 samples need 8000 bytes; the track gets the
                // larger of this and the platform minimum.
                val bufferSizeBytes = buffer.size * 2
                val minBufSizeBytes = AudioTrack.getMinBufferSize(TONE_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)

                // MODE_STATIC needs the whole clip written before play, which the write below
                // does.
                val audioTrack = AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    TONE_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(bufferSizeBytes, minBufSizeBytes),
                    AudioTrack.MODE_STATIC
                )

                val written = audioTrack.write(buffer, 0, buffer.size)
                audioTrack.play()
                Logger.d(TAG, "AudioTrack beep: stream=MUSIC written=$written samples=${buffer.size} state=${audioTrack.playState}")

                // Waits for the clip length plus margin: 4000 * 1000 / 16000 = 250 ms, plus 50
                // gives 300 ms, before stopping and releasing.
                Thread.sleep((buffer.size * 1000L / TONE_SAMPLE_RATE) + 50)
                audioTrack.stop()
                audioTrack.release()
                Logger.d(TAG, "AudioTrack beep done")
                // onComplete runs on this background thread, not the caller's.
                onComplete?.invoke()
            } catch (e: Exception) {
                Logger.e(TAG, "AudioTrack beep failed", e)
                onComplete?.invoke()
            }
        }.start()
    }

    // ============ PTT Sound Playback ============

    private fun createPttPlayer(resId: Int): MediaPlayer? {
        // Prepares synchronously and closes the descriptor once the data source is set; returns
        // null on any failure.
        return try {
            val mp = MediaPlayer()
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            val afd = context.resources.openRawResourceFd(resId)
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mp.setVolume(1.0f, 1.0f)
            mp.prepare()
            mp
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to create PTT player for $resId", e)
            null
        }
    }

    private fun initPttSounds() {
        try {
            mpPttBusy = createPttPlayer(R.raw.ptt_busy)
            Logger.i(TAG, "PTT sounds ready: busy=${mpPttBusy != null}")
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to initialize PTT sounds", e)
        }
    }

    /**
     * Creates a fresh player per call that releases itself on completion. On failure onComplete
     * still runs and false is returned.
     */
    private fun playPttTone(resId: Int, onComplete: (() -> Unit)? = null, useAlarmStream: Boolean = false): Boolean {
        val streamType = if (useAlarmStream) AudioManager.STREAM_ALARM else AudioManager.STREAM_MUSIC
        return try {
            val mp = MediaPlayer()
            mp.setAudioStreamType(streamType)
            val afd = context.resources.openRawResourceFd(resId)
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mp.setVolume(1.0f, 1.0f)
            mp.setOnCompletionListener {
                Logger.d(TAG, "MediaPlayer tone completed")
                it.release()
                onComplete?.invoke()
            }
            mp.prepare()
            mp.start()
            Logger.d(TAG, "MediaPlayer start: isPlaying=${mp.isPlaying} stream=${if (useAlarmStream) "ALARM" else "MUSIC"}")
            true
        } catch (e: Exception) {
            Logger.e(TAG, "Error playing PTT tone", e)
            onComplete?.invoke()
            false
        }
    }

    /**
     * Reuses a prepared player: seekTo(0) restarts it from the beginning.
     */
    private fun playPttMediaPlayer(mp: MediaPlayer?, onComplete: (() -> Unit)? = null): Boolean {
        if (mp == null) return false
        return try {
            onComplete?.let { cb ->
                mp.setOnCompletionListener {
                    Logger.d(TAG, "MediaPlayer tone completed")
                    // Clearing the listener after it fires keeps a later call without onComplete
                    // from repeating this callback. On exception this method returns false without
                    // invoking onComplete.
                    mp.setOnCompletionListener(null)
                    cb()
                }
            }
            mp.seekTo(0)
            mp.start()
            Logger.d(TAG, "MediaPlayer start: isPlaying=${mp.isPlaying}")
            true
        } catch (e: Exception) {
            Logger.e(TAG, "Error playing PTT sound via MediaPlayer", e)
            false
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // LANG_MISSING_DATA or LANG_NOT_SUPPORTED switches to US English; any other result
            // keeps Thai.
            val result = tts?.setLanguage(Locale("th", "TH"))

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Logger.w(TAG, "Thai not available (result=$result), using English")
                tts?.setLanguage(Locale.US)
            } else {
                Logger.i(TAG, "Thai TTS language set (result=$result)")
            }

            tts?.setPitch(1.0f)
            tts?.setSpeechRate(1.0f)
            selectBestVoice()

            // Both onDone and onError advance the queue, so one failed utterance does not stall
            // later queued text.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    Logger.d(TAG, "TTS utterance started: $utteranceId")
                }

                override fun onDone(utteranceId: String?) {
                    Logger.d(TAG, "TTS utterance done: $utteranceId")
                    processQueue()
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    Logger.e(TAG, "TTS utterance error: $utteranceId")
                    processQueue()
                }
            })

            ensureSpeakerOutput()
            // Set before processQueue so the speak it triggers reaches the engine instead of being
            // queued again. On a failed init the flag stays false and text keeps queuing.
            isInitialized = true
            Logger.i(TAG, "TTS initialized: engine=${getEngineDisplayName()} isMicrosoft=${isMicrosoftEngine()}")
            processQueue()
        } else {
            Logger.e(TAG, "TTS initialization failed: $status")
        }
    }

    private fun selectBestVoice() {
        try {
            val voices = tts?.voices ?: return
            // Only offline Thai voices are candidates.
            val thaiVoices = voices.filter { it.locale.language == "th" && !it.isNetworkConnectionRequired }

            if (thaiVoices.isEmpty()) {
                Logger.w(TAG, "No Thai voices found")
                return
            }

            Logger.i(TAG, "Found ${thaiVoices.size} Thai voices")

            // Example: "th-th-x-neural-local" scores 100 + 10, plus 20 for being offline, = 130.
            // Every candidate gets the offline 20 because of the filter above.
            fun scoreVoice(voice: Voice): Int {
                var score = 0
                val name = voice.name.lowercase()
                if (name.contains("neural")) score += 100
                if (name.contains("microsoft")) score += 50
                if (name.contains("edge")) score += 50
                if (name.contains("enhanced")) score += 40
                if (name.contains("premium")) score += 40
                if (name.contains("local")) score += 10
                if (name.contains("female") || name.contains("woman")) score += 5
                if (!voice.isNetworkConnectionRequired) score += 20
                return score
            }

            // maxByOrNull keeps the first voice among equal top scores.
            val bestVoice = thaiVoices.maxByOrNull { voice -> scoreVoice(voice) }

            if (bestVoice != null) {
                tts?.setVoice(bestVoice)
                Logger.i(TAG, "Selected voice: ${bestVoice.name} (score=${scoreVoice(bestVoice)})")
            } else {
                thaiVoices.firstOrNull()?.let { voice ->
                    tts?.setVoice(voice)
                    Logger.i(TAG, "Using first available voice: ${voice.name}")
                }
            }

        } catch (e: Exception) {
            Logger.e(TAG, "Error selecting voice", e)
        }
    }

    /**
     * Runs before every speak and tone and on each call forces normal mode with the speakerphone
     * on.
     */
    private fun ensureSpeakerOutput() {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = true
            Logger.i(TAG, "Speaker output enabled (using system volume)")
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to set speaker output", e)
        }
    }

    /**
     * QUEUE_ADD appends to the engine's queue, so calls never cut off speech already playing.
     */
    fun speak(text: String) {
        if (!isInitialized) {
            Logger.d(TAG, "TTS not ready, queuing: $text")
            pendingQueue.offer(text)
            return
        }

        Logger.d(TAG, "Speaking: $text")
        ensureSpeakerOutput()

        val params = HashMap<String, String>().apply {
            // A unique utterance id per call gives the progress listener an id for its onStart,
            // onDone and onError logs.
            put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UUID.randomUUID().toString())
            put(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC.toString())
        }

        // Result is 0 for success, -1 for error, or null when tts is null.
        val result = tts?.speak(text, TextToSpeech.QUEUE_ADD, params)
        Logger.d(TAG, "TTS speak result: $result (0=SUCCESS, -1=ERROR)")
    }

    /**
     * Removes at most one item; the next comes when that utterance's onDone or onError fires.
     */
    private fun processQueue() {
        pendingQueue.poll()?.let { text ->
            speak(text)
        }
    }

    /**
     * Play PTT sound tones.
     *
     * ptt_start / ptt_stop: Programmatic PCM beeps via AudioTrack(STREAM_MUSIC).
     *
     * emergency: emergency_tone raw resource via MediaPlayer, ToneGenerator on failure.
     *
     * busy / error: Short ToneGenerator tone.
     */
    fun playTone(type: String, onComplete: (() -> Unit)? = null) {
        // Every branch, including an unknown type or an exception, reaches onComplete exactly
        // once.
        try {
            Logger.d(TAG, "playTone: $type (AudioTrack PCM)")
            ensureSpeakerOutput()

            when (type) {
                "ptt_start" -> playBeep(beepStartBuffer, onComplete = onComplete)
                "ptt_stop" -> playBeep(beepStopBuffer, onComplete = onComplete)
                "emergency" -> {
                    playEmergencyTone()
                    // Called right after the emergency sound starts, not when it ends.
                    onComplete?.invoke()
                }
                "busy", "error" -> {
                    // 200 ms negative-acknowledge tone; onComplete follows immediately.
                    toneGenerator?.startTone(ToneGenerator.TONE_PROP_NACK, 200)
                    onComplete?.invoke()
                }
                else -> onComplete?.invoke()
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to play tone: $type", e)
            onComplete?.invoke()
        }
    }

    private fun playEmergencyTone() {
        try {
            // Releasing the previous player first stops repeated emergencies from piling up
            // players.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(context, R.raw.emergency_tone)
            mediaPlayer?.start()
        } catch (e: Exception) {
            // 500 ms fallback tone, used only when creating or starting the player throws.
            toneGenerator?.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 500)
        }
    }

    fun setVolume(volume: Float) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // volume is a fraction of the music-stream maximum; with max 15 and 0.5 the target
        // truncates to 7. Flag 0 shows no volume UI.
        val targetVolume = (maxVolume * volume).toInt()
        am.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0)
    }

    fun stop() {
        tts?.stop()
        // Dropping queued text means anything waiting for readiness is not spoken later;
        // isInitialized is untouched.
        pendingQueue.clear()
    }

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        tts = null

        toneGenerator?.release()
        toneGenerator = null

        mediaPlayer?.release()
        mediaPlayer = null

        mpPttBusy?.release(); mpPttBusy = null

        // After this, speak queues text again; the beep buffers are kept.
        isInitialized = false
    }
}
