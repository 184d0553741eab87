/*
 * Implements LanDeviceKey with a single EC P-256 signing key kept in the Android keystore under an
 * alias built from the environment, and created on first use. Reading the public key, signing and
 * checking a certificate's scope all go through checked, which turns any exception into
 * CoreFailure.Invalid.
 */
package com.calbevex.iplan.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import uniffi.iplan_core_ffi.CoreFailure
import uniffi.iplan_core_ffi.LanDeviceKey
import java.io.ByteArrayInputStream
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

internal class AndroidLanDeviceKey(environment: String) : LanDeviceKey {
    private val alias = "iplan.images.$environment"

    /**
     * Synchronized so that concurrent first calls cannot both generate a key; it returns the
     * stored entry, or generates a key pair and then reads the new entry back from the store.
     */
    @Synchronized private fun key(): KeyStore.PrivateKeyEntry {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.let { return it }
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build(),
        )
        generator.generateKeyPair()
        return store.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }

    /**
     * Returns the public key from the entry's certificate, in its standard encoded form.
     */
    override fun publicKey(): ByteArray = checked { key().certificate.publicKey.encoded }
    override fun sign(message: ByteArray): ByteArray = checked {
        Signature.getInstance("SHA256withECDSA").let {
            it.initSign(key().privateKey)
            it.update(message)
            it.sign()
        }
    }

    /**
     * True only when a two-element SAN entry of type 6 equals scope exactly; a certificate with no
     * SANs gives false.
     */
    override fun matchesScope(certificate: ByteArray, scope: String): Boolean = checked {
        val parsed = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certificate)) as X509Certificate
        // Subject alternative name entries of type 6 are URIs
        (parsed.subjectAlternativeNames ?: emptyList())
            .any { it.size == 2 && it[0] == 6 && it[1] == scope }
    }

    /**
     * Any exception, such as a keystore or certificate parse failure, is replaced by
     * CoreFailure.Invalid and the original cause is dropped.
     */
    private fun <T> checked(operation: () -> T): T = try { operation() } catch (_: Exception) {
        throw CoreFailure.Invalid("局域网设备密钥或证书不可用")
    }
}
