package flipboard.service;

import android.app.Activity;

import flipboard.model.FeedItem;
import flipboard.util.ImageLoader;

import java.util.List;

import rx.functions.Action1;

/** Downloads sections for reading offline: their items, then the items' images into the image cache. */
public class SyncOffline {
    private final Activity activity;
    private final List<Section> sections;

    public SyncOffline(Activity activity, List<Section> sections) {
        this.activity = activity;
        this.sections = sections;
    }

    public void start() {
        for (final Section section : sections) {
            SectionFetcher.fetch(section, false);
            section.fetchObservable().subscribe(new Action1<Section>() {
                @Override
                public void call(Section fetched) {
                    for (FeedItem item : fetched.getFeedItems()) {
                        String image = item.getAvailableImage();
                        if (image != null) {
                            ImageLoader.INSTANCE.with(activity).load(image).asBitmap().fetch(0, 0)
                                    .subscribe(new flipboard.toolbox.rx.ObserverAdapter<android.graphics.Bitmap>());
                        }
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable error) {
                }
            });
        }
    }
}
