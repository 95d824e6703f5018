/*
 * Loads images into ImageViews: Builder holds placeholder and circle options, load pairs them with
 * a url, and into fetches, downsamples and decodes on the io scheduler, delivering on the main
 * thread. Downloaded bytes, not bitmaps, are kept in a shared LRU cache, so repeats skip the
 * network but decode again.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.util.LruCache
import android.widget.ImageView
import flipboard.io.HttpRequests
import okhttp3.Request
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.IOException

/** Fetches image bytes over OkHttp, keeps them in memory and decodes them with BitmapFactory. */
object ImageLoader {
    /**
     * Sized by byte count, so the cache holds about 8 MiB (8 shl 20) of encoded images, evicting
     * the least recently used.
     */
    private val cache = object : LruCache<String, ByteArray>(8 shl 20) {
        override fun sizeOf(key: String, value: ByteArray) = value.size
    }

    @JvmStatic
    fun with(context: Context) = Builder()

    class Builder {
        internal var placeholder = 0
        internal var circle = false

        fun placeholder(drawableRes: Int) = apply { placeholder = drawableRes }

        fun asCircle() = apply { circle = true }

        fun circleCrop() = asCircle()

        fun load(url: String?) = Load(this, url)
    }

    class Load internal constructor(private val builder: Builder, private val url: String?) {
        /**
         * Changes the shared Builder, so it also applies to other loads made from it.
         */
        fun placeholder(drawableRes: Int) = apply { builder.placeholder(drawableRes) }

        /** The bytes (and url) when cached, else null. */
        fun cachedBytes(): Pair<ByteArray, String>? = url?.let { u -> cache.get(u)?.let { it to u } }

        fun asBitmap() = BitmapLoad(url)

        /** Shows the placeholder, then the image; a failed load keeps the placeholder. */
        fun into(view: ImageView) {
            view.setImageResource(builder.placeholder)
            // Tags the view with its url; a result arriving after the view was given another url
            // fails the check below and is dropped.
            view.tag = url
            if (url == null) return
            // Before layout the view's size is 0, which turns downsampling off and decodes full
            // size.
            BitmapLoad(url).fetch(view.width, view.height).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ bitmap ->
                if (view.tag == url) {
                    if (builder.circle) view.setImageDrawable(RoundedBitmapDrawableFactory.create(view.resources, bitmap).apply { isCircular = true })
                    else view.setImageBitmap(bitmap)
                }
            }, { Log2.logger.warn("image %s: %s", url, it) })
        }

        fun intoImageView(view: ImageView) = into(view)

        fun intoMediaView(view: ImageView) = into(view)
    }

    class BitmapLoad internal constructor(private val url: String?) {
        /** The bitmap, halved while it stays at least width x height; on the subscriber's thread. */
        fun fetch(width: Int, height: Int): Observable<Bitmap> = Observable.fromCallable {
            val bytes = fetchBytes(url ?: throw IOException("no url"))
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // Example: a 1600x1200 image for a 400x300 view doubles to 2, then 4 (400x300 still
            // fits), stops at 8, and decodes at 400x300.
            while (width > 0 && height > 0 && bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw IOException("cannot decode $url")
        }
    }

    /**
     * Serves cached bytes; else downloads, throwing IOException on a non-2xx status, and caches
     * the body.
     */
    private fun fetchBytes(url: String): ByteArray = cache.get(url)
        ?: HttpRequests.sharedClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("image ${response.code()}: $url")
            response.body()!!.bytes().also { cache.put(url, it) }
        }
}
