/*
 * Stands in for the Android keystore in JVM tests. Once installed, it serves the "AndroidKeyStore"
 * KeyStore and an EC KeyPairGenerator through its Store and Generator classes. The Generator must
 * be initialized with a KeyGenParameterSpec; it then makes a fresh EC pair and files the private
 * key and certificate chain under the spec's alias in deviceKeys. Every Store instance reads from
 * and deletes from that same map. All leaves are signed by the one root pair made with the
 * provider, and uninstall takes the provider out so later tests don't find it.
 */
package com.galrafen.kingcinema.app

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.x509.X509V3CertificateGenerator

/**
 * The device's "AndroidKeyStore" as the host supplies it in tests: EC keys made on request, each with
 * a two-certificate attestation chain (leaf carrying the attestation challenge, signed by a root).
 */
internal class KcCastDeviceKeystore : Provider("AndroidKeyStore", "1.0", "device keystore with attestation") {
    /**
     * Maps an alias to its private key and chain, leaf first. The Generator and all Store
     * instances share this map.
     */
    private val deviceKeys = Collections.synchronizedMap(mutableMapOf<String, Pair<Key, Array<Certificate>>>())
    private val root = ec()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    fun install() = apply {
        // Removing by name first lets a second install replace an earlier provider of the same
        // name; addProvider alone does nothing when that name is already registered.
        Security.removeProvider(name)
        Security.addProvider(this)
    }

    fun uninstall() = Security.removeProvider(name)

    /**
     * Needs the BC provider to be registered; otherwise getInstance throws
     * NoSuchProviderException.
     */
    private fun ec(): KeyPair = KeyPairGenerator.getInstance("EC", "BC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private fun certificate(subject: String, key: KeyPair, signer: KeyPair, challenge: ByteArray?) =
        X509V3CertificateGenerator().run {
            val now = System.currentTimeMillis()
            setSerialNumber(BigInteger.valueOf(now))
            setIssuerDN(X500Principal("CN=Attestation Root"))
            setSubjectDN(X500Principal(subject))
            // Valid from one minute before creation to one hour after, so a check made soon after
            // generation sees the certificate as current.
            setNotBefore(Date(now - 60_000))
            setNotAfter(Date(now + 3_600_000))
            setPublicKey(key.public)
            setSignatureAlgorithm("SHA256withECDSA")
            // The challenge goes into a non-critical extension, wrapped as a DER OCTET STRING; the
            // root certificate is given none.
            challenge?.let { addExtension(ATTESTATION_OID, false, DEROctetString(it)) }
            generate(signer.private)
        }

    inner class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other parameter type fails here with ClassCastException.
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            // Throws NullPointerException if generateKeyPair runs before initialize.
            val spec = spec!!
            val pair = ec()
            val leaf = certificate("CN=Android Keystore Key", pair, root, spec.attestationChallenge)
            // A second key under the same alias replaces the first entry. The root certificate is
            // rebuilt each time, but always from the same root pair.
            deviceKeys[spec.keystoreAlias] = pair.private to arrayOf(leaf, certificate("CN=Attestation Root", root, root, null))
            return pair
        }
    }

    inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = deviceKeys[alias]?.first
        override fun engineGetCertificateChain(alias: String) = deviceKeys[alias]?.second
        override fun engineGetCertificate(alias: String) = deviceKeys[alias]?.second?.first()
        /**
         * No creation time is stored, so this reports the moment of the call.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) { deviceKeys.remove(alias) }
        /**
         * Copies the keys first, so the enumeration does not follow later changes to the map.
         */
        override fun engineAliases() = Collections.enumeration(deviceKeys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in deviceKeys
        override fun engineSize() = deviceKeys.size
        override fun engineIsKeyEntry(alias: String) = alias in deviceKeys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        /**
         * Loading does nothing, so load(null) works; entries live only in memory.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException()

    companion object {
        /** Android's key attestation extension. */
        const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"
    }
}
