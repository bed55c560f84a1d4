/*
 * Wraps a socket.io client for a token-authenticated session. connect builds options, creates a
 * new socket, registers listeners and only then connects. Each listener passes an event name and
 * its first argument, cast to JSONObject, to the one handler given to connect. Lifecycle events
 * are mapped to "connected", "disconnected" and "error". The socket, handler and attempt counter
 * are shared by all methods, and emit and isConnected act on whatever socket is current. After
 * disconnect, emit does nothing and isConnected returns false until connect runs again.
 */
package com.cyrira.poc_aocptt.network

import android.content.Context
import android.os.Build
import com.cyrira.poc_aocptt.util.Logger
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import org.json.JSONObject

class SocketManager(private val context: Context) {

    companion object {
        private const val TAG = "SocketManager"
    }

    private var socket: Socket? = null
    private var eventHandler: ((String, JSONObject?) -> Unit)? = null
    /**
     * Counts connect errors since the last successful connect or call to connect, since both reset
     * it to 0. Its value is sent with each connect-error event.
     */
    private var reconnectAttempts = 0

    /**
     * These are static defaults on IO, so they apply to every socket created afterwards in the
     * process, including ones made by other SocketManager instances.
     */
    init {
        // API 21 이하: TLS 1.2 설정된 OkHttpClient 를 socket.io 기본값으로 사용
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            val client = Tls12SocketFactory.getConfiguredOkHttpClient(context)
            IO.setDefaultOkHttpCallFactory(client)
            IO.setDefaultOkHttpWebSocketFactory(client)
            Logger.i(TAG, "Custom OkHttpClient set for socket.io")
        }
    }

    /**
     * The handler is stored before the try block, so a failure while building options or creating
     * the URI still reaches it as an "error" event carrying only the exception message.
     */
    fun connect(token: String, handler: (String, JSONObject?) -> Unit) {
        eventHandler = handler

        try {
            reconnectAttempts = 0

            val opts = IO.Options().apply {
                // Gives each connect call its own Manager rather than sharing a cached connection
                // to the same URL.
                forceNew = true
                reconnection = true
                // Retries have no practical limit: the delay starts at 1 s and is capped at 30 s.
                reconnectionAttempts = Int.MAX_VALUE
                reconnectionDelay = 1000
                reconnectionDelayMax = 30000
                timeout = 30000
                // websocket만 사용
                transports = arrayOf("websocket")
                // The token travels as the token query parameter of the handshake request.
                query = "token=$token"
            }

            socket = IO.socket(URI.create(ApiClient.socketUrl(context)), opts)

            // Listeners are attached before connect() so the connect event cannot fire unobserved.
            setupEventListeners()
            socket?.connect()

            Logger.i(TAG, "Connecting to ${ApiClient.socketUrl(context)}")

        } catch (e: Exception) {
            Logger.e(TAG, "Socket connection failed", e)
            eventHandler?.invoke("error", JSONObject().put("message", e.message))
        }
    }

    /**
     * For server events, a first argument that is missing or not a JSONObject is passed to the
     * handler as null.
     */
    private fun setupEventListeners() {
        socket?.apply {
            // ── 연결 이벤트 ──
            on(Socket.EVENT_CONNECT) {
                reconnectAttempts = 0
                Logger.i(TAG, "Socket connected")
                eventHandler?.invoke("connected", null)
            }

            on(Socket.EVENT_DISCONNECT) { args ->
                val reason = args.firstOrNull()?.toString() ?: "unknown"
                Logger.w(TAG, "Socket disconnected: $reason")
                eventHandler?.invoke("disconnected", JSONObject().put("reason", reason))
            }

            on(Socket.EVENT_CONNECT_ERROR) { args ->
                reconnectAttempts++
                val message = args.firstOrNull()?.toString() ?: "unknown"
                Logger.e(TAG, "Socket connect error (attempt #$reconnectAttempts): $message")
                // Unlike an error from connect(), this payload includes the attempt number, e.g.
                // attempt 3 after three failures without a successful connect in between.
                eventHandler?.invoke("error", JSONObject().put("message", message).put("attempt", reconnectAttempts))
            }

            // ── 인증 ──
            on("authenticated") { args ->
                eventHandler?.invoke("authenticated", args.firstOrNull() as? JSONObject)
            }

            // ── 서버 이벤트 수신 ──

            // 음성 모드 정보
            on("voice:mode_info") { args ->
                eventHandler?.invoke("voice:mode_info", args.firstOrNull() as? JSONObject)
            }

            // PTT 플로어 상태
            on("ptt:floor_state") { args ->
                eventHandler?.invoke("ptt:floor_state", args.firstOrNull() as? JSONObject)
            }

            // PTT 발화권 부여
            on("ptt:granted") { args ->
                eventHandler?.invoke("ptt:granted", args.firstOrNull() as? JSONObject)
            }

            // PTT 발화권 거부
            on("ptt:denied") { args ->
                eventHandler?.invoke("ptt:denied", args.firstOrNull() as? JSONObject)
            }

            // PTT 타임아웃
            on("ptt:timeout") { args ->
                eventHandler?.invoke("ptt:timeout", args.firstOrNull() as? JSONObject)
            }

            // 온라인 사용자 목록
            on("voice:online_users") { args ->
                eventHandler?.invoke("voice:online_users", args.firstOrNull() as? JSONObject)
            }

            // 그룹 메시지
            on("group:message") { args ->
                eventHandler?.invoke("group:message", args.firstOrNull() as? JSONObject)
            }

            // ── 명령 수신 ──
            on("admin:command") { args ->
                eventHandler?.invoke("admin:command", args.firstOrNull() as? JSONObject)
            }

            // ── LiveKit 토큰 (핸들러에는 "livekit:token" 으로 전달) ──
            on("poc:livekit-token") { args ->
                eventHandler?.invoke("livekit:token", args.firstOrNull() as? JSONObject)
            }

            // ── 그룹 정보 변경 알림 ──
            on("poc:home_group_changed") { args ->
                eventHandler?.invoke("poc:home_group_changed", args.firstOrNull() as? JSONObject)
            }
            on("poc:monitor_groups_changed") { args ->
                eventHandler?.invoke("poc:monitor_groups_changed", args.firstOrNull() as? JSONObject)
            }
            on("poc:group_updated") { args ->
                eventHandler?.invoke("poc:group_updated", args.firstOrNull() as? JSONObject)
            }
            on("poc:settings_changed") { args ->
                eventHandler?.invoke("poc:settings_changed", args.firstOrNull() as? JSONObject)
            }
        }
    }

    /**
     * Does nothing while no socket exists. Exceptions are logged and not rethrown, so the caller
     * gets no sign of failure.
     */
    fun emit(event: String, data: JSONObject) {
        try {
            socket?.emit(event, data)
            Logger.d(TAG, "Emitted: $event")
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to emit $event", e)
        }
    }

    fun disconnect() {
        // Removes every listener first, so this socket can no longer call the handler: its own
        // disconnect event would otherwise arrive on the event thread after shutdown.
        socket?.off()
        socket?.disconnect()
        // Dropping the reference is what makes emit a no-op and isConnected false afterwards.
        socket = null
        Logger.i(TAG, "Socket disconnected")
    }

    /**
     * Returns false when no socket exists, and otherwise reports the client's current state.
     */
    fun isConnected(): Boolean = socket?.connected() == true
}
