/*
 * Drives the paged, flippable view of one Section and reports how it is used. The init block
 * builds a SectionPaginator whose page callback pushes pages into pagerAdapter, picks a tablet
 * layout with a scrubber or a bare FlipView, and wires the flip listeners. restoreState must run
 * next: it creates the adapter, attaches it, adds header and footer pages and opens the event
 * subscriptions. setActive, the app foreground and background events and destroy route through
 * resumeSection and pauseSection. Those log section enter and exit in pairs, guarded by
 * sectionEntered. saveState and restoreState agree on the keys "paginator" and
 * "section_page_index".
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import flipboard.activities.ActivityLauncher
import flipboard.activities.ContentDrawerTabletActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipView
import flipboard.flip.FlipViewInterface
import flipboard.gui.FLToast
import flipboard.gui.board.ContentGuides
import flipboard.gui.board.SmartBoard
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.ConfirmListener
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.utils.ConversionHelper
import flipboard.app.R
import flipboard.service.Account
import flipboard.service.AccountManager
import flipboard.service.ConfigService
import flipboard.service.FlipboardManager
import flipboard.service.ImpressionTracker
import flipboard.service.PageTracker
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.service.SyncOffline
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.RxUtil
import flipboard.toolbox.StringUtil
import flipboard.toolbox.subscribers.FlipboardSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.usage.AppUsageManager
import flipboard.usage.UsageManager
import flipboard.util.ActivityUtil
import flipboard.util.ErrorReporter
import flipboard.util.Logger
import flipboard.util.RateMeManager
import flipboard.util.SectionNavigator
import flipboard.util.UserActions
import flipboard.util.UserSyncHelper
import flipboard.util.ViewObservables
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Class responsible for starting and stopping a section.
 */
class SectionPresenter(
        originalNavFrom: String,
        private val showHeader: Boolean,
        val section: Section,
        private val activityLauncher: ActivityLauncher?,
        private val showLoadMore: Boolean,
        private val showFollowPrompt: Boolean,
        pullToRefresh: Boolean,
        private val showScrubber: Boolean,
        private var active: Boolean,
        private val getActivity: () -> FlipboardActivity?)
    : Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Secondary constructor that fills in defaults: showLoadMore true, pullToRefresh false,
     * showScrubber false and active true.
     */
    constructor(originalNavFrom: String, showHeader: Boolean, section: Section,
                activityLauncher: ActivityLauncher?, showFollowPrompt: Boolean, getActivity: () -> FlipboardActivity?):
            this(originalNavFrom, showHeader, section, activityLauncher, true, showFollowPrompt, false, false, true, getActivity) {
    }

    /**
     * Owns the page list, pending items and its own usage tracker; pages reach the adapter only
     * through the callback given to it in init.
     */
    private val paginator: SectionPaginator
    /**
     * On tablets this is the inflated layout that holds both the flip view and the scrubber;
     * otherwise it is the FlipView itself.
     */
    private val rootView: View
    /**
     * The same object as flipViewInterface, kept under both types so either API can be called
     * without casts.
     */
    val flipView: FlipView
    private val flipViewInterface: FlipViewInterface
    /**
     * Kept as a field so destroy can remove exactly this listener from the flip view.
     */
    private val pageChangeListener: FlipView.StateChangeListener
    /**
     * Null on non-tablet devices, and also when the tablet layout yields no scrubber view, so
     * every use goes through a null check.
     */
    private val scrubber: SectionScrubber?
    private val originalNavFrom: String
    /**
     * Created with room for one entry and filled in init with "flipboard_nav_from" set to
     * "layout".
     */
    private val navBundle = Bundle(1)
    /**
     * Filled in restoreState; destroy unsubscribes every entry and then clears the list.
     */
    private var subscriptions = mutableListOf<Subscription>()
    /**
     * Stays null until restoreState runs with a non-null activity; the paginator callback and the
     * scrubber's right label do nothing while it is null.
     */
    var pagerAdapter: SectionPagerAdapter? = null
    /**
     * Set to true by logSectionEnter and back to false by logSectionExit, both through
     * compareAndSet, so each exit event matches exactly one earlier enter.
     */
    private val sectionEntered = AtomicBoolean(false) // Lets us keep track of whether we've already logged section_enter for this section
    /**
     * Replaced with a fresh tracker after every exit event, so tap, flip, item and time counts
     * start again for each visit. Lambdas read this property at call time, so they always update
     * the current tracker.
     */
    private var usageTracker = SectionViewUsageTracker()
    /**
     * True between resumeSection and pauseSection; it gates the foreground and background logging
     * and decides whether destroy must still pause.
     */
    private var visible: Boolean = false
    /**
     * Sent in the enter and exit events; after an exit it becomes the value passed to
     * logSectionExit, either "background" or originalNavFrom.
     */
    private var navFrom: String
    /**
     * Only read once, in restoreState, when the header page is built, so changing it later does
     * not add or remove that header.
     */
    var pullToRefreshEnabled: Boolean = pullToRefresh
    /**
     * Set by the title click listener, even when no guide could be shown because the activity was
     * gone.
     */
    var lastClickedView: View? = null
    /**
     * Registered on the flip view in restoreState and removed in destroy; it keeps the paginator's
     * width and height in step with the view.
     */
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    init {
        // The page callback captures this before construction finishes. It reads pagerAdapter,
        // which is null until restoreState, so pages produced earlier are not pushed anywhere.
        @Suppress("LeakingThis")
        this.paginator = SectionPaginator(section, { pages ->
            pagerAdapter?.let { adapter ->
                adapter.pages = pages
                // Pages are assigned first and then refresh is called, so the adapter redraws from
                // the new list.
                adapter.refresh()
            }
        }, pullToRefresh, getActivity, showScrubber)
        // The activity is read once here to build the views; restoreState reads it again when it
        // needs one.
        val activity = getActivity()
        val actualFlipView: FlipView
        // Tablets get a layout with a scrubber whose labels and drag listener drive the flip view;
        // other devices get a FlipView alone.
        if (FlipboardManager.instance.isTablet) {
            rootView = View.inflate(activity, R.layout.section_with_scrubber, null)
            actualFlipView = rootView.findViewById(R.id.section_view_flipview) as FlipView
            scrubber = rootView.findViewById(R.id.section_view_scrubber) as SectionScrubber?
            actualFlipView.setOnPageSelectedListener(object: FlipView.OnPageSelectedListener {
                override fun onPageSelected(index: Int, fromUser: Boolean) {
                    // Keeps the scrubber's thumb on the page the flip view has just selected.
                    scrubber?.position = index
                }

            })
            scrubber?.setScrubberListener(ScrubberListener(actualFlipView))
            scrubber?.setLeftLabelClick(LeftLabelClickListener(actualFlipView))
            scrubber?.setRightLabelClick(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // The right label jumps to the last adapter page with animation; with 8 pages
                    // that is index 7.
                    pagerAdapter?.let { adapter ->
                        actualFlipView.setCurrentItem(adapter.count() - 1, true)
                    }
                }
            })
        } else {
            // Without a scrubber the FlipView is both the root view and the flip view.
            actualFlipView = FlipView(activity)
            rootView = actualFlipView
            scrubber = null
        }
        // Set before any adapter is attached; the adapter itself is attached in restoreState.
        actualFlipView.setOffscreenPageLimit(2)
        flipViewInterface = actualFlipView
        flipView = actualFlipView
        // Does its work only when a flip settles (IDLE) or starts (FLIPPING). On IDLE it reports
        // the landed page and its ad, tracks impressions, lets the paginator react, may inject
        // follow discovery and logs end_of_feed once.
        pageChangeListener = object: FlipView.StateChangeListener {
            override fun onStateChanged(state: FlipView.FLIP_STATE) {
                if (state == FlipView.FLIP_STATE.IDLE) {
                    val currentItem = flipViewInterface.currentItem
                    sectionLog.debug("Landed on page " + currentItem)
                    // The current index can be past the paginator's list; then page is null and
                    // the ad and impression steps are skipped, but the paginator calls below still
                    // run.
                    val page = if (currentItem < paginator.pages.size) paginator.pages[currentItem] else null
                    if (page != null) {
                        // The ad is looked up in this order: the page's ad holder, then the first
                        // item that has a flint ad, then the group holder's item. For example, a
                        // page without an ad holder whose third item carries a flint ad reports
                        // that ad.
                        var ad: Ad? = page.adHolder?.ad
                        if (ad == null) {
                            for (item in paginator.pages[currentItem].items) {
                                if (item.flintAd != null) {
                                    ad = item.flintAd
                                    break
                                }
                            }
                            if (ad == null && paginator.pages[currentItem].groupHolder != null) {
                                ad = paginator.pages[currentItem].groupHolder?.item?.flintAd
                            }
                        }
                        sectionLog.debug("Ad here: " + ad?.ad_id)
                        // Reports the index, the ad found (possibly null) and the number of items
                        // on the page to the paginator's own usage tracker.
                        paginator.usageTracker.onPageLanded(currentItem, ad, page.items.size, null)
                        val parentItem = page.parentItem
                        // For pages built from a parent item, an impression is tracked for each
                        // child that has an impression value, and then for the parent when it has
                        // one.
                        if (parentItem != null) {
                            parentItem.items
                                    ?.filter { child -> child.getImpressionValue() != null }
                                    ?.forEach { child ->
                                        ImpressionTracker.trackImpression(child.getImpressionValue(),
                                                ImpressionTracker.Type.IMPRESSION, null)
                                    }
                            if (parentItem.impressionValue != null) {
                                ImpressionTracker.trackImpression(parentItem.impressionValue,
                                        ImpressionTracker.Type.IMPRESSION, null)
                            }
                        }
                    }
                    paginator.onIdle()
                    // The config interval is in seconds and is converted to milliseconds. For
                    // example, with an interval of 3600, injection happens only once the clock is
                    // more than 3,600,000 ms past the last time follow discovery was shown.
                    if (System.currentTimeMillis() > paginator.section.meta.lastShownFollowDiscoveryTimeMillis
                            + TimeUnit.SECONDS.toMillis(ConfigService.getConfig().FollowDiscoveryInjectionMinimumRefreshInterval)) {
                        paginator.injectFollowDiscovery(currentItem)
                    }
                    paginator.onPagesChanged()
                    // Log end_of_feed once when the last page is reached and nothing more is pending
                    if (!paginator.endOfFeedLogged && currentItem == paginator.pages.size - 1
                            && paginator.pendingItems.isEmpty() && !paginator.section.isFetching()) {
                        // The event reports how many pages were reached, the number of
                        // non-placeholder sections in the account and the number of item taps in
                        // this section.
                        val event = UsageManager.create(EventCategory.general, EventAction.end_of_feed, paginator.section)
                        event.set(CommonEventData.page_num, paginator.pages.size)
                        // For topic feeds with a root topic, the root topic replaces the event's
                        // section_id.
                        if (paginator.section.feed.feedType == Section.FEED_TYPE_TOPIC
                                && paginator.section.meta.rootTopic != null) {
                            event.set(CommonEventData.section_id, paginator.section.meta.rootTopic)
                        }
                        // Says whether the feed ended on a tap-to-reload state or simply never
                        // loaded more.
                        event.set(CommonEventData.method, if (paginator.section.tapToReload) "tap_to_reload" else "never_load_more")
                        val sectionCount = FlipboardManager.instance.account.sections.count { userSection -> !userSection.isPlaceholder() }
                        event.set(CommonEventData.number_items, sectionCount)
                        event.set(CommonEventData.tap_count, paginator.section.itemTaps.size)
                        event.submit()
                        paginator.endOfFeedLogged = true
                    }
                }
                // Each flip that starts is counted toward the rate-me prompt.
                if (state == FlipView.FLIP_STATE.FLIPPING) {
                    RateMeManager.recordFlip()
                }
            }
        }
        flipView.setOnStateChangedListener(pageChangeListener)
        // Runs on every page selection, whether by the user or by code, since fromUser is not
        // checked. It updates the paginator's index, prefetches, refreshes pages and may queue a
        // rate-me page. It also asks for more pages near the end and updates the usage counters.
        flipView.setOnPageSelectedListener(object: FlipView.OnPageSelectedListener {
            override fun onPageSelected(index: Int, fromUser: Boolean) {
                paginator.currentIndex = index
                paginator.prefetch(index)
                paginator.refreshPages()
                // Insert a rate-me page ahead of the pending items when it is due
                if (index > 0 && RateMeManager.shouldShowRateMe()) {
                    // A synthetic feed item is built for the rate-me page. The current time in its
                    // id keeps repeated prompts from sharing an id.
                    val rateMeItem = FeedItem()
                    rateMeItem.setType(FeedItem.TYPE_RATE_ME)
                    rateMeItem.setId("synthethic-rate-me-" + System.currentTimeMillis())
                    // Prepending puts the rate-me page before any items already waiting to be
                    // paged.
                    paginator.setPendingItems(listOf(rateMeItem) + paginator.pendingItems)
                    // The current version code and time are written with apply(), so the write
                    // finishes asynchronously.
                    FlipboardManager.instance.sharedPreferences.edit()
                            .putInt(RateMeManager.PREF_LAST_SHOWN_VERSION, FlipboardManager.instance.versionCode)
                            .putLong(RateMeManager.PREF_LAST_SHOWN_TIME, System.currentTimeMillis())
                            .apply()
                }
                // Asks for more pages when at most two remain from the current index; with 12
                // pages, selecting index 10 gives 12 - 10 = 2 and triggers it.
                if (paginator.pages.size - paginator.currentIndex <= 2) {
                    paginator.onPagesChanged()
                }
                // Counts every selection as a flip. Items are added only for REGULAR pages that
                // exist at that index.
                usageTracker.flipCount++
                paginator.pages.getOrNull(index)
                        ?.takeIf { page -> page.type == PageState.Type.REGULAR }
                        ?.let { page -> usageTracker.items.addAll(page.items) }
                // Passes the new index and the full page list on to PageTracker.
                PageTracker.onPageChanged(index, paginator.pages)
            }
        })
        // A page leaving the screen loses its hardware layer, and the arriving page gets one only
        // while the presenter is active.
        flipView.setOnViewChangeListener(object: FlipView.OnViewChangeListener {
            override fun onViewChanged(newView: View?, removedView: View?) {
                if (removedView != null) {
                    UserSyncHelper.setHardwareLayer(removedView, false)
                }
                if (newView != null) {
                    UserSyncHelper.setHardwareLayer(newView, active)
                }
            }
        })

        // Compares the flip view's current size with the size the paginator last saw; only a real
        // change triggers the update.
        globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val width = flipViewInterface.width
            val height = flipViewInterface.height
            if (paginator.width != width || paginator.height != height) {
                paginator.width = width
                paginator.height = height
                // The empty observable completes at once, so its only job is to run
                // UpdateWidthHeight through RxUtil.background's scheduling.
                RxUtil.background(Observable.empty<Any>())
                        .doOnCompleted(UpdateWidthHeight(paginator))
                        .subscribe()
            }
        }

        // These fields are assigned after the listeners are created; the listeners only read them
        // later, when events fire.
        this.originalNavFrom = originalNavFrom
        this.navBundle.putString("flipboard_nav_from", "layout")
        this.navFrom = originalNavFrom // This one can change
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it toggles the current page's hardware
     * layer, then resumes or pauses the section unless suppressSectionSwitches is set. In that
     * case the enter and exit events are skipped too.
     */
    fun setActive(isActive: Boolean, suppressSectionSwitches: Boolean) {
        if (active != isActive) {
            active = isActive
            UserSyncHelper.setHardwareLayer(flipViewInterface.currentView, isActive)
            if (!suppressSectionSwitches) {
                if (isActive) {
                    this.resumeSection()
                } else {
                    this.pauseSection()
                }
            }
        }
    }

    /**
     * Creates the pager adapter, restores any saved state and subscribes to section and app events.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        // Placeholder sections ignore title clicks. A null clicked view falls back to the current
        // page's header title. The guide shown depends on the section kind, checked in this order:
        // board, magazine, user board, header section, profile, and topic for anything else.
        val titleClickListener = View.OnClickListener { clickedView ->
            var titleView: View? = clickedView
            if (!section.isPlaceholder()) {
                if (titleView == null) {
                    val currentView = flipViewInterface.currentView
                    titleView = currentView?.findViewById(R.id.header_title_view)
                }
                val activity = getActivity()
                if (titleView != null && activity != null) {
                    if (section.isBoard()) {
                        ContentGuides.showBoardGuide(activity, section, MethodEventData.content_guide, "fast_section_switcher")
                    } else if (section.isMagazine()) {
                        ContentGuides.showMagazineGuide(activity, section, "fast_section_switcher")
                    } else if (section.isUserBoard()) {
                        ContentGuides.showUserBoardGuide(activity, section,
                                FlipboardManager.instance.account.findBoard(section.feed.remoteid), "fast_section_switcher")
                    } else if (section.isHeaderSection()) {
                        ContentGuides.showHeaderGuide(activity, section, "fast_section_switcher")
                    } else if (section.isProfile()) {
                        ContentGuides.showProfileGuide(activity, section, "fast_section_switcher")
                    } else {
                        ContentGuides.showTopicGuide(activity, section, "fast_section_switcher")
                    }
                }
                lastClickedView = titleView
            }
        }
        // Everything below needs an activity; if it is gone, the adapter is never created and no
        // subscriptions are made.
        val activity = this.getActivity()
        if (activity != null) {
            // The presenter is handed in twice; it implements both View.OnClickListener and
            // Toolbar.OnMenuItemClickListener. The lambda counts adapter-driven flips in the
            // current usage tracker.
            val adapter = SectionPagerAdapter(activity, section,
                    this, this, titleClickListener, { usageTracker.flipCount++ }, navFrom, showHeader,
                    showLoadMore, showFollowPrompt, usageTracker, showScrubber)
            pagerAdapter = adapter
            // A plain let, not ?.let, so a missing bundle is passed on as null to the paginator; a
            // debug breadcrumb is added only when a bundle exists.
            paginator.restoreState(savedInstanceState?.getBundle("paginator").let {
                if (it != null) {
                    FlipboardManager.instance.debugState.breadcrumbs.add("restore_state_for_" + section.feed.remoteid)
                }
                it
            })

            // The adapter is attached only after the paginator has restored its pages, so the
            // first layout sees the restored content.
            flipView.setAdapter(adapter)

            if (savedInstanceState != null) {
                // getInt returns 0 when the key is missing. An index outside 0 until count is
                // reported to ErrorReporter instead of applied, leaving the view on its default
                // page.
                val pageIndex = savedInstanceState.getInt("section_page_index")
                if (adapter.count() > pageIndex && pageIndex >= 0) {
                    flipViewInterface.setCurrentItem(pageIndex)
                } else {
                    ErrorReporter.report(IllegalStateException("Restored page index doesn't exist"),
                            "Index was " + pageIndex + ", but adapter size was " + adapter.count())
                }
            }

            // The header page shows whether releasing now would refresh. A release past the
            // over-flip threshold calls SectionFetcher.fetch for this section.
            if (pullToRefreshEnabled) {
                val pagePullToRefresh = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh, flipView, false) as PullToRefreshPage
                flipView.setHeader(pagePullToRefresh, object: FlipView.OverFlipListener {
                    override fun onOverFlip(percent: Float) {
                        val willRefresh = percent > SectionUtil.getOverFlipThreshold()
                        pagePullToRefresh.setWillRefresh(willRefresh)
                    }

                    override fun onOverFlipRelease(percent: Float) {
                        val willRefresh = percent > SectionUtil.getOverFlipThreshold()
                        if (willRefresh) {
                            SectionFetcher.fetch(section, false)
                        }
                    }
                })
            }

            // In pull-to-load mode the footer page works like the header, but fetches more items
            // and moves one page forward if the paginator already has more pages. In other modes a
            // plain dark view is the footer, with no listener.
            if (FlipboardManager.instance.loadMoreSettings.mode == LoadMoreMode.PULL_TO_LOAD) {
                val pullToLoadMore = LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more, flipView, false) as PullToRefreshPage
                pullToLoadMore.setStateNotOverFlipTextId(R.string.flip_up_to_load_more)
                pullToLoadMore.setStateOverFlipTextId(R.string.release_to_load_more)
                flipView.setFooter(pullToLoadMore, object: FlipView.OverFlipListener {
                    override fun onOverFlip(percent: Float) {
                        val willRefresh = percent > SectionUtil.getOverFlipThreshold()
                        pullToLoadMore.setWillRefresh(willRefresh)
                    }

                    override fun onOverFlipRelease(percent: Float) {
                        val willRefresh = percent > SectionUtil.getOverFlipThreshold()
                        if (willRefresh) {
                            SectionFetcher.fetchMore(section)
                            if (paginator.hasMorePages()) {
                                flipView.setCurrentItem(flipView.currentItem + 1, true)
                            }
                        }
                    }
                })
            } else {
                val footer = View(activity)
                footer.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_material_dark))
                flipView.setFooter(footer, null)
            }

            // The scrubber's page count is set now and again on every adapter data change.
            if (scrubber != null) {
                scrubber.setNumberOfPages(adapter.count())
            }
            adapter.registerDataSetObserver(object: DataSetObserver() {
                override fun onChanged() {
                    if (scrubber != null) {
                        scrubber.setNumberOfPages(adapter.count())
                    }
                }
            })

            // Added only here and removed in destroy; it fires on each layout pass of the flip
            // view.
            flipView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

            // Invites are handled on the main thread and bound to the activity lifecycle, and only
            // when the activity was deep-linked. A logged-out user is relaunched as a new user and
            // this activity finishes. An account that needs an account asks for confirmation
            // first; otherwise the invite is accepted directly.
            subscriptions.add(
                    section.sectionChangedSubject.asObservable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .let { observable -> ViewObservables.bindLifecycle(observable, activity) }
                            .subscribe { event ->
                                if (event is Section.Change.InviteReceived) {
                                    val invite = event.invite
                                    if (activity.isDeepLinked) {
                                        val account = FlipboardManager.instance.account
                                        if (!account.isLoggedIn) {
                                            FlipboardManager.instance.sharedPreferences.edit()
                                                    .putBoolean("show_firstlaunch_smartlink_message", false)
                                                    .apply()
                                            val smartlinkIntent = ActivityUtil.createLaunchIntent(activity)
                                            smartlinkIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                            smartlinkIntent.putExtra(FlipboardManager.EXTRA_NEW_USER, true)
                                            activity.startActivity(smartlinkIntent)
                                            activity.finish()
                                        } else if (account.requiresAccount()) {
                                            ConfirmDialog().apply {
                                                setTitle(R.string.accept_invite_flipboard_account_required_alert_title)
                                                setMessage(activity.getString(R.string.first_launch_required_to_accept_invite_message).let { StringUtil.format(it, invite.title) })
                                                setPositiveButton(R.string.fl_account_create_button_title)
                                                setNegativeButton(R.string.cancel_button)
                                                setListener(object: ConfirmListener {
                                                    override fun onConfirm() {
                                                        InviteActions.acceptInvite(activity, section, invite)
                                                    }
                                                })
                                            }.show(activity.supportFragmentManager, "create_for_invite")

                                        } else {
                                            InviteActions.acceptInvite(activity, section, invite)
                                        }
                                    }
                                }
                            }
            )

            // While the section is visible, going to the foreground logs an enter and going to the
            // background logs an exit with nav-from "background". The sectionEntered flag keeps
            // them paired.
            subscriptions.add(
                    AppStateHelper.events
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext { event ->
                                if (visible) {
                                    if (event!! is AppStateHelper.Event.Foreground) {
                                        logSectionEnter()
                                    } else if (event is AppStateHelper.Event.Background) {
                                        logSectionExit("background")
                                    }
                                }
                            }
                            .subscribe()
            )

            // The section is resumed only after the invite and app-state subscriptions exist, and
            // only when this presenter starts out active.
            if (active) {
                this.resumeSection()
            }

            // On activity pause the tracker records the pause time and is marked paused; on resume
            // it calls the tracker's resume. logSectionExit also calls resume on a tracker still
            // paused.
            subscriptions.add(
                    activity.lifecycle()
                            .doOnNext { activityLifecycle ->
                                when (activityLifecycle) {
                                    com.trello.rxlifecycle.android.ActivityEvent.PAUSE -> {
                                        usageTracker.pauseTime = SystemClock.elapsedRealtime()
                                        usageTracker.paused = true
                                    }
                                    com.trello.rxlifecycle.android.ActivityEvent.RESUME -> usageTracker.resume()
                                    else -> {}
                                }
                            }
                            .subscribe()
            )

            // View time reported for sections whose filter matches this section is added to the
            // current tracker.
            subscriptions.add(
                    SectionViewUsageTracker.viewUsage.observe()
                            .filter { event -> event.filter.matches(this.section) }
                            .doOnNext { event -> usageTracker.viewTime += event.time }
                            .subscribe()
            )

            // When a group is hidden, pages whose group holder item has that group's id are
            // dropped, and a toast confirms it if an activity is available. A group with a null id
            // is ignored through return@doHide.
            subscriptions.add(
                    FlipboardManager.instance.account.changes.observe()
                            .doOnNext doHide@ { event ->
                                if (event is AccountManager.GroupChanged && event.group.isGroup) {
                                    (event.group.id ?: return@doHide).let { hiddenId ->
                                        paginator.replacePages(
                                                paginator.pages
                                                        .filter { page -> hiddenId != page.groupHolder?.item?.id }
                                        )
                                        paginator.onPagesChanged()
                                        paginator.activityLauncher.invoke()?.let { hidingActivity ->
                                            FLToast.show(hidingActivity, hidingActivity.getString(R.string.hidden_item_text_hidden))
                                        }
                                    }
                                }
                            }
                            .subscribe()
            )
        }
    }

    /**
     * Ignored in magazine mode. The view's tag must hold a FeedItem; a null tag or a section cover
     * only logs a warning. Opening the item passes the paginator's tracker snapshot, and then the
     * tap is counted and any ad on the item's parent group is tracked.
     */
    override fun onClick(view: View) {
        if (!FlipboardManager.instance.isMagazineMode) {
            val item = view.tag as FeedItem?
            if (item != null && !item.isSectionCover) {
                getActivity()?.let { activity ->
                    SectionNavigator.openItem(item, section, paginator.pages,
                            paginator.usageTracker.snapshot(), activity, false, view)
                    usageTracker.tapCount += 1
                    item.parentGroup?.flintAd?.let { ad ->
                        ImpressionTracker.adTracker.track(ad)
                    }
                }
            } else {
                SectionUtil.getLog().warning("View had a null tag or item is section cover, can't handle click")
            }
        }
    }

    /**
     * visible is set before the enter is logged, so app-state events seen from now on are acted
     * on.
     */
    private fun resumeSection() {
        visible = true
        paginator.setActive(true)
        this.logSectionEnter()
    }

    /**
     * compareAndSet lets only the first call after an exit log anything. It records enterTime and
     * sends both a usage enter event and a "section_enter" analytics event; the title and feed
     * type are added only when non-null.
     */
    private fun logSectionEnter() {
        if (sectionEntered.compareAndSet(false, true)) {
            with(usageTracker) {
                val nav = navFrom
                enterTime = SystemClock.elapsedRealtime()

                val event = UsageManager.create(EventCategory.section, EventAction.enter, section)
                event.set(CommonEventData.nav_from, nav)
                event.submit()

                FlipboardManager.instance.analytics.logEvent("section_enter", Bundle().apply {
                    putString("item_id", section.feed.remoteid)
                    putString("source", nav)
                    section.title()?.let { title -> putString("item_name", title) }
                    section.feed.feedType?.let { feedType -> putString("content_type", feedType) }
                })
            }
        }
    }

    /**
     * Passing originalNavFrom means that after this exit the next enter reports the original
     * nav-from.
     */
    private fun pauseSection() {
        paginator.setActive(false)
        visible = false
        this.logSectionExit(originalNavFrom)
    }

    /**
     * Only logs when an enter is outstanding. A paused tracker is resumed first, then the viewed
     * event is built from the tracker's counts. Afterwards the tracker is replaced, navFrom
     * becomes newNavFrom and every page is marked as not new.
     */
    private fun logSectionExit(newNavFrom: String) {
        if (sectionEntered.compareAndSet(true, false)) {
            with(usageTracker) {
                if (paused) {
                    resume()
                }

                UsageEvent.create(EventAction.viewed, EventCategory.section).apply {
                    set(CommonEventData.section_id, section.feed.remoteid)
                    set(CommonEventData.partner_id, section.meta.partnerId)
                    set(CommonEventData.item_density_override, section.itemDensityOverride())
                    set(CommonEventData.ad_type, section.adType)
                    set(CommonEventData.referring_section_id, section.referringSectionId)
                    set(CommonEventData.nav_from, navFrom)
                    set(CommonEventData.type, section.feed.feedType)
                    set(CommonEventData.layout_time_spent, layoutTime())
                    set(CommonEventData.tap_count, tapCount)
                    set(CommonEventData.number_items, items.size)
                    set(CommonEventData.flip_count, flipCount)
                    // Total time is layout time plus view time; it is sent only from 0 to
                    // 43,200,000 inclusive. For example, 60,000 + 5,000 = 65,000 is sent, while a
                    // negative total or 50,000,000 only logs a warning and a performance event.
                    val time = layoutTime() + viewTime
                    if (time <= 43200000L && time >= 0) {
                        set(CommonEventData.time_spent, time)
                    } else {
                        Logger.main.warn("time_spent in section is too high/low to be accurate")
                        AppUsageManager.logPerformanceEvent(EventAction.unwanted, "invalid_time_spent_in_section")
                    }
                    // Paywall status and access level are added only for partners that Account
                    // reports as paywalled.
                    if (Account.isPaywalled(section.partnerId())) {
                        val account = FlipboardManager.instance.account
                        val partnerId = section.partnerId()
                        set(CommonEventData.partner_paywall_status, account.paywallStatus(partnerId))
                        set(CommonEventData.partner_paywall_access_level, account.paywallAccessLevel(partnerId))
                    }
                    submit()
                }

                // This replaces the field; the with block keeps the old tracker as its receiver
                // until the block ends.
                usageTracker = SectionViewUsageTracker()
                navFrom = newNavFrom

                paginator.pages.forEach { it.isNew = false }
            }

        }
    }

    /**
     * Returns true for each recognised menu id even when no activity is available and nothing
     * happens; unknown ids return false.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.section_to_top) {
            flipViewInterface.setCurrentItem(0, true)
            return true

        } else if (itemId == R.id.section_flip_into) {
            // Flip-into first fetches a short URL and puts its second value in the section link's
            // source URL, then opens the flip-into flow with it.
            val activity = getActivity() as FlipboardActivity
            FlipboardManager.instance.flapClient.getShortUrl(activity, section.feed.remoteid,
                    section.title(), section.feed.imageUrl, false)
                    .doOnNext { idAndLink ->
                        ConversionHelper.sectionToFeedSectionLink(section, section.feed.feedType).apply {
                            sourceURL = idAndLink.second
                        }.let { sectionLink ->
                            UserActions.flipInto(activity, activity.rootLayout,
                                    section, FeedItem(sectionLink), "layout")
                        }
                    }
                    .subscribe(FlipboardSubscriber())
            return true
        } else if (itemId == R.id.menu_flip_compose) {
            UsageManager.createGeneralEvent("flip_compose").submit()
            getActivity()?.let { activity ->
                ActivityUtil.openFlipCompose(activity, section.meta.profileSectionLink, section.feed.remoteid)
            }
            return true
        } else if (itemId == R.id.section_open_search) {
            // Search opens only on tablets, but the item is reported as handled on every device.
            if (FlipboardManager.instance.isTablet) {
                val intent = Intent(getActivity(), SearchTabletActivity::class.java)
                getActivity()?.let { activity ->
                    activity.startActivity(intent)
                }
            }
            return true

        } else if (itemId == R.id.section_open_content_drawer) {
            getActivity()?.let { activityNonNull ->
                ContentDrawerTabletActivity.start(activityNonNull, null, "simple_content_guide")
            }
            return true

        } else if (itemId == R.id.section_edit_magazine) {
            getActivity()?.let { activity ->
                SmartBoard.edit(activity, section, MethodEventData.overflow_menu, "layout")
            }
            return true

        } else if (itemId == R.id.section_sync_offline) {
            getActivity()?.let { activity ->
                SyncOffline(activity, listOf(section)).start()
            }
            return true
        } else if (itemId == R.id.section_remove_self_as_contributor) {
            getActivity()?.let { activityNonNull ->
                InviteActions.removeSelfAsContributor(activityNonNull, section)
            }
            return true
        } else if (itemId == R.id.section_block_user_toggle) {
            getActivity()?.let { activity ->
                UserActions.toggleBlockUser(section, activity)
            }
            return true
        } else if (itemId == R.id.section_report_user) {
            getActivity()?.let { activity ->
                UserActions.ReportUser.report(activity, section.feed.userid, section.meta.authorUsername, section)
            }
            return true
        } else if (itemId == R.id.section_share_section) {
            // The share flow is bound to the activity lifecycle before it is subscribed.
            getActivity()?.let { activity ->
                FlipboardManager.instance.flapClient.getShortUrl(activity, section.feed.remoteid,
                        section.title(), section.feed.imageUrl, false)
                        .doOnNext(ShareSectionListener(activity, this))
                        .let { shortUrl -> ViewObservables.bindLifecycle(shortUrl, activity) }
                        .subscribe(FlipboardSubscriber())
            }
            return true
        } else if (itemId == R.id.section_item_prominence_override) {
            getActivity()?.let { activity ->
                val intent = Intent(activity, SettingsDensityActivity::class.java)
                intent.putExtra("sid", section.feed.remoteid)
                activity.startActivity(intent)
            }
            return true
        }
        return false
    }

    /**
     * Returns null when the paginator cannot save, and restoreState then treats the missing bundle
     * as nothing to restore. The keys written here are the ones restoreState reads.
     */
    fun saveState(): Bundle? {
        FlipboardManager.instance.debugState.breadcrumbs.add("save_state_for_" + section.feed.remoteid)
        return if (paginator.canSaveState()) {
            Bundle().apply {
                putBundle("paginator", paginator.saveBundle())
                putInt("section_page_index", flipViewInterface.currentItem)
            }
        } else {
            null
        }
    }

    /**
     * Stops the paginator's tracker, cancels its refresh, removes both listeners and ends every
     * subscription. If the section is still visible it pauses last, which logs the exit event.
     */
    fun destroy() {
        with(paginator) {
            sectionLog.debug("Destroying paginator " + this)
            usageTracker.stop()
            refreshSubscription?.unsubscribe()
            refreshSubscription = null
        }
        val viewTreeObserver = flipView.viewTreeObserver
        if (viewTreeObserver != null) {
            viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }
        flipView.removeOnStateChangedListener(pageChangeListener)
        for (subscription in subscriptions) {
            subscription.unsubscribe()
        }
        subscriptions.clear()
        if (visible) {
            this.pauseSection()
        }
    }

    fun onPageboxClick(view: View) {
        println("Clicked $view")
    }

}
