/*
 * For each section, start() begins a fetch and subscribes to that section's fetch results. The
 * items that have an image are then turned into cached image downloads.
 */
package flipboard.service

import android.app.Activity
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.ImageLoader
import rx.Observable
import rx.schedulers.Schedulers

/** Downloads sections for offline reading: their items, then the items' images into the image cache. */
class SyncOffline(private val activity: Activity, private val sections: List<Section>) {
    fun start() {
        for (section in sections) {
            SectionFetcher.fetch(section, false)
            // Image loads run on the io scheduler. A failed load becomes an empty stream, so it
            // ends only itself and not the section's other loads.
            section.fetchObservable()
                    .flatMap { Observable.from(it.feedItems.mapNotNull { item -> item.availableImage }) }
                    .flatMap { ImageLoader.with(activity).load(it).asBitmap().fetch(0, 0).subscribeOn(Schedulers.io()).onErrorResumeNext(Observable.empty()) }
                    .subscribe(ObserverAdapter())
        }
    }
}
