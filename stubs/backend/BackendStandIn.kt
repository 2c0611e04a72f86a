// Backend stand-in: a small working replacement of the contact-centre server, which is not here.
// It serves the paths and fields that ContactCenterApi sends and reads, keeps its state in memory
// and holds VK's side (the communities the operator manages and their conversations) as a small
// data set. Sign-in and billing are plain stand-ins: any non-blank VK token or code signs in, and
// nothing makes an order paid. Start it with: BackendStandInKt <port> (see the README).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    val backend = BackendStandIn(args.firstOrNull()?.toInt() ?: 8080)
    println("Backend stand-in on ${backend.url}")
}

class BackendStandIn(port: Int = 0) {
    private class Refused(val code: Int, message: String) : Exception(message)

    private class Community(
        val id: Long,
        val screenName: String,
        val type: String,
        val name: String,
        val role: String,
        val conversations: List<JSONObject>,
    ) {
        var connected = false
        var key: String? = null
        var authorizedUserId: Long? = null
        var confirmation = ""
        var serverId = 0L
        val canConnect get() = role == "owner" || role == "administrator"
    }

    private class OAuthGrant(val community: Community, val expiresAt: Instant) {
        var done = false
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    /** The version of the app that the stand-in publishes. */
    var publishedVersionCode = 2
    /** Push tokens by the session that registered them. */
    val pushTokens = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val grants = ConcurrentHashMap<String, OAuthGrant>()
    private val orders = mutableListOf<JSONObject>()
    private var billingEmail = ""
    private var nextServerId = 1L
    private val plans = listOf(
        plan("month", 30, 299, "Месяц"),
        plan("quarter", 90, 799, "Три месяца"),
        plan("year", 365, 2990, "Год"),
    )
    private val communities = listOf(
        Community(
            101, "home_shop", "group", "Магазин у дома", "owner", listOf(
                conversation(5001, "Анна Петрова", "Заказ уже в пути?", "2026-12-17T09:12:00Z", 2, "incoming", "delivered"),
                conversation(5002, "Олег Смирнов", "Спасибо, получил!", "2026-12-16T18:40:00Z", 0, "outgoing", "read"),
            )
        ),
        Community(
            102, "tea_club", "page", "Клуб любителей чая", "administrator", listOf(
                conversation(6001, "Мария Иванова", "Когда следующая встреча?", "2026-12-15T12:00:00Z", 1, "incoming", "delivered"),
            )
        ),
        Community(
            103, "district_news", "page", "Новости района", "editor", listOf(
                conversation(7001, "Игорь Соколов", "Опубликуйте объявление", "2026-12-14T08:30:00Z", 3, "incoming", "delivered"),
            )
        ),
    )

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            200 to route(exchange)
        } catch (refused: Refused) {
            refused.code to JSONObject().put("error", JSONObject().put("message", refused.message))
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun route(exchange: HttpExchange): JSONObject {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = exchange.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)

        when (path) {
            "/api/auth/vk-token" -> return signIn(body, "access_token")
            "/api/auth/vk-code" -> return signIn(body, "code", "device_id", "code_verifier", "state")
            "/api/auth/vk-oauth-code" -> return signIn(body, "code")
            "/api/app/version" -> return appVersion()
            "/oauth/authorize" -> return authorize(query["state"].orEmpty())
        }
        if (!path.startsWith("/api/")) throw Refused(404, "Нет такого пути: $path")
        val session = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (session !in sessions) throw Refused(401, "Нужно войти заново")

        val communityPath = Regex("/api/communities/(\\d+)(/.*)?").matchEntire(path)
        if (communityPath != null) {
            val community = find(communityPath.groupValues[1].toLong())
            return communityAction(method, communityPath.groupValues[2], community, body)
        }
        val oauthPath = Regex("/api/community-oauth/([^/]+)/status").matchEntire(path)
        return when {
            oauthPath != null -> oauthStatus(oauthPath.groupValues[1])
            path == "/api/me/communities" -> JSONObject().put("communities", communitiesJson())
            path == "/api/vk/resolve-community" -> resolve(query["value"].orEmpty())
            path == "/api/push/register" -> {
                pushTokens[session] = required(body, "token")
                JSONObject().put("ok", true)
            }
            path == "/api/billing/status" -> billingStatus()
            path == "/api/billing/orders" -> createOrder(body)
            else -> throw Refused(404, "Нет такого пути: $path")
        }
    }

    private fun signIn(body: JSONObject, vararg fields: String): JSONObject {
        fields.forEach { required(body, it) }
        val token = UUID.randomUUID().toString()
        sessions += token
        return JSONObject().put("token", token).put("communities", communitiesJson())
    }

    private fun appVersion() = JSONObject()
        .put("version_name", "1.$publishedVersionCode")
        .put("version_code", publishedVersionCode)
        .put("min_supported_version_code", 1)
        .put("required_update_delta", 4)
        .put("force_update", false)
        .put("apk_url", "$url/download/vk-contact-center-$publishedVersionCode.apk")
        .put("page_url", "$url/download")
        .put("sha256", "")
        .put("size_bytes", 0)
        .put("notes", "Версия $publishedVersionCode")

    private fun communityAction(method: String, action: String, community: Community, body: JSONObject): JSONObject {
        val result = JSONObject()
        when (method to action) {
            "POST" to "/connect" -> {
                requireConnectable(community)
                val key = body.optString("community_token", "")
                if (body.has("community_token")) {
                    if (key.isBlank()) throw Refused(400, "Ключ сообщества пуст")
                    community.key = key
                    community.authorizedUserId = body.optLong("authorized_user_id").takeIf { it > 0L }
                }
                community.connected = true
                result.put("connection_mode", if (body.has("community_token")) "community_token" else "user")
                    .put("messages_warning", if (community.key == null) "Для сообщений нужен ключ сообщества" else "")
            }
            "DELETE" to "" -> {
                community.connected = false
                community.key = null
                community.authorizedUserId = null
            }
            "POST" to "/callback-settings" -> community.confirmation = required(body, "callback_confirmation")
            "POST" to "/push/auto-setup" -> {
                if (!community.connected) throw Refused(409, "Сначала подключите сообщество")
                val events = listOf("message_new", "message_reply", "message_edit")
                val callbackOk = community.key != null && community.confirmation.isNotBlank()
                if (community.key != null && community.serverId == 0L) community.serverId = nextServerId++
                result.put("callback_url", "$url/callback/${community.id}")
                    .put("server_id", community.serverId)
                    .put("mode", if (community.key != null) "callback" else "none")
                    .put("enabled_events", JSONArray(if (callbackOk) events else emptyList()))
                    .put("missing_events", JSONArray(if (callbackOk) emptyList() else events))
                    .put("callback_settings_ok", callbackOk)
            }
            "POST" to "/oauth/start" -> {
                requireConnectable(community)
                val state = UUID.randomUUID().toString()
                val grant = OAuthGrant(community, Instant.now().plusSeconds(600))
                grants[state] = grant
                return result.put("authorize_url", "$url/oauth/authorize?state=$state")
                    .put("state", state)
                    .put("expires_at", grant.expiresAt.toString())
            }
            "POST" to "/vk/sync", "GET" to "/conversations" -> {
                return result.put("conversations", JSONArray(if (community.connected) community.conversations else emptyList()))
                    .put("sync_error", if (community.connected) "" else "Сообщество не подключено")
            }
            else -> throw Refused(404, "Нет такого действия: $method $action")
        }
        return result.put("community", communityJson(community))
    }

    // The page that VK's authorize_url stands for: opening it grants the community's key.
    private fun authorize(state: String): JSONObject {
        val grant = grants[state] ?: throw Refused(404, "Неизвестный запрос подключения")
        if (Instant.now().isAfter(grant.expiresAt)) throw Refused(410, "Запрос подключения истёк")
        // Marks the grant done and hands out a community key at once, with no one asked, unlike
        // VK's authorize page, which asks the signed-in user to allow access first.
        grant.done = true
        grant.community.key = "vk1.community.${UUID.randomUUID()}"
        grant.community.connected = true
        return JSONObject().put("message", "Доступ разрешён, вернитесь в приложение")
    }

    private fun oauthStatus(state: String): JSONObject {
        val grant = grants[state] ?: throw Refused(404, "Неизвестный запрос подключения")
        val status = when {
            grant.done -> "done"
            Instant.now().isAfter(grant.expiresAt) -> "expired"
            else -> "pending"
        }
        val json = JSONObject().put("status", status).put("state", state)
        if (grant.done) {
            json.put("community_id", grant.community.id).put("community", communityJson(grant.community))
        }
        return json
    }

    private fun resolve(value: String): JSONObject {
        val name = value.trim().substringAfter("://").removePrefix("m.").removePrefix("vk.com/").trimEnd('/')
        val id = Regex("(?:club|public)?(\\d+)").matchEntire(name)?.groupValues?.get(1)?.toLong()
        // Only the three communities held here can be found, by number (with an optional club or
        // public prefix) or by screen name, unlike VK, which resolves the screen name of any
        // community; anything else gives 404.
        val community = communities.firstOrNull { it.id == id || it.screenName == name }
            ?: throw Refused(404, "Сообщество не найдено: $value")
        return JSONObject().put("community_id", community.id)
            .put("screen_name", community.screenName)
            .put("type", community.type)
    }

    private fun billingStatus(): JSONObject {
        val billing = JSONObject()
            .put("active", false)
            .put("state", "trial_ended")
            .put("access_until", "")
            .put("email", billingEmail)
            .put("days_left", JSONObject.NULL)
            .put("paywall_required", true)
            .put("message", "Пробный период закончился: выберите тариф")
        return JSONObject().put("billing", billing).put("plans", JSONArray(plans))
    }

    private fun createOrder(body: JSONObject): JSONObject {
        val code = required(body, "plan_code")
        val plan = plans.firstOrNull { it.getString("code") == code } ?: throw Refused(400, "Нет такого тарифа: $code")
        val email = body.optString("email", "").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refused(400, "Укажите верный e-mail")
        billingEmail = email
        val id = orders.size + 1L
        val order = JSONObject()
            .put("id", id)
            .put("plan_code", code)
            .put("days", plan.getInt("days"))
            .put("amount_rub", plan.getInt("amount_rub"))
            .put("status", "pending")
            .put("payment_url", "$url/pay/$id")
        orders += order
        return JSONObject().put("order", order).put("payment_url", order.getString("payment_url"))
    }

    private fun requireConnectable(community: Community) {
        if (!community.canConnect) throw Refused(403, "Подключать сообщество могут владелец и администраторы")
    }

    private fun find(id: Long) = communities.firstOrNull { it.id == id } ?: throw Refused(404, "Вы не управляете сообществом $id")

    private fun communitiesJson() = JSONArray(communities.map(::communityJson))

    private fun communityJson(community: Community) = JSONObject()
        .put("community_id", community.id)
        .put("name", community.name)
        .put("role", community.role)
        .put("is_connected", community.connected)
        .put("can_connect", community.canConnect)
        .put("can_reply", community.connected && community.key != null)
        .put("unread_count", community.conversations.sumOf { it.getInt("unread_count") })
        .put("photo_100", "$url/photos/${community.id}/100.png")
        .put("photo_200", "$url/photos/${community.id}/200.png")
        .put("community_token_status", if (community.key != null) "active" else "none")
        .put("community_token_error", "")
        .put("community_token_revoked", false)

    private fun required(body: JSONObject, field: String): String =
        body.optString(field, "").takeIf { it.isNotBlank() } ?: throw Refused(400, "Не заполнено поле $field")

    private fun plan(code: String, days: Int, amountRub: Int, title: String) = JSONObject()
        .put("code", code).put("days", days).put("amount_rub", amountRub).put("title", title)

    private fun conversation(
        peerId: Long, title: String, text: String, at: String, unread: Int, direction: String, delivery: String,
    ) = JSONObject()
        .put("peer_id", peerId)
        .put("title", title)
        .put("avatar_url", "$url/photos/$peerId/100.png")
        .put("last_message_text", text)
        .put("last_message_at", at)
        .put("unread_count", unread)
        .put("last_message_direction", direction)
        .put("last_message_delivery_status", delivery)
}
