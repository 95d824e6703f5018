package flipboard.experiments

import java.security.MessageDigest

/**
 * Puts a device into one of a number of stable buckets.
 */
object Bucketing {
    /**
     * True when the device's bucket (1..[buckets], from a hash of [salt] and [udid]) lies in
     * [low]..[high].
     */
    @JvmStatic
    fun isInRange(salt: Int, udid: String, buckets: Int, low: Int, high: Int): Boolean {
        val digest = MessageDigest.getInstance("MD5").digest("$salt:$udid".toByteArray(Charsets.UTF_8))
        var value = 0L
        for (i in 0 until 4) value = (value shl 8) or (digest[i].toLong() and 0xff)
        val bucket = (value % buckets).toInt() + 1
        return bucket in low..high
    }
}
