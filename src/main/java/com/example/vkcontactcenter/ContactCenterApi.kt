/*
 * Wraps a JSON-over-HTTP backend for logging in with VK, managing connected communities, push,
 * billing and conversations. Each public method builds a path and JSON body, sends it through the
 * get, post or delete helpers, and maps the response into a data class. Every request goes through
 * open, which joins baseUrl and path and sets timeouts, then through readJson, which parses the
 * body and throws IllegalStateException carrying the server's error.message on any non-2xx status.
 * Authenticated calls send the session token from a login method as a Bearer header. All calls
 * block on network I/O.
 */
package com.example.vkcontactcenter

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps server role codes to Russian display labels for Community.toString; an unknown non-blank
 * role passes through unchanged and a blank one becomes "доступ".
 */
internal fun roleLabel(role: String): String {
    return when (role) {
        "owner" -> "владелец"
        "administrator" -> "администратор"
        "editor" -> "редактор"
        "developer" -> "разработчик"
        else -> role.ifBlank { "доступ" }
    }
}

/**
 * baseUrl may end with slashes, because open trims them before appending a path that starts with
 * "/".
 */
class ContactCenterApi(
    private val baseUrl: String
) {
    /**
     * Exchanges a VK access token for a backend session without any session token. A missing
     * "token" field makes getString throw JSONException, while a missing communities array yields
     * an empty list.
     */
    fun loginWithVkToken(vkAccessToken: String): AuthResult {
        val json = postJson(
            path = "/api/auth/vk-token",
            token = null,
            body = JSONObject().put("access_token", vkAccessToken)
        )

        return AuthResult(
            sessionToken = json.getString("token"),
            communities = parseCommunities(json.optJSONArray("communities") ?: JSONArray())
        )
    }

    /**
     * Sends the code, device ID, code verifier and state as given; the response is parsed the same
     * way as in loginWithVkToken.
     */
    fun loginWithVkCode(
        code: String,
        deviceId: String,
        codeVerifier: String,
        state: String
    ): AuthResult {
        val json = postJson(
            path = "/api/auth/vk-code",
            token = null,
            body = JSONObject()
                .put("code", code)
                .put("device_id", deviceId)
                .put("code_verifier", codeVerifier)
                .put("state", state)
        )

        return AuthResult(
            sessionToken = json.getString("token"),
            communities = parseCommunities(json.optJSONArray("communities") ?: JSONArray())
        )
    }

    /**
     * Sends only the code to a separate endpoint; the response is handled the same way as in the
     * other login methods.
     */
    fun loginWithVkOAuthCode(code: String): AuthResult {
        val json = postJson(
            path = "/api/auth/vk-oauth-code",
            token = null,
            body = JSONObject().put("code", code)
        )
        return AuthResult(
            sessionToken = json.getString("token"),
            communities = parseCommunities(json.optJSONArray("communities") ?: JSONArray())
        )
    }

    /**
     * An absent "communities" array gives an empty list rather than an error.
     */
    fun loadCommunities(sessionToken: String): List<Community> {
        val json = getJson("/api/me/communities", sessionToken)
        return parseCommunities(json.optJSONArray("communities") ?: JSONArray())
    }

    /**
     * Unauthenticated. Every field is optional, so an empty JSON object still yields blank
     * strings, zeros and false, except requiredUpdateDelta, which falls back to 4.
     */
    fun loadAppVersion(): AppVersionInfo {
        val json = getPublicJson("/api/app/version")
        return AppVersionInfo(
            versionName = json.optString("version_name", ""),
            versionCode = json.optInt("version_code", 0),
            minSupportedVersionCode = json.optInt("min_supported_version_code", 0),
            requiredUpdateDelta = json.optInt("required_update_delta", 4),
            forceUpdate = json.optBoolean("force_update", false),
            apkUrl = json.optString("apk_url", ""),
            pageUrl = json.optString("page_url", ""),
            sha256 = json.optString("sha256", ""),
            sizeBytes = json.optLong("size_bytes", 0L),
            notes = json.optString("notes", "")
        )
    }

    fun loadBillingStatus(sessionToken: String): BillingStatusResult {
        val json = getJson("/api/billing/status", sessionToken)
        // "billing" is required and getJSONObject throws if it is absent, while a missing "plans"
        // array gives no plans.
        val billing = parseBillingStatus(json.getJSONObject("billing"))
        val plans = parseBillingPlans(json.optJSONArray("plans") ?: JSONArray())
        return BillingStatusResult(billing, plans)
    }

    fun createBillingOrder(sessionToken: String, planCode: String, email: String): BillingOrder {
        val json = postJson(
            path = "/api/billing/orders",
            token = sessionToken,
            body = JSONObject()
                .put("plan_code", planCode)
                .put("email", email)
        )
        // The "order" object is required. planCode falls back to the plan the caller asked for,
        // and paymentUrl prefers the top-level payment_url, then the one inside order, then an
        // empty string.
        val order = json.getJSONObject("order")
        return BillingOrder(
            id = order.optLong("id", 0L),
            planCode = order.optString("plan_code", planCode),
            days = order.optInt("days", 0),
            amountRub = order.optInt("amount_rub", 0),
            status = order.optString("status", ""),
            paymentUrl = json.optString("payment_url", order.optString("payment_url", ""))
        )
    }

    fun resolveCommunity(sessionToken: String, value: String): ResolvedCommunity {
        // The value is form-encoded for the query string, so characters such as "/" or "?" in a
        // pasted link don't break the URL.
        val encoded = URLEncoder.encode(value, "UTF-8")
        val json = getJson("/api/vk/resolve-community?value=$encoded", sessionToken)
        val communityId = json.optLong("community_id", 0L)
        // A missing, zero or negative community_id counts as failure; blank screen_name and type
        // become null.
        if (communityId <= 0L) {
            error("Сервер не вернул ID сообщества")
        }
        return ResolvedCommunity(
            id = communityId,
            screenName = json.optString("screen_name", "").takeIf { it.isNotBlank() },
            type = json.optString("type", "").takeIf { it.isNotBlank() }
        )
    }

    fun connectCommunity(
        sessionToken: String,
        communityId: Long,
        communityToken: String,
        authorizedUserId: Long? = null
    ): ConnectCommunityResult {
        val body = JSONObject().put("community_token", communityToken)
        // authorized_user_id is sent only when it is positive, so null, zero or a negative value
        // leave the body holding just the token.
        if (authorizedUserId != null && authorizedUserId > 0L) {
            body.put("authorized_user_id", authorizedUserId)
        }
        val json = postJson(
            path = "/api/communities/$communityId/connect",
            token = sessionToken,
            body = body
        )
        val community = parseCommunity(json.getJSONObject("community"))
        return ConnectCommunityResult(
            community = community,
            messagesWarning = json.optString("messages_warning", ""),
            connectionMode = json.optString("connection_mode", "")
        )
    }

    /**
     * Uses the same endpoint and parsing as connectCommunity but sends an empty body with no
     * community token.
     */
    fun connectExistingCommunity(sessionToken: String, communityId: Long): ConnectCommunityResult {
        val json = postJson(
            path = "/api/communities/$communityId/connect",
            token = sessionToken,
            body = JSONObject()
        )
        val community = parseCommunity(json.getJSONObject("community"))
        return ConnectCommunityResult(
            community = community,
            messagesWarning = json.optString("messages_warning", ""),
            connectionMode = json.optString("connection_mode", "")
        )

    }

    fun deleteCommunity(sessionToken: String, communityId: Long) {
        // The response is still parsed, so server errors throw, but its content is discarded.
        deleteJson("/api/communities/$communityId", sessionToken)
    }

    /**
     * Returns nothing; a failure surfaces only as the exception from readJson.
     */
    fun saveCallbackSettings(sessionToken: String, communityId: Long, callbackConfirmation: String) {
        postJson(
            path = "/api/communities/$communityId/callback-settings",
            token = sessionToken,
            body = JSONObject().put("callback_confirmation", callbackConfirmation)
        )
    }

    /**
     * The event lists default to empty and drop blank entries. community is null when the response
     * omits it, and serverId defaults to 0.
     */
    fun autoSetupPush(sessionToken: String, communityId: Long): PushAutoSetupResult {
        val json = postJson(
            path = "/api/communities/$communityId/push/auto-setup",
            token = sessionToken,
            body = JSONObject()
        )

        return PushAutoSetupResult(
            callbackUrl = json.optString("callback_url", ""),
            serverId = json.optLong("server_id", 0L),
            mode = json.optString("mode", ""),
            enabledEvents = json.optJSONArray("enabled_events")?.let { jsonArrayToStringList(it) } ?: emptyList(),
            missingEvents = json.optJSONArray("missing_events")?.let { jsonArrayToStringList(it) } ?: emptyList(),
            callbackSettingsOk = json.optBoolean("callback_settings_ok", false),
            community = json.optJSONObject("community")?.let { parseCommunity(it) }
        )
    }

    /**
     * Registers the FCM token under the fixed platform "android" and operator_id "default".
     */
    fun registerPushToken(sessionToken: String, fcmToken: String) {
        postJson(
            path = "/api/push/register",
            token = sessionToken,
            body = JSONObject()
                .put("platform", "android")
                .put("operator_id", "default")
                .put("token", fcmToken)
        )
    }

    /**
     * authorize_url and state are required and expires_at is optional. The returned state is the
     * key that communityOAuthStatus later polls with.
     */
    fun startCommunityOAuth(sessionToken: String, communityId: Long): CommunityOAuthStart {
        val json = postJson(
            path = "/api/communities/$communityId/oauth/start",
            token = sessionToken,
            body = JSONObject()
        )
        return CommunityOAuthStart(
            authorizeUrl = json.getString("authorize_url"),
            state = json.getString("state"),
            expiresAt = json.optString("expires_at", "")
        )
    }

    fun communityOAuthStatus(sessionToken: String, state: String): CommunityOAuthStatus {
        // The state is URL-encoded because it becomes a path segment. A missing status reads as
        // "pending", and a missing state echoes the one the caller asked for.
        val encodedState = URLEncoder.encode(state, "UTF-8")
        val json = getJson("/api/community-oauth/$encodedState/status", sessionToken)
        return CommunityOAuthStatus(
            status = json.optString("status", "pending"),
            state = json.optString("state", state),
            communityId = json.optLong("community_id", 0L),
            community = json.optJSONObject("community")?.let(::parseCommunity),
            error = json.optString("error", "")
        )
    }

    /**
     * Triggers a server-side sync; the response is checked only for errors.
     */
    fun syncCommunity(sessionToken: String, communityId: Long) {
        postJson(
            path = "/api/communities/$communityId/vk/sync",
            token = sessionToken,
            body = JSONObject()
        )
    }

    fun loadConversations(sessionToken: String, communityId: Long, sync: Boolean): ConversationsResult {
        // sync adds the only query parameter, so communityId 42 with sync gives
        // "/api/communities/42/conversations?sync=1".
        val path = buildString {
            append("/api/communities/")
            append(communityId)
            append("/conversations")
            if (sync) {
                append("?sync=1")
            }
        }
        val json = getJson(path, sessionToken)
        val items = json.optJSONArray("conversations") ?: JSONArray()
        val conversations = buildList {
            for (index in 0 until items.length()) {
                // Each element must be a JSON object or getJSONObject throws; missing fields fall
                // back to empty strings and zero.
                val item = items.getJSONObject(index)
                add(
                    Conversation(
                        peerId = item.optLong("peer_id", 0L),
                        title = item.optString("title", ""),
                        avatarUrl = item.optString("avatar_url", ""),
                        lastMessageText = item.optString("last_message_text", ""),
                        lastMessageAt = item.optString("last_message_at", ""),
                        unreadCount = item.optInt("unread_count", 0),
                        lastMessageDirection = item.optString("last_message_direction", ""),
                        lastMessageDeliveryStatus = item.optString("last_message_delivery_status", "")
                    )
                )
            }
        }
        // syncError is an empty string when the server reports no sync problem.
        return ConversationsResult(
            conversations = conversations,
            syncError = json.optString("sync_error", "")
        )
    }

    /**
     * The token goes into the Bearer header unchanged; the caller must pass a session token from a
     * login method.
     */
    private fun getJson(path: String, token: String): JSONObject {
        val connection = open(path).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
        }
        return readJson(connection)
    }

    /**
     * Sends no Authorization header; only loadAppVersion uses it.
     */
    private fun getPublicJson(path: String): JSONObject {
        val connection = open(path).apply {
            requestMethod = "GET"
        }
        return readJson(connection)
    }

    /**
     * Headers and doOutput must be set before outputStream is opened, since the connection can't
     * change them afterwards. A null token omits Authorization, which is how the login calls go
     * out unauthenticated. The writer is closed before readJson reads the response, so the whole
     * body is sent first.
     */
    private fun postJson(path: String, token: String?, body: JSONObject): JSONObject {
        val connection = open(path).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            doOutput = true
        }

        OutputStreamWriter(connection.outputStream).use { writer ->
            writer.write(body.toString())
        }

        return readJson(connection)
    }

    /**
     * Returns the parsed JSON, but its only caller, deleteCommunity, ignores it.
     */
    private fun deleteJson(path: String, token: String): JSONObject {
        val connection = open(path).apply {
            requestMethod = "DELETE"
            setRequestProperty("Authorization", "Bearer $token")
        }
        return readJson(connection)
    }

    private fun open(path: String): HttpURLConnection {
        val url = URL(baseUrl.trimEnd('/') + path)
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
        }
    }

    private fun readJson(connection: HttpURLConnection): JSONObject {
        // Reading responseCode sends the request if it hasn't gone yet. Success codes are read
        // from inputStream and error codes from errorStream.
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }

        val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            reader.readText()
        }

        // The body must be a JSON object in both cases; an empty or non-JSON body makes JSONObject
        // throw JSONException instead of reporting the server's message.
        val json = JSONObject(text)
        // Non-2xx responses carry their message in error.message
        if (connection.responseCode !in 200..299) {
            // "Request failed" is used only when there is no error object. An error object without
            // a message gives an empty string from optString, so the thrown message is empty.
            val message = json.optJSONObject("error")?.optString("message") ?: "Request failed"
            error(message)
        }
        return json
    }

    /**
     * Each element must be a JSON object, or getJSONObject throws and aborts the whole list.
     */
    private fun parseCommunities(items: JSONArray): List<Community> {
        return buildList {
            for (index in 0 until items.length()) {
                add(parseCommunity(items.getJSONObject(index)))
            }
        }
    }

    private fun parseCommunity(item: JSONObject): Community {
        // community_id is required and getLong throws if it is missing. A missing name becomes
        // "Community <id>", for example "Community 42", and the token fields come from the
        // community_token_* keys.
        val id = item.getLong("community_id")
        return Community(
            id = id,
            name = item.optString("name", "Community $id"),
            role = item.optString("role", ""),
            isConnected = item.optBoolean("is_connected", false),
            canConnect = item.optBoolean("can_connect", false),
            canReply = item.optBoolean("can_reply", false),
            unreadCount = item.optInt("unread_count", 0),
            photo100 = item.optString("photo_100", ""),
            photo200 = item.optString("photo_200", ""),
            tokenStatus = item.optString("community_token_status", ""),
            tokenError = item.optString("community_token_error", ""),
            tokenRevoked = item.optBoolean("community_token_revoked", false)
        )
    }

    private fun jsonArrayToStringList(items: JSONArray): List<String> {
        return buildList {
            for (index in 0 until items.length()) {
                // Blank entries are dropped after conversion, so ["a", "", " "] becomes ["a"].
                add(items.optString(index, ""))
            }
        }.filter { it.isNotBlank() }
    }

    private fun parseBillingStatus(item: JSONObject): BillingStatus {
        // active defaults to true and state to "not_started" when absent. isNull is true for both
        // a missing key and JSON null, so days_left is null in either case and otherwise read with
        // optInt.
        return BillingStatus(
            active = item.optBoolean("active", true),
            state = item.optString("state", "not_started"),
            accessUntil = item.optString("access_until", ""),
            trialStartedAt = item.optString("trial_started_at", ""),
            trialEndsAt = item.optString("trial_ends_at", ""),
            paidUntil = item.optString("paid_until", ""),
            email = item.optString("email", ""),
            daysLeft = if (item.isNull("days_left")) null else item.optInt("days_left"),
            reminderStage = item.optString("reminder_stage", ""),
            paywallRequired = item.optBoolean("paywall_required", false),
            message = item.optString("message", "")
        )
    }

    private fun parseBillingPlans(items: JSONArray): List<BillingPlan> {
        return buildList {
            for (index in 0 until items.length()) {
                // Each plan must be a JSON object; missing fields fall back to an empty string or
                // zero.
                val item = items.getJSONObject(index)
                add(
                    BillingPlan(
                        code = item.optString("code", ""),
                        days = item.optInt("days", 0),
                        amountRub = item.optInt("amount_rub", 0),
                        title = item.optString("title", "")
                    )
                )
            }
        }
    }
}
