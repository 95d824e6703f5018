package flipboard.service;

import flipboard.gui.section.PageState;

import java.util.List;

/** Records page changes in a section as breadcrumbs for crash reports. */
public class PageTracker {

    public static void onPageChanged(int index, List<PageState> pages) {
        FlipboardManager.instance.debugState.breadcrumbs.add("page_" + index + "_of_" + pages.size());
    }
}
