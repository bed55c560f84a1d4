/*
 * Produces TLS 1.2-only sockets and OkHttp clients for devices at or below Android API level 21
 * (LOLLIPOP). The factory wraps a platform SSLSocketFactory, hands every socket creation to it and
 * then narrows the protocols and cipher suites on the result. The companion helpers build an
 * SSLContext around a trust manager from createTrustManager, wrap that context's factory, and
 * either install it on an OkHttpClient.Builder or return it paired with the trust manager. Above
 * API level 21 the helpers change nothing: the builder comes back untouched and
 * getHttpsSocketFactory returns null.
 */
package com.cyrira.poc_aocptt.network

import android.content.Context
import android.os.Build
import com.cyrira.poc_aocptt.util.Logger
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * TLS 1.2 Socket Factory + Custom TrustManager
 */
class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * This overload layers TLS over an already connected socket, as a proxy tunnel does, and
     * autoClose decides whether closing the TLS socket also closes s.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTls(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket =
        enableTls(delegate.createSocket(host, port))

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int,
    ): Socket = enableTls(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        enableTls(delegate.createSocket(host, port))

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int,
    ): Socket = enableTls(delegate.createSocket(address, port, localAddress, localPort))

    // Restricts the socket to TLS 1.2 and drops signalling (SCSV) cipher suites
    private fun enableTls(socket: Socket): Socket {
        // A non-SSL socket from the delegate is returned unchanged.
        if (socket is SSLSocket) {
            socket.enabledProtocols = TLS_PROTOCOLS
            // The filter starts from the supported list, not the enabled one, so suites the
            // platform supports but leaves off by default also become enabled.
            val supportedCiphers = socket.supportedCipherSuites
            // The match ignores case, so a suite name containing "scsv" or "SCSV" is dropped.
            val ciphers = supportedCiphers.filter { !it.contains("SCSV", true) }
            socket.enabledCipherSuites = ciphers.toTypedArray()
        }
        return socket
    }

    companion object {
        private const val TAG = "Tls12SocketFactory"
        private val TLS_PROTOCOLS = arrayOf("TLSv1.2")

        /**
         * On devices above API level 21 this is a plain default client, because enableTls12
         * returns the builder unchanged.
         */
        fun getConfiguredOkHttpClient(context: Context): OkHttpClient =
            OkHttpClient.Builder().apply {
                enableTls12(this, context)
            }.build()

        /**
         * Null here has two causes: the device is above API level 21, or the context or factory
         * could not be built. The exception message is logged only in the second case.
         */
        fun getHttpsSocketFactory(context: Context): Pair<SSLSocketFactory, X509TrustManager>? {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return null
            }

            return try {
                val trustManager = createTrustManager(context)
                val sslContext = SSLContext.getInstance("TLSv1.2")
                sslContext.init(null, arrayOf(trustManager), null)
                // The trust manager goes back alongside the factory because OkHttp's
                // sslSocketFactory call takes both together.
                val factory = Tls12SocketFactory(sslContext.socketFactory)
                Pair(factory, trustManager)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to create HTTPS socket factory: ${e.message}")
                null
            }
        }

        fun enableTls12(
            builder: OkHttpClient.Builder,
            context: Context? = null,
        ): OkHttpClient.Builder {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                return builder
            }

            // The list holds a single TLS spec and no cleartext spec, so OkHttp refuses plain http
            // URLs on these devices. The spec is set even if installing the factory below fails.
            builder.connectionSpecs(
                listOf(
                    ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .allEnabledCipherSuites()
                        .build()
                )
            )

            // If this block fails, the builder keeps the TLS 1.2 spec but uses OkHttp's default
            // socket factory and trust manager.
            try {
                val trustManager = createTrustManager(context)
                val sslContext = SSLContext.getInstance("TLSv1.2")
                sslContext.init(null, arrayOf(trustManager), null)
                builder.sslSocketFactory(Tls12SocketFactory(sslContext.socketFactory), trustManager)
                Logger.i(TAG, "TLS 1.2 socket factory installed")
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to install TLS 1.2 factory: ${e.message}")
            }

            return builder
        }

        // Builds a trust manager from the bundled Let's Encrypt certificates plus the system CAs
        private fun createTrustManager(context: Context?): X509TrustManager {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            // Loading with nulls creates an empty in-memory key store, so it holds only the
            // entries added below.
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }

            if (context != null) {
                // getIdentifier returns 0 when no raw resource has this name, so a missing file is
                // logged rather than thrown.
                val certResId = context.resources.getIdentifier(
                    "isrg_root_x1",
                    "raw",
                    context.packageName,
                )
                if (certResId != 0) {
                    try {
                        context.resources.openRawResource(certResId).use {
                            val certificate = certificateFactory.generateCertificate(it)
                            keyStore.setCertificateEntry("isrg_root_x1", certificate)
                            Logger.i(TAG, "ISRG Root X1 loaded successfully")
                        }
                    } catch (e: Exception) {
                        Logger.e(TAG, "Failed to load ISRG Root X1: ${e.message}")
                    }
                } else {
                    Logger.e(TAG, "isrg_root_x1 raw resource not found!")
                }

                val e7ResId = context.resources.getIdentifier(
                    "lets_encrypt_e7",
                    "raw",
                    context.packageName,
                )
                if (e7ResId != 0) {
                    try {
                        context.resources.openRawResource(e7ResId).use {
                            val cert = certificateFactory.generateCertificate(it)
                            keyStore.setCertificateEntry("lets_encrypt_e7", cert)
                            Logger.i(TAG, "Let's Encrypt E7 intermediate loaded successfully")
                        }
                    } catch (e: Exception) {
                        Logger.e(TAG, "Failed to load E7 intermediate: ${e.message}")
                    }
                } else {
                    Logger.e(TAG, "lets_encrypt_e7 raw resource not found!")
                }
            }

            // If this block fails, the key store holds only the bundled certificates, or nothing
            // at all when context was null.
            try {
                val defaultFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                defaultFactory.init(null as KeyStore?)
                val systemTm = defaultFactory.trustManagers[0] as X509TrustManager
                // The aliases run "system_0", "system_1" and so on, so they cannot collide with
                // the two named bundled entries.
                systemTm.acceptedIssuers.forEachIndexed { index, cert ->
                    keyStore.setCertificateEntry("system_$index", cert)
                }
            } catch (e: Exception) {
                // Ignore
            }

            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // The second factory trusts exactly the merged key store, and element 0 is cast to
            // X509TrustManager just as for the system factory above.
            tmf.init(keyStore)
            return tmf.trustManagers[0] as X509TrustManager
        }
    }
}
