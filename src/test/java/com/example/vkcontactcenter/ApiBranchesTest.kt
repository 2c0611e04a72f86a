/*
 * Tests how ContactCenterApi handles replies, using a JDK HttpServer that answers every path with
 * the status and body held in reply and records the JSON body of the last request. Each test sets
 * reply, makes one call, and then checks the error message, the returned value or the request body
 * that was sent.
 */
package com.example.vkcontactcenter

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** ContactCenterApi's own branches, against a server that answers each request with a given reply. */
class ApiBranchesTest {
    /**
     * Port 0 lets the system pick a free port, which the client URL then reads back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var reply = 200 to "{}"
    private var lastBody = JSONObject()
    private val api = ContactCenterApi("http://127.0.0.1:${server.address.port}/")

    init {
        server.createContext("/") { exchange ->
            val text = exchange.requestBody.bufferedReader().readText()
            // Requests without a body are recorded as an empty object, so the has checks stay
            // valid.
            lastBody = if (text.isBlank()) JSONObject() else JSONObject(text)
            val bytes = reply.second.toByteArray()
            // The length is the byte count of the body, not its character count, which matters for
            // the Cyrillic text.
            exchange.sendResponseHeaders(reply.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Sets the reply, runs the call and returns the message of whatever it throws, or null if
     * nothing is thrown.
     */
    private fun failure(status: Int, body: String, call: () -> Unit): String? {
        reply = status to body
        return runCatching(call).exceptionOrNull()?.message
    }

    @Test
    fun errorsCarryTheServerMessageOrFallBack() {
        assertEquals("Нет доступа", failure(403, """{"error":{"message":"Нет доступа"}}""") { api.loadCommunities("s") })
        // An error object without a message gives an empty message. A reply with no error object
        // at all gives the generic text instead.
        assertEquals("", failure(500, """{"error":{}}""") { api.loadCommunities("s") })
        assertEquals("Request failed", failure(502, """{"detail":"down"}""") { api.loadCommunities("s") })
        // A 200 reply can still fail: a community id of 0 is refused by the client.
        assertEquals(
            "Сервер не вернул ID сообщества",
            failure(200, """{"community_id":0,"screen_name":"club"}""") { api.resolveCommunity("s", "club") },
        )
    }

    @Test
    fun connectSendsOnlyAPositiveAuthorizedUserId() {
        reply = 200 to """{"community":{"community_id":5}}"""
        api.connectCommunity("s", 5, "key")
        // Leaving the id out, or passing 0, must send no authorized_user_id key at all. Only 77 is
        // sent.
        assertFalse(lastBody.has("authorized_user_id"))
        api.connectCommunity("s", 5, "key", 0L)
        assertFalse(lastBody.has("authorized_user_id"))
        api.connectCommunity("s", 5, "key", 77L)
        assertEquals(77L, lastBody.getLong("authorized_user_id"))
        assertEquals("key", lastBody.getString("community_token"))
    }

    @Test
    fun pushSetupDropsBlankEventNames() {
        // Both event lists lose their blank and space-only names, and a reply without a community
        // object leaves community null.
        reply = 200 to """{"enabled_events":["message_new",""," "],"missing_events":[" ","message_edit"]}"""
        val result = api.autoSetupPush("s", 5)
        assertEquals(listOf("message_new"), result.enabledEvents)
        assertEquals(listOf("message_edit"), result.missingEvents)
        assertEquals(null, result.community)
    }
}
