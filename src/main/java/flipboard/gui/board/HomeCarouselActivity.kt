/*
 * Runs the home screen as a horizontally paged carousel of sections, backed by
 * HomeCarouselPagerAdapter, with a header and a peek sheet for search, contents, notifications and
 * profile. Section lists come from SectionRepository.observeSections through processSectionId,
 * which swaps the adapter's sections and picks the page to show; every repository event re-runs
 * it. Choosing a topic creates or wraps a section, adds it to the repository and stores it in
 * pendingNewSection. The next Resumed event, once the first section load has completed, slides the
 * pager to that section, may personalize or sync it, and may prompt for another board.
 * scrollLocked disables the header and pager together during onboarding, and saved state restores
 * the shown section only when it is recent.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsActivity
import flipboard.app.R
import flipboard.create_magazine.RESULT_KEY_MAGAZINE_ID
import flipboard.create_magazine.RESULT_KEY_RAISED_MAGAZINE
import flipboard.create_magazine.RESULT_KEY_SHADOWING_ITEMS
import flipboard.gui.ActionDialog
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.bindView
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.ProgressDialogFragment
import flipboard.gui.discovery.DiscoverySearchPresenter
import flipboard.gui.notifications.NotificationsPresenter
import flipboard.gui.personal.TocView as PersonalTocPresenter
import flipboard.gui.section.SectionPagerAdapter as SectionViewAdapter
import flipboard.io.SectionRepository
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.ConfigManager
import flipboard.service.DuplicateBoardException
import flipboard.service.ExperimentConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SessionTracker
import flipboard.service.User
import flipboard.toolbox.ActivityEventBus
import flipboard.toolbox.Format
import flipboard.toolbox.getStringExtraSafe
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.IterableFlattener
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageLogger
import flipboard.util.ActivityUtil
import flipboard.util.Prefs
import flipboard.util.RxUtil
import flipboard.util.ToastUtil
import flipboard.util.UsageEventUtil
import rx.Observable
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class HomeCarouselActivity : FlipboardActivity() {

    /**
     * Retry set when an anonymous user is sent to log in from handleTopicSelected; run once by
     * onResumeFinished and dropped when that login returns a non-OK result.
     */
    private var pendingAction: (() -> Unit)? = null
    lateinit var homeCarouselPagerAdapter: HomeCarouselPagerAdapter
    /**
     * Locking disables header taps and pager swiping as one, and the back handler then lets
     * default back handling run. It is set when the onboarding state is 2 and cleared only when
     * the add-another-board prompt is closed.
     */
    private var scrollLocked = false
        set(value) {
            field = value
            headerView.isEnabled = !value
            viewPager.setScrollEnabled(!value)
        }
    /**
     * Becomes true only when an observeSections stream completes; until then, resume events leave
     * pendingNewSection alone.
     */
    private var initialSectionsLoaded = false
    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        // Starts at 0, the page treated as selected before the first onPageSelected call.
        private var selectedPosition = 0
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            val oldPos = selectedPosition
            // Repeated selection of the same page does nothing. Otherwise the old page's presenter
            // is deactivated, and the new one is activated only if the activity is active.
            if (oldPos != position) {
                homeCarouselPagerAdapter.getSectionPresenter(oldPos)?.setActive(false, false)
                homeCarouselPagerAdapter.getSectionPresenter(position)?.setActive(isActive(), false)
                selectedPosition = position
                if (position == HOME_PAGE_POSITION) {
                    // Only onboarding state 1 is moved to 3 on reaching the home page; any other
                    // state is left as it is.
                    if (Prefs.getOnboardingState() == 1) {
                        Prefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)
                    }
                } else if (position == homeCarouselPagerAdapter.count - 1 && homeCarouselPagerAdapter.boardCreationPage != null) {
                    trackBoardCreationPageShown()
                }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }
    /**
     * Written inside the background add-section stream of handleTopicSelected and consumed once by
     * applyPendingNewSection.
     */
    private var pendingNewSection: NewlyAddedSection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hand over to the other home screen and leave the carousel
        if (FlipboardManager.instance.isLegacyHomeEnabled()) {
            // The current intent's extras are copied so that a navigation target still reaches the
            // other home screen.
            val intent = ActivityUtil.getHomeIntent(this)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtras(getIntent())
            startActivity(intent)
            finish()
            return
        }

        var restoredSectionId: String? = null
        var restoredPresenterState: Pair<Int, Bundle>? = null

        savedInstanceState?.apply {
            val timestamp = getLong("saved_section_id_timestamp")
            // Saved values are used only if the save is younger than MaxStateRestoreAgeSeconds.
            // For example, with a limit of 300 s, a save made 200,000 ms ago passes (200,000 <
            // 300,000), but one made 400,000 ms ago is ignored and the default section is used.
            if (SystemClock.elapsedRealtime() - timestamp < ConfigManager.getAppConfig().MaxStateRestoreAgeSeconds * 1000L) {
                restoredSectionId = getString("saved_section_id")
                getBundle("section_presenter")?.let {
                    restoredPresenterState = Pair(getInt("section_presenter_page"), it)
                }
            }
        }

        showHeader()

        setContentView(R.layout.home_carousel)

        // Tracks whether the header wrapper or the pager is on top, so bringToFront is called only
        // when the order must change.
        var headerInFront = true

        // The first callback routes topic picks to handleTopicSelected. The second gets a section
        // and a progress value: exactly 1f raises the header, and any other value raises the pager
        // and may start a follow-discovery load.
        homeCarouselPagerAdapter = HomeCarouselPagerAdapter(
            this,
            viewPager,
            headerView,
            slidingTitleLayout,
            { handleTopicSelected(it) },
            { section, progress ->
                if (progress == 1f && !headerInFront) {
                    headerViewWrapper.bringToFront()
                    headerInFront = true
                } else if (progress != 1f && headerInFront) {
                    viewPager.bringToFront()
                    headerInFront = false
                    val containsTopic = ExperimentConfigManager.getConfig().FollowDiscoveryTopicWhiteList.contains(section.meta.rootTopic)
                    // The interval is configured in seconds and compared in milliseconds. With
                    // 3600 s and a last showing at T, a load happens only once the clock passes T
                    // + 3,600,000.
                    val refreshIntervalPassed = System.currentTimeMillis() > section.meta.lastShownFollowDiscoveryTimeMillis + TimeUnit.SECONDS.toMillis(ExperimentConfigManager.getConfig().FollowDiscoveryInjectionMinimumRefreshInterval)
                    if (containsTopic && refreshIntervalPassed) {
                        // Load the publisher suggestions shown for follow discovery
                        FlipboardManager.instance.flap.client.getContentGuide(section.tocSection.remoteid)
                            .subscribeOnIo()
                            .doOnNext { response ->
                                val publishers = response.groups.firstOrNull { it.groupid == "publishers" }
                                // If there is no "publishers" group, or it has no sections, the
                                // section gets an empty list rather than keeping the old items.
                                section.followDiscoveryItems = publishers?.sections?.map { Section.DiscoveryItem(it) } ?: emptyList()
                            }
                            .subscribe(ObserverAdapter())
                    }
                }
            }
        )
        // Handed to the adapter before it is attached to the pager, together with the page index
        // saved with it.
        homeCarouselPagerAdapter.restoredPresenterState = restoredPresenterState
        viewPager.adapter = homeCarouselPagerAdapter
        viewPager.pageMargin = resources.getDimensionPixelOffset(R.dimen.item_space)
        viewPager.setPageMarginDrawable(R.color.white)
        swipeBackEnabled = false

        headerView.setSettingsClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        headerView.setFindFriendsClickListener { ActivityUtil.openFindFriends(this, FlipboardManager.instance.user.uid, "profile") }
        headerView.setNotificationsClickListener { showNotificationsSheet() }
        // Builds a full-size frame around a search presenter, shows it in the peek sheet, and
        // tells the presenter when the sheet is dismissed.
        headerView.setSearchClickListener {
            val lay = FrameLayout(this).apply {
                setBackgroundResource(R.color.background_light)
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            val searchPresenter = DiscoverySearchPresenter(this, lay)
            lay.addView(searchPresenter.contentView)
            peekSheet.setPeekSheetTranslation(peekSheet.height.toFloat())
            peekSheet.showWithSheetView(lay, SheetViewTransformer())
            searchPresenter.start()
            peekSheet.addOnSheetDismissedListener { searchPresenter.onDismissed() }
        }
        headerView.setTocClickListener { showTocSheet() }
        headerView.setProfileClickListener { showPersonalSheet() }
        headerView.setLogoClickListener {
            // Logs which kind of page the logo was tapped from, then returns to the home page.
            val shownPageName = if (homeCarouselPagerAdapter.isFindYourPassionPage(viewPager.currentItem)) "find_your_passion" else "home_carousel"
            UsageEvent.create(UsageEvent.EventAction.tap_logo, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.nav_from, shownPageName)
                    .submit()
            viewPager.setCurrentItem(HOME_PAGE_POSITION)
        }

        // A navigation target in the intent takes precedence over the restored section id.
        handleIntent(intent, restoredSectionId)
        backPressedHandler = object : FlipboardActivity.BackHandler {
            // Order matters: an open sheet is closed first. When scrolling is locked or the home
            // page is already shown, false hands the press back to default handling; otherwise the
            // pager returns home and the press is consumed.
            override fun handle(): Boolean {
                return when {
                    peekSheet.isSheetShowing -> {
                        peekSheet.dismissSheet()
                        true
                    }
                    scrollLocked || viewPager.currentItem == HOME_PAGE_POSITION -> {
                        false
                    }
                    else -> {
                        viewPager.setCurrentItem(HOME_PAGE_POSITION)
                        true
                    }
                }
            }
        }
        if (intent.getStringExtraSafe("launch_from") == "widget") {
            UsageLogger.logAppLaunch(intent, Section.DEFAULT_SECTION_ID, null, null)
        }

        val user = FlipboardManager.instance.user
        // Syncs the user only when a sync is due at the current time.
        if (user.isSyncDue(System.currentTimeMillis())) {
            user.sync(null)
        }
        // Bound to the activity's lifetime. Feedback actions show a toast, and a muted source gets
        // a dialog whose negative button unmutes it.
        RxUtil.bindToActivity(user.itemActionBus.events(), this).subscribe { event ->
            when (event.action) {
                User.ItemAction.DISINTEREST, User.ItemAction.OFF_TOPIC ->
                    ToastUtil.show(getToastContainer(), this, R.string.thank_you_feedback, null)
                User.ItemAction.FLAGGED_ITEM ->
                    ToastUtil.show(getToastContainer(), this, R.string.hidden_item_text_marked_inappropriate, null)
                User.ItemAction.MUTED_ITEM -> {
                    val title = Format.format(resources.getString(R.string.source_muted_title_format), event.item.sourceDomain)
                    val subtitle = Format.format(resources.getString(R.string.source_muted_subtitle_format), event.item.sourceDomain)
                    val prompt = ActionDialog.create(this, title, subtitle, cancelable = true)
                    prompt.setPositiveButton(R.string.hint_flip_directions_dismiss)
                    prompt.setNegativeButton(R.string.undo_button) { user.unmuteSource(event.item) }
                    prompt.show()
                }
                else -> {
                }
            }
        }
        // Re-runs processSectionId with no id, so the pager keeps its last page or its previous
        // section after the list changes.
        RxUtil.bindToActivity(SectionRepository.events.observe(), this).subscribe { processSectionId() }
        if (Prefs.getOnboardingState() == 2) scrollLocked = true
        val now = SystemClock.elapsedRealtime()
        // Refreshes the section list only when more than refreshIntervalMillis (900,000 ms) has
        // passed since the stored time. A second creation ten minutes later skips the refresh.
        if (now - lastSectionListRefreshTime > refreshIntervalMillis) {
            SectionRepository.refreshSections()
            lastSectionListRefreshTime = now
        }
        viewPager.addOnPageChangeListener(pageChangeListener)
        // On each Resumed event for this same activity instance, a pending new section is applied,
        // but only after the first section load has completed.
        RxUtil.bindToActivity(
            ActivityEventBus.events()
                .filter { it is ActivityEventBus.Event.Resumed && it.activity === this }
                .doOnNext { if (initialSectionsLoaded) applyPendingNewSection() },
            this
        ).subscribe()
    }

    /**
     * Shows the profile view in a full-size light frame inside the peek sheet.
     */
    private fun showPersonalSheet() {
        val lay = FrameLayout(this@HomeCarouselActivity).apply {
            setBackgroundResource(R.color.background_light)
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        lay.addView(ProfileSheetView(this))
        peekSheet.setPeekSheetTranslation(peekSheet.height.toFloat())
        peekSheet.showWithSheetView(lay, SheetViewTransformer())
    }

    private fun showTocSheet() {
        // Inflated with peekSheet as parent so layout params resolve, but it is not attached; the
        // sheet adds it when shown.
        val lay = layoutInflater.inflate(R.layout.toc_sheet, peekSheet, false) as ViewGroup
        val tocPresenter = PersonalTocPresenter(this@HomeCarouselActivity, { this })
        lay.findViewById<View>(R.id.sheet_refresh_button).apply {
            setOnClickListener {
                // Mark every section stale so the refresh reloads them all
                for (section in FlipboardManager.instance.cachedSections) {
                    section.lastRefreshTime = 0L
                }
                // The refresh treats every section as stale because the loop above zeroed each
                // cached lastRefreshTime.
                tocPresenter.refreshStaleSections(true)
            }
        }
        // A height of 0 with weight 1 lets the contents list take the space the linear sheet
        // layout leaves over.
        lay.addView(tocPresenter.contentView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        peekSheet.setPeekSheetTranslation(peekSheet.height.toFloat())
        peekSheet.showWithSheetView(lay, SheetViewTransformer())
        // Each opening of the contents sheet logs an enter event of type "all".
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).apply {
            set(UsageEvent.CommonEventData.type, "all")
        }.submit()
    }

    private fun showNotificationsSheet() {
        val lay = FrameLayout(this@HomeCarouselActivity).apply {
            setBackgroundResource(R.color.background_light)
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // The dismissed listener lets the notifications presenter react when the sheet closes.
        val notificationsPresenter = NotificationsPresenter(this@HomeCarouselActivity, true)
        lay.addView(notificationsPresenter.contentView)
        peekSheet.setPeekSheetTranslation(peekSheet.height.toFloat())
        peekSheet.showWithSheetView(lay, SheetViewTransformer())
        peekSheet.addOnSheetDismissedListener { notificationsPresenter.onDismissed() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // New intents are handled only when peekSheet is set.
        if (peekSheet != null) handleIntent(intent)
    }

    /**
     * Sheet targets and the last-page target clear the id, so processSectionId keeps the current
     * page or the last page. A section target uses its extra. No target, or an unknown one, falls
     * back to the restored id and then to the default section.
     */
    private fun handleIntent(intent: Intent, restoredSectionId: String? = null) {
        var restoredId = restoredSectionId
        when (intent.getStringExtraSafe(EXTRA_NAV_TARGET)) {
            TARGET_NOTIFICATIONS -> {
                showNotificationsSheet()
                restoredId = null
            }
            TARGET_PROFILE -> {
                showPersonalSheet()
                restoredId = null
            }
            TARGET_TOC -> {
                showTocSheet()
                restoredId = null
            }
            TARGET_SECTION -> {
                restoredId = intent.getStringExtraSafe(EXTRA_SECTION_ID)
            }
            TARGET_LAST_PAGE -> {
                // Jumps without animation. The following processSectionId with a null id then
                // stays on the last page because wasOnLastPage is true.
                viewPager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
                restoredId = null
            }
            else -> {
                if (restoredId == null) restoredId = Section.DEFAULT_SECTION_ID
            }
        }

        processSectionId(restoredId)
    }

    override fun onResume() {
        super.onResume()
        SessionTracker.onActivityResumed(this)
    }

    override fun onResumeFinished() {
        super.onResumeFinished()

        // Runs the retry stored before login, such as a topic pick, then clears it so it runs only
        // once.
        pendingAction?.invoke()
        pendingAction = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Request code 1337 is the one handleTopicSelected passes to AccountLoginActivity.start.
        // On OK, the profile is refreshed and pendingAction is kept for onResumeFinished; any
        // other result drops it.
        if (requestCode == 1337) {
            if (resultCode == Activity.RESULT_OK) {
                headerView.refreshProfile(this)
            } else {
                pendingAction = null
            }
        } else if (requestCode == 1338 && resultCode == Activity.RESULT_OK && intent != null) {
            val remoteId = intent.getStringExtra(RESULT_KEY_MAGAZINE_ID)
            val isShadowingItem = intent.getBooleanExtra(RESULT_KEY_SHADOWING_ITEMS, false)
            val isRaisedMag = intent.getBooleanExtra(RESULT_KEY_RAISED_MAGAZINE, false)
            // Jumps to the last page first, then slides toward the magazine's position with a 0
            // argument.
            if (isShadowingItem) {
                viewPager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
                viewPager.slidePageTo(homeCarouselPagerAdapter.getPosition(remoteId), 0L)
            }
            if (isRaisedMag) {
                // The magazine is opened only when the user's magazines contain the returned id;
                // otherwise nothing happens.
                val ourMagazine = FlipboardManager.instance.user.magazines.find { it.remoteid == remoteId }
                ourMagazine ?: return
                BoardActions.openMagazine(ourMagazine, this, "magazine_create")
                return
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val section = getCurrentSection()
        // The timestamp uses the same elapsedRealtime clock that onCreate compares against
        // MaxStateRestoreAgeSeconds.
        outState.putString("saved_section_id", section?.tocSection?.remoteid)
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        // Presenter state is saved only when a flip view is current and the adapter has a
        // presenter at currentPosition, and the page index is saved with it.
        if (homeCarouselPagerAdapter.currentFlipView != null) {
            val sectionPresenter = homeCarouselPagerAdapter.getSectionPresenter(homeCarouselPagerAdapter.currentPosition)
            if (sectionPresenter != null) {
                outState.putBundle("section_presenter", sectionPresenter.saveState())
                outState.putInt("section_presenter_page", homeCarouselPagerAdapter.currentPosition)
            }
        }
    }

    private fun applyPendingNewSection() {
        // Consumes the pending section once, jumps to the last page and then slides to the new
        // section. With canPersonalize set, it runs the personalizer; otherwise it syncs the
        // section if needed. Both paths end in maybePromptAddAnotherBoard.
        val newSection = pendingNewSection ?: return
        val (remoteId, canPersonalize) = newSection
        pendingNewSection = null
        viewPager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
        viewPager.slidePageTo(homeCarouselPagerAdapter.getPosition(remoteId), 0L) {
            val section = homeCarouselPagerAdapter.getSection(viewPager.currentItem)
            if (canPersonalize && section != null) {
                section.personalizeOnOpen = true
                BoardPersonalizer.personalize(this, section, UsageEvent.MethodEventData.cover, "find_your_passion") {
                    maybePromptAddAnotherBoard()
                }
            } else {
                if (section != null && section.needsSync()) {
                    FlipboardManager.instance.flap.syncSection(section).subscribeOnIo().subscribe(ObserverAdapter())
                }
                maybePromptAddAnotherBoard()
            }
        }
    }

    private fun maybePromptAddAnotherBoard() {
        // Acts only during onboarding lock. It slides to the last page and then asks about another
        // board; cancel and both buttons unlock scrolling, and only the positive button logs
        // acceptance.
        if (scrollLocked) {
            viewPager.slidePageTo(homeCarouselPagerAdapter.count - 1, 0L) {
                val onPromptDone: () -> Unit = { scrollLocked = false }
                UsageLogger.logPromptShown(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                val prompt = ActionDialog.create(this, R.string.edu_want_to_add_another_magazine, R.string.edu_how_to_add_magazines_later, false)
                prompt.dialog.setOnCancelListener { onPromptDone() }
                prompt.setPositiveButton(R.string.add_another) {
                    UsageLogger.logPromptAccepted(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                    onPromptDone()
                }
                prompt.setNegativeButton(R.string.not_now_button) { onPromptDone() }
                prompt.show()
            }
        }
    }

    override fun getPageName(): String {
        // The when has no else branch, so every HomeCarouselPage subtype must be listed here.
        val page = homeCarouselPagerAdapter.pages[viewPager.currentItem]
        return when (page) {
            is HomeCarouselPage.CreateBoard -> "home_carousel_board_creation"
            is HomeCarouselPage.SectionItem -> "home_carousel_section"
        }
    }

    override fun getFeedItems(): List<FeedItem> {
        // Returns the items of the flip view's current page, or an empty list when there is no
        // current flip view or the page has no items.
        val flipView = homeCarouselPagerAdapter.currentFlipView ?: return ArrayList()
        val adapter = flipView.adapter as SectionViewAdapter
        return adapter.pages[flipView.currentItem].items ?: ArrayList()
    }

    override fun getCurrentSection(): Section? = homeCarouselPagerAdapter.getSection(viewPager.currentItem)

    override fun onBackPressedCompat() {
        onBackPressed()
    }

    /**
     * Anonymous users are asked to log in, with a retry stored for after login. Custom board info
     * opens board creation. A topic creates a board on the server, posts SectionAdded and logs it,
     * and logs an exit with success 0 on failure. Any other info is wrapped in a local Section.
     * All non-custom paths then add the section to the repository.
     */
    fun handleTopicSelected(boardTopicInfo: TopicInfo) {
        val user = FlipboardManager.instance.user
        if (user.isAnonymous()) {
            UsageLogger.logPromptShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val prompt = ActionDialog.create(this, R.string.create_account_prompt_title, R.string.create_account_prompt_smart_magazines)
            prompt.setPositiveButton(R.string.continue_button) {
                UsageLogger.logPromptAccepted(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                pendingAction = { handleTopicSelected(boardTopicInfo) }
                AccountLoginActivity.start(this, false, false, "boards", 1337)
            }
            prompt.setNegativeButton(R.string.not_now_button)
            prompt.show()
        } else {
            if (boardTopicInfo is BoardsRecyclerView.CustomBoardInfo) {
                BoardActions.openBoardCreation(this, true, "home_carousel")
            } else {
                val progress = ProgressDialogFragment()
                progress.setMessage(R.string.loading)
                progress.show(this, "creating_board")
                val section: Observable<Section>
                if (boardTopicInfo.isTopic()) {
                    section = FlipboardManager.instance.flap.client.createBoard(boardTopicInfo.title, boardTopicInfo.remoteid, listOf(boardTopicInfo.remoteid))
                        .map { Section(it.board) }
                        .doOnNext { createdSection ->
                            SectionRepository.events.post(SectionRepository.Event.SectionAdded(createdSection.tocSection.remoteid))
                            BoardActions.logBoardCreated("topical_board", 1, "home_carousel", createdSection.tocSection)
                        }
                        .doOnError {
                            UsageEventUtil.createBoardEvent(UsageEvent.EventAction.exit)
                                .set(UsageEvent.CommonEventData.success, 0)
                                .submit()
                        }
                } else {
                    section = Observable.just(Section(boardTopicInfo.remoteid, Section.SERVICE_FLIPBOARD, boardTopicInfo.title, boardTopicInfo.service, null, false))
                }
                section.subscribeOnIo()
                    .flatMap { createdSection ->
                        UsageEventUtil.createBoardEvent(UsageEvent.EventAction.exit)
                            .set(UsageEvent.CommonEventData.section_id, createdSection.tocSection.remoteid)
                            .set(UsageEvent.CommonEventData.success, 1)
                            .submit()
                        // Inside the add: during onboarding lock this logs activation and sets
                        // onboarding state 3. It also stores the new id, marking it personalizable
                        // only for topics whose customizationType is not "none".
                        SectionRepository.addSection(createdSection, "board_creation").doOnNext {
                            if (scrollLocked) {
                                UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch).submit()
                                Prefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)
                                FlipboardManager.instance.firebaseAnalytics.logEvent("activated", Bundle())
                            }
                            pendingNewSection = NewlyAddedSection(
                                createdSection.tocSection.remoteid,
                                boardTopicInfo.isTopic() && boardTopicInfo.customizationType != "none"
                            )
                        }
                    }
                    .observeOnMain()
                    .doOnTerminate { progress.dismiss() }
                    .doOnError { e ->
                        if (e is DuplicateBoardException) {
                            DuplicateBoardDialog.show(this, boardTopicInfo.title)
                        } else {
                            val errorDialog = AlertDialogFragment()
                            errorDialog.setTitle(R.string.compose_upload_failed_title)
                            errorDialog.setMessage(R.string.please_try_again_later)
                            errorDialog.show(this, "error_creating_board")
                            e.printStackTrace()
                        }
                    }
                    .subscribe(ObserverAdapter())
            }
        }
    }

    /**
     * Each emission replaces the adapter's sections, then picks a page. An explicit id is used if
     * the adapter finds it; else the pager stays on the last page if it was there; else it follows
     * the previous section. For example, if section X was at page 3 and the new list puts it at 1,
     * the pager moves to 1. The callback runs after the page is set.
     */
    private fun processSectionId(sectionId: String? = null, onSectionsSet: (() -> Unit)? = null) {
        SectionRepository.observeSections()
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { sections ->
                val wasOnLastPage = homeCarouselPagerAdapter.currentPosition == homeCarouselPagerAdapter.count - 1
                val previousSection = homeCarouselPagerAdapter.getSection(homeCarouselPagerAdapter.currentPosition)
                homeCarouselPagerAdapter.setSections(sections)
                if (sectionId != null) {
                    val position = homeCarouselPagerAdapter.getPosition(sectionId)
                    if (position != PagerAdapter.POSITION_NONE) {
                        viewPager.setCurrentItem(position, false)
                    }
                } else if (wasOnLastPage) {
                    viewPager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
                } else if (previousSection != null) {
                    val position = homeCarouselPagerAdapter.getPosition(previousSection.tocSection.remoteid, false)
                    // The found position must fall inside the new section list before the pager
                    // moves.
                    if (position >= 0 && position < sections.size) {
                        viewPager.setCurrentItem(position, false)
                    }
                }
                // Completion, not the first emission, sets initialSectionsLoaded.
                onSectionsSet?.invoke()
            }
            .doOnError { it.printStackTrace() }
            .doOnCompleted { initialSectionsLoaded = true }
            .subscribe(SubscriberAdapter())
    }

    /**
     * Views resolve by id, so they are usable only after setContentView in onCreate.
     */
    private val viewPager: HomeCarouselViewPager by bindView(R.id.home_carousel_viewpager)
    private val headerViewWrapper: View by bindView(R.id.home_carousel_header_wrapper)
    private val headerView: HomeCarouselHeaderView by bindView(R.id.home_carousel_header)
    private val slidingTitleLayout: SlidingTitleLayout by bindView(R.id.home_carousel_title_slider)

    /**
     * Typed navigation targets that createIntent turns into string extras; DefaultSectionNavTarget
     * is a SectionNavTarget fixed to the default section id.
     */
    sealed class NavTarget {
        class NotificationsTarget : NavTarget()
        class TocTarget : NavTarget()
        class PersonalTarget : NavTarget()
        class DefaultSectionNavTarget : SectionNavTarget(Section.DEFAULT_SECTION_ID)
        open class SectionNavTarget(val sectionId: String) : NavTarget()
        class LastPageTarget : NavTarget()
    }

    /**
     * Remote id of a just-added section, and whether it should be personalized when
     * applyPendingNewSection opens it.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    companion object {
        /**
         * 15 × 60 × 1000 = 900,000 ms, used by the section-list refresh in onCreate and by
         * refreshSection.
         */
        private val refreshIntervalMillis = 15 * 60 * 1000L

        @JvmStatic
        fun createIntent(context: Context, navFrom: String, navTarget: NavTarget?): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra(EXTRA_NAV_FROM, navFrom)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val target = when (navTarget) {
                is NavTarget.NotificationsTarget -> TARGET_NOTIFICATIONS
                is NavTarget.PersonalTarget -> TARGET_PROFILE
                is NavTarget.TocTarget -> TARGET_TOC
                is NavTarget.LastPageTarget -> TARGET_LAST_PAGE
                is NavTarget.SectionNavTarget -> {
                    intent.putExtra(EXTRA_SECTION_ID, navTarget.sectionId)
                    TARGET_SECTION
                }
                null -> null
            }
            intent.putExtra(EXTRA_NAV_TARGET, target)
            return intent
        }

        @JvmStatic
        fun refreshSection(section: Section) {
            SectionRepository.observeSections()
                .subscribeOnIo()
                .flatMap(IterableFlattener<Section>())
                .concatWith(Observable.from(FlipboardManager.instance.user.sections))
                .filter { SystemClock.elapsedRealtime() - it.lastRefreshTime > refreshIntervalMillis }
                .filter { it != section }
                .toList()
                .doOnNext { FlipboardManager.instance.refreshSections(it) }
                .subscribe(ObserverAdapter())
        }
    }
}
