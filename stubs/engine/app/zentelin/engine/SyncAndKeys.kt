// Stands in for the Go engine's sync crypto and SSH key tools (used by ShadowEngine): sync envelopes are AES-256-GCM
// under a key derived from the key string with PBKDF2 (the envelope's kind is the associated data), keys are made
// and read with JSch.
package app.zentelin.engine

import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal fun seal(key: String, kind: String, plaintext: String): String {
    check(key.isNotEmpty()) { "sync key is required" }
    val salt = ByteArray(16).also(SecureRandom()::nextBytes)
    val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
    val sealed = cipher(Cipher.ENCRYPT_MODE, key, kind, salt, nonce).doFinal(plaintext.toByteArray())
    val b64 = Base64.getEncoder()
    return JSONObject().put("v", 1).put("kind", kind).put("alg", "AES-256-GCM").put("kdf", "PBKDF2-SHA256")
        .put("salt", b64.encodeToString(salt)).put("nonce", b64.encodeToString(nonce))
        .put("ciphertext", b64.encodeToString(sealed)).toString()
}

internal fun unseal(key: String, kind: String, envelopeJSON: String): String {
    val envelope = JSONObject(envelopeJSON)
    check(envelope.optString("kind") == kind) { "not a $kind envelope" }
    val b64 = Base64.getDecoder()
    return try {
        val cipher = cipher(Cipher.DECRYPT_MODE, key, kind, b64.decode(envelope.getString("salt")), b64.decode(envelope.getString("nonce")))
        String(cipher.doFinal(b64.decode(envelope.getString("ciphertext"))))
    } catch (error: GeneralSecurityException) {
        throw Exception("wrong sync key or damaged envelope")
    }
}

private fun cipher(mode: Int, key: String, kind: String, salt: ByteArray, nonce: ByteArray): Cipher {
    val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(key.toCharArray(), salt, 100_000, 256)).encoded
    return Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(derived, "AES"), GCMParameterSpec(128, nonce))
        updateAAD(kind.toByteArray())
    }
}

// An ED25519 key: the private key in OpenSSH format (encrypted when a passphrase is given), the authorized_keys line.
internal fun newED25519Key(passphrase: String): Pair<String, String> {
    JSch.setConfig("keypairgen.eddsa", Ed25519Generator::class.java.name)
    val key = KeyPair.genKeyPair(JSch(), KeyPair.ED25519)
    val pem = ByteArrayOutputStream().also { key.writeOpenSSHv1PrivateKey(it, passphrase.ifEmpty { null }?.toByteArray()) }
    return pem.toString() to authorizedLine(key)
}

internal fun authorizedKey(privateKeyPEM: String, passphrase: String): String {
    val key = KeyPair.load(JSch(), privateKeyPEM.toByteArray(), null)
    if (key.isEncrypted && !key.decrypt(passphrase)) throw Exception("wrong passphrase")
    return authorizedLine(key)
}

private fun authorizedLine(key: KeyPair) = ByteArrayOutputStream().also { key.writePublicKey(it, "") }.toString().trim()

// JSch's own generator casts to the JDK's EdEC key types, which the provider Robolectric puts first (Conscrypt) does
// not give: this one asks the JDK's provider and takes the raw keys from the end of the X.509 / PKCS#8 encodings.
class Ed25519Generator : com.jcraft.jsch.KeyPairGenEdDSA {
    private lateinit var pair: java.security.KeyPair

    override fun init(name: String, keylen: Int) {
        pair = KeyPairGenerator.getInstance(name, "SunEC").generateKeyPair()
    }

    override fun getPub() = pair.public.encoded.takeLast(32).toByteArray()
    override fun getPrv() = pair.private.encoded.takeLast(32).toByteArray()
}
