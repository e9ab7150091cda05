// Stand-in for renamed AES parameter types of the crypto library merged into c0_2.
package crypto

enum class AesVariant { TINK, CRUNCHY, NO_PREFIX }

data class AesParams(val keySize: Int, val variant: AesVariant)
