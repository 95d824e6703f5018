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

/**
 * Loads images: fetches the bytes over the shared OkHttp client, keeps them in a memory cache
 * and decodes them with BitmapFactory.
 * `ImageLoader.with(context).placeholder(res).load(url).into(imageView)`.
 */
object ImageLoader {
    private val cache = object : LruCache<String, ByteArray>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }

    @JvmStatic
    fun with(context: Context): Builder = Builder(context)

    class Builder internal constructor(internal val context: Context) {
        internal var placeholderRes = 0
        internal var circle = false

        fun placeholder(drawableRes: Int): Builder = apply { placeholderRes = drawableRes }

        /** Shows the image cropped to a circle. */
        fun asCircle(): Builder = apply { circle = true }

        fun circleCrop(): Builder = asCircle()

        fun load(url: String?): Load = Load(this, url)
    }

    class Load internal constructor(private val builder: Builder, private val url: String?) {
        fun placeholder(drawableRes: Int): Load = apply { builder.placeholderRes = drawableRes }

        /** The image's bytes and url when they are in the memory cache, else null. */
        fun cachedBytes(): Pair<ByteArray, String>? = url?.let { u -> cache.get(u)?.let { it to u } }

        fun asBitmap(): BitmapLoad = BitmapLoad(url)

        /** Shows the placeholder, then the image once loaded; a failed load keeps the placeholder. */
        fun into(view: ImageView) {
            if (builder.placeholderRes != 0) view.setImageResource(builder.placeholderRes) else view.setImageDrawable(null)
            view.tag = url
            if (url == null) return
            BitmapLoad(url).fetch(view.width, view.height)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bitmap ->
                    // A recycled view may have been given another image meanwhile.
                    if (view.tag == url) {
                        if (builder.circle) {
                            view.setImageDrawable(RoundedBitmapDrawableFactory.create(view.resources, bitmap).apply { isCircular = true })
                        } else {
                            view.setImageBitmap(bitmap)
                        }
                    }
                }, { e -> Log2.logger.warn("image load failed: %s %s", url, e) })
        }

        fun intoImageView(view: ImageView) = into(view)

        fun intoMediaView(view: ImageView) = into(view)
    }

    class BitmapLoad internal constructor(private val url: String?) {
        /**
         * Emits the decoded bitmap, scaled down by a power of two while it stays at least
         * width x height (0 keeps the full size). Runs on the io scheduler.
         */
        fun fetch(width: Int, height: Int): Observable<Bitmap> = Observable.fromCallable {
            val bytes = fetchBytes(url ?: throw IOException("no image url"))
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            if (width > 0 && height > 0) {
                while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw IOException("cannot decode image: $url")
        }.subscribeOn(Schedulers.io())
    }

    private fun fetchBytes(url: String): ByteArray {
        cache.get(url)?.let { return it }
        val request = Request.Builder().url(url).build()
        HttpRequests.sharedClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("image request failed: ${response.code()} $url")
            val bytes = response.body()?.bytes() ?: throw IOException("empty image: $url")
            cache.put(url, bytes)
            return bytes
        }
    }
}
