package flipboard.experiments

import java.security.MessageDigest

object Bucketing {
    /** True when the device's bucket (1..buckets, from a hash of salt and udid) is in low..high. */
    @JvmStatic
    fun isInRange(salt: Int, udid: String, buckets: Int, low: Int, high: Int): Boolean {
        val digest = MessageDigest.getInstance("MD5").digest("$salt:$udid".toByteArray())
        val value = ((digest[0].toLong() and 0xff) shl 24) or ((digest[1].toLong() and 0xff) shl 16) or ((digest[2].toLong() and 0xff) shl 8) or (digest[3].toLong() and 0xff)
        return (value % buckets).toInt() + 1 in low..high
    }
}
