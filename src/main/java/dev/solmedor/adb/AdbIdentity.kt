package dev.solmedor.adb

import com.flyfishxu.kadb.cert.KadbCert
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64

/**
 * The phone's ADB identity. A TV that once allowed it keeps trusting it, so it is kept on disk and
 * never replaced.
 */
object AdbIdentity {
    /**
     * Loads the RSA key from [keyFile] (PKCS#8 PEM), or makes a 2048-bit one and keeps it there, then
     * makes it the identity every Kadb connection uses.
     */
    fun use(keyFile: File) {
        val pem = if (keyFile.exists()) keyFile.readText() else newKeyPem().also {
            keyFile.parentFile?.mkdirs()
            keyFile.writeText(it)
        }
        KadbCert.importPrivateKey(pem)
    }

    private fun newKeyPem(): String {
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(key.encoded)
        return "-----BEGIN PRIVATE KEY-----\n$body\n-----END PRIVATE KEY-----\n"
    }
}
