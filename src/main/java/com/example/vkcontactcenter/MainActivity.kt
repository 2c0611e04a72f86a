/*
 * Runs the single screen of the contact-centre client, turning each button into a background call
 * to ContactCenterApi and showing its result in the status line, the communities spinner or the
 * conversations text. Every call goes through work, which runs the task on the IO dispatcher
 * inside the activity's MainScope and hands the result back on the main thread. A failure shows up
 * as the status text. The session token, the server URL and the push token are kept in shared
 * preferences, so a kept session skips the sign-in form at start. A community id from a
 * notification intent is held in openCommunityId until a loaded community list contains it, and
 * then that community is selected.
 */
package com.example.vkcontactcenter

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.example.vkcontactcenter.VkFirebaseMessagingService.Companion.DEFAULT_SERVER_URL
import com.example.vkcontactcenter.VkFirebaseMessagingService.Companion.EXTRA_OPEN_COMMUNITY_ID
import com.example.vkcontactcenter.VkFirebaseMessagingService.Companion.KEY_FCM_TOKEN
import com.example.vkcontactcenter.VkFirebaseMessagingService.Companion.KEY_SERVER_URL
import com.example.vkcontactcenter.VkFirebaseMessagingService.Companion.KEY_SESSION_TOKEN
import com.example.vkcontactcenter.VkFirebaseMessagingService.Companion.PREFS_NAME
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
    /**
     * These fields are public and the activity is passed whole to the block and coroutine classes,
     * so they can read and set the session, the API client and the billing data. The tests read
     * sessionToken and billingStatus directly.
     */
    lateinit var api: ContactCenterApi
    var sessionToken = ""
    var billingStatus: BillingStatus? = null
    var billingPlans: List<BillingPlan> = emptyList()

    /**
     * Cancelled in onDestroy, which stops pending requests and the OAuth polling loop together
     * with the screen.
     */
    private val scope = MainScope()
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
    private lateinit var statusView: TextView
    private lateinit var communitiesView: Spinner
    private lateinit var communities: ArrayAdapter<Community>
    private lateinit var conversationsView: TextView
    // The community that a tapped push notification opens once the list is loaded.
    private var openCommunityId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusView = findViewById(R.id.status)
        conversationsView = findViewById(R.id.conversations)
        communitiesView = findViewById(R.id.communities)
        // The backing list must be mutable, because showCommunities calls clear and addAll on the
        // adapter, and those change this list in place.
        communities = ArrayAdapter<Community>(this, android.R.layout.simple_spinner_item, mutableListOf())
        communities.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        communitiesView.adapter = communities
        communitiesView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A null item ends the handler. Selecting a community, whether by a tap or by
                // setSelection, loads its conversations without a sync.
                loadConversations(communities.getItem(position) ?: return)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        // The field is filled before the client is built from it, so the first calls, such as the
        // version check, go to the saved URL or to DEFAULT_SERVER_URL.
        findViewById<EditText>(R.id.server_url).setText(prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL))
        api = ContactCenterApi(input(R.id.server_url))
        sessionToken = prefs.getString(KEY_SESSION_TOKEN, "").orEmpty()
        onClick(R.id.sign_in) { signIn() }
        onClick(R.id.connect) {
            // The block's result has to be the connect result paired with the fresh community
            // list, which is what showConnected takes.
            withSelected { community -> work({ ConnectExistingCommunityBlock(this, community)() }, ::showConnected) }
        }
        onClick(R.id.connect_by_key) { connectByKey() }
        onClick(R.id.connect_oauth) {
            withSelected { community ->
                work({ RequestCommunityOAuthBlock(this, community)() }) { start ->
                    openPage(start.authorizeUrl)
                    status("Разрешите доступ на странице VK")
                    // The browser page is opened first and then the grant is polled by its state
                    // until it is done, expired or failed.
                    followCommunityOAuth(start.state)
                }
            }
        }
        onClick(R.id.save_callback) {
            withSelected { community ->
                val confirmation = input(R.id.callback_confirmation)
                work({ SaveCallbackConfirmationBlock(this, community, confirmation)() }) {
                    status("Строка подтверждения сохранена")
                }
            }
        }
        onClick(R.id.setup_push) {
            withSelected { community ->
                work({ api.autoSetupPush(sessionToken, community.id) }) { result ->
                    status("Push: ${result.mode}\n${result.callbackUrl}\n" +
                        "Не хватает событий: ${result.missingEvents.joinToString().ifBlank { "нет" }}")
                }
            }
        }
        onClick(R.id.disconnect) {
            withSelected { community ->
                work({
                    api.deleteCommunity(sessionToken, community.id)
                    api.loadCommunities(sessionToken)
                }) {
                    showCommunities(it)
                    status("Сообщество отключено")
                }
            }
        }
        onClick(R.id.sync) {
            withSelected { community ->
                work({
                    // The sync runs first. The conversations are then loaded with sync = true, and
                    // a non-blank syncError is also put in the status line.
                    api.syncCommunity(sessionToken, community.id)
                    api.loadConversations(sessionToken, community.id, sync = true)
                }) { result ->
                    showConversations(result)
                    if (result.syncError.isNotBlank()) status(result.syncError)
                }
            }
        }
        onClick(R.id.plans) { showBillingDialog() }

        // Without this permission Android 13+ drops every push that the service posts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        checkAppVersion()
        // The extra is 0 when the activity was not opened from a notification, and 0 means there
        // is no community to open.
        openCommunityId = intent.getLongExtra(EXTRA_OPEN_COMMUNITY_ID, 0L)
        if (sessionToken.isNotBlank()) {
            // Passing null makes onSignedIn fetch the communities, because at start none are
            // loaded.
            onSignedIn(null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so later reads of intent see the notification that
        // brought the screen forward.
        setIntent(intent)
        openCommunityId = intent.getLongExtra(EXTRA_OPEN_COMMUNITY_ID, 0L)
        if (openCommunityId > 0L && sessionToken.isNotBlank()) {
            reloadCommunities()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    fun status(text: String) {
        statusView.text = text
    }

    /**
     * Fills the billing dialog. The e-mail field is prefilled from billingStatus only while it is
     * blank, so typed text is kept. Any status message is shown, and there is one button per plan.
     * A tap creates an order with the trimmed e-mail. On success the dialog is closed and the
     * payment page opened. On failure the dialog stays open and work puts the server's message in
     * the status line.
     */
    fun renderBillingPlans(planColumn: LinearLayout, emailInput: EditText, dialog: AlertDialog, plans: List<BillingPlan>) {
        if (emailInput.text.isBlank()) {
            emailInput.setText(billingStatus?.email.orEmpty())
        }
        billingStatus?.message?.takeIf { it.isNotBlank() }?.let(::status)
        // The column is emptied first, so rendering again does not repeat the plan buttons.
        planColumn.removeAllViews()
        for (plan in plans) {
            planColumn.addView(Button(this).apply {
                text = plan.toString()
                setOnClickListener {
                    val email = emailInput.text.toString().trim()
                    work({ CreateBillingOrderBlock(this@MainActivity, plan, email)() }) { order ->
                        dialog.dismiss()
                        openPage(order.paymentUrl)
                        status("Заказ №${order.id} создан: оплатите его на открывшейся странице")
                    }
                }
            })
        }
    }

    private fun showBillingDialog() {
        val emailInput = EditText(this).apply {
            hint = "E-mail для чека"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val planColumn = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(emailInput)
            addView(planColumn)
        }
        // The dialog is shown empty at once. The launched coroutine fills its plan column once the
        // plans arrive.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.plans)
            .setView(content)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        scope.launch { ShowBillingDialogCoroutine(this@MainActivity, planColumn, emailInput, dialog)() }
    }

    private fun checkAppVersion() {
        work({ api.loadAppVersion() }) { info ->
            val own = packageManager.getPackageInfo(packageName, 0).longVersionCode
            status(
                when {
                    // An update is required when the server forces it, when the installed code is
                    // below the minimum, or when it lags by at least requiredUpdateDelta. For
                    // example, installed 3, published 5 and a delta of 2 give 5 - 3 = 2 >= 2, so
                    // an update is required. With a delta of 3, the newer-version branch is taken
                    // instead.
                    info.forceUpdate || own < info.minSupportedVersionCode ||
                        info.versionCode - own >= info.requiredUpdateDelta ->
                        "Нужно обновить приложение до версии ${info.versionName}"
                    info.versionCode > own -> "Доступна новая версия ${info.versionName}"
                    else -> "Установлена последняя версия"
                }
            )
        }
    }

    private fun signIn() {
        val server = input(R.id.server_url)
        val vkToken = input(R.id.vk_token)
        // The URL is saved and the client rebuilt before login, so login and every later call go
        // to the server just typed. The session is stored only if login succeeds.
        prefs.edit().putString(KEY_SERVER_URL, server).apply()
        api = ContactCenterApi(server)
        work({ api.loginWithVkToken(vkToken) }) { auth ->
            sessionToken = auth.sessionToken
            prefs.edit().putString(KEY_SESSION_TOKEN, sessionToken).apply()
            onSignedIn(auth.communities)
        }
    }

    private fun onSignedIn(loaded: List<Community>?) {
        findViewById<View>(R.id.sign_in_form).visibility = View.GONE
        // Login already returns the communities, so they are fetched again only when none were
        // given.
        if (loaded == null) reloadCommunities() else showCommunities(loaded)
        val pushToken = prefs.getString(KEY_FCM_TOKEN, "").orEmpty()
        // A push token saved earlier by the messaging service is registered with the server now
        // that there is a session.
        if (pushToken.isNotBlank()) {
            scope.launch { RegisterFcmTokenCoroutine(this@MainActivity, pushToken)() }
        }
    }

    private fun reloadCommunities() {
        work({ api.loadCommunities(sessionToken) }, ::showCommunities)
    }

    private fun showCommunities(loaded: List<Community>) {
        // A pending notification target wins over the current selection. For example, with
        // openCommunityId 102 and community 101 selected, the list is searched for 102.
        val selectedId = openCommunityId.takeIf { it > 0L } ?: (communitiesView.selectedItem as Community?)?.id
        communities.clear()
        communities.addAll(loaded)
        val index = loaded.indexOfFirst { it.id == selectedId }
        // When the id is not in the list, openCommunityId is left set, so a later reload that
        // contains it can still open it.
        if (index < 0) return
        // A new selection loads its conversations through the listener; the same one does not.
        if (openCommunityId > 0L && index == communitiesView.selectedItemPosition) {
            loadConversations(loaded[index])
        }
        // The target is cleared before selecting, so later reloads keep the person's own
        // selection.
        openCommunityId = 0L
        communitiesView.setSelection(index)
    }

    private fun connectByKey() {
        val link = input(R.id.community_link)
        val key = input(R.id.community_key)
        work({
            // The link is resolved to a community id first. The connect result is then paired with
            // a fresh list, in the order showConnected unpacks.
            val resolved = api.resolveCommunity(sessionToken, link)
            api.connectCommunity(sessionToken, resolved.id, key) to api.loadCommunities(sessionToken)
        }, ::showConnected)
    }

    private fun showConnected(connected: Pair<ConnectCommunityResult, List<Community>>) {
        val (result, loaded) = connected
        showCommunities(loaded)
        // Blank parts are dropped, so an empty messagesWarning adds no empty second line.
        status(
            listOf("${result.community.name}: подключено (${result.connectionMode})", result.messagesWarning)
                .filter { it.isNotBlank() }
                .joinToString("\n")
        )
    }

    // Follows the grant every few seconds while it is pending; the scope ends with the screen.
    private fun followCommunityOAuth(state: String) {
        work({ api.communityOAuthStatus(sessionToken, state) }) { oauth ->
            when (oauth.status) {
                "pending" -> scope.launch {
                    delay(OAUTH_POLL_MILLIS)
                    followCommunityOAuth(state)
                }
                "done" -> {
                    // Falls back to the raw communityId when the reply has no community object.
                    status("Сообщество подключено: ${oauth.community?.name ?: oauth.communityId}")
                    reloadCommunities()
                }
                "expired" -> status("Время на подключение истекло, начните заново")
                else -> status(oauth.error.ifBlank { "Не удалось подключить сообщество" })
            }
        }
    }

    private fun loadConversations(community: Community) {
        work({ api.loadConversations(sessionToken, community.id, sync = false) }, ::showConversations)
    }

    private fun showConversations(result: ConversationsResult) {
        // Each conversation is a header line with title, time and any unread count, then its last
        // message. Outgoing messages get a "Вы:" prefix and their delivery status. With no
        // conversations, the text becomes the syncError instead.
        conversationsView.text = result.conversations.joinToString("\n\n") { conversation ->
            val unread = if (conversation.unreadCount > 0) " · непрочитанных: ${conversation.unreadCount}" else ""
            val last = if (conversation.lastMessageDirection == "outgoing") {
                "Вы: ${conversation.lastMessageText} (${conversation.lastMessageDeliveryStatus})"
            } else {
                conversation.lastMessageText
            }
            "${conversation.title} · ${conversation.lastMessageAt}$unread\n$last"
        }.ifEmpty { result.syncError }
    }

    private fun withSelected(action: (Community) -> Unit) {
        val community = communitiesView.selectedItem as Community?
        if (community == null) status("Сначала войдите и выберите сообщество") else action(community)
    }

    // Runs the task off the main thread; its result comes back here, its failure as the status.
    private fun <T> work(task: suspend () -> T, done: (T) -> Unit) {
        scope.launch {
            // Only the task runs on the IO dispatcher. done and status run on the main scope's
            // thread, where the views may be touched. A failure without a message shows a fixed
            // fallback text.
            runCatching { withContext(Dispatchers.IO) { task() } }
                .onSuccess(done)
                .onFailure { status(it.message ?: "Ошибка сервера") }
        }
    }

    private fun openPage(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Values are trimmed, so surrounding spaces never reach the server.
     */
    private fun input(id: Int): String = findViewById<EditText>(id).text.toString().trim()

    private fun onClick(id: Int, action: () -> Unit) {
        findViewById<View>(id).setOnClickListener { action() }
    }

    private companion object {
        /**
         * The wait in milliseconds between two OAuth status checks.
         */
        const val OAUTH_POLL_MILLIS = 3_000L
    }
}
