// Stand-in for the Kadb library's com.flyfishxu.kadb.cert.KadbCert (see ../Kadb.kt): the one RSA identity
// every connection uses, handed to dadb as its AdbKeyPair.
package com.flyfishxu.kadb.cert

import dadb.AdbKeyPair
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

object KadbCert {
    class Identity(val keyPair: AdbKeyPair, /** Base64 of the key in ADB's public key format. */ val publicKey: String)

    @Volatile private var identity: Identity? = null

    /** [privateKeyPem]: an RSA 2048 key, PKCS#8 PEM. */
    fun importPrivateKey(privateKeyPem: String) {
        val der = Base64.getMimeDecoder().decode(privateKeyPem.lines().filterNot { it.startsWith("-----") }.joinToString(""))
        identity = identityOf(KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der)) as RSAPrivateCrtKey)
    }

    /** With nothing imported, every call makes a fresh key, which a device has never seen. */
    fun current(): Identity = identity ?: identityOf(
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private as RSAPrivateCrtKey
    )

    private fun identityOf(key: RSAPrivateCrtKey): Identity {
        val public = adbPublicKey(key.modulus, key.publicExponent)
        return Identity(AdbKeyPair(key, "$public solmedor@phone\u0000".toByteArray()), public)
    }

    /** ADB's format: word count, -1/n mod 2^32, n and R^2 mod n little-endian, then the exponent. */
    private fun adbPublicKey(n: BigInteger, e: BigInteger): String {
        val r32 = BigInteger.ONE.shiftLeft(32)
        val le = { v: BigInteger -> ByteArray(256) { v.shiftRight(8 * it).toByte() } }
        val buf = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(64).putInt(n.mod(r32).modInverse(r32).negate().toInt())
            .put(le(n)).put(le(BigInteger.ONE.shiftLeft(4096).mod(n))).putInt(e.toInt())
        return Base64.getEncoder().encodeToString(buf.array())
    }
}
