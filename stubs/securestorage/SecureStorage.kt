// Stand-in for renamed secure-storage plug-in internals (result callback, biometric cipher session).
package securestorage

import javax.crypto.Cipher

interface ResultCallback {
    fun onSuccess(value: Any?)
    fun onError(exception: Exception?)
}

fun interface CipherFactory {
    fun create(target: Any?, cipher: Cipher?): Any?
}

class BiometricCipherSession(val cipherFactory: CipherFactory, val target: Any?) {
    var storageCipher: Any? = null
}
