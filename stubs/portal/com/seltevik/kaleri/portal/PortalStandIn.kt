/*
 * Stand-in for the company's portal at BASE_WEB_URL, which can't be had here. It listens on this
 * machine only (the port of the build's BASE_WEB_URL setting) and answers what the app sends:
 * HEAD and GET of /app/, POST /app/api/debug-logs and POST /api/payment/myket.
 */
package com.seltevik.kaleri.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONException
import org.json.JSONObject

class PortalStandIn(baseWebUrl: String) {
    /** "METHOD path" of each request, in order. */
    val requests = CopyOnWriteArrayList<String>()
    /** Each debug-logs payload received, as sent. */
    val debugLogs = CopyOnWriteArrayList<JSONObject>()
    private val redeemedTokens = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), URI(baseWebUrl).port), 0)

    init {
        server.createContext("/app/") { exchange ->
            when {
                exchange.requestURI.path == "/app/api/debug-logs" && exchange.requestMethod == "POST" -> receiveLogs(exchange)
                exchange.requestURI.path == "/app/" && exchange.requestMethod in setOf("GET", "HEAD") ->
                    reply(exchange, 200, "<html><body>portal</body></html>", "text/html")
                else -> reply(exchange, 404, "not found")
            }
        }
        server.createContext("/api/payment/myket") { exchange ->
            if (exchange.requestMethod == "POST") verifyPurchase(exchange) else reply(exchange, 405, "")
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun receiveLogs(exchange: HttpExchange) {
        val payload = readJson(exchange)
        if (payload?.optJSONArray("logs") == null || !payload.has("device") || !payload.has("app_version") ||
            !payload.has("timestamp")) {
            return reply(exchange, 400, "{\"ok\":false}")
        }
        println("portal: debug logs ${payload}")
        debugLogs.add(payload)
        reply(exchange, 200, "{\"ok\":true}")
    }

    /** Valid only for this app's package, with sku and token present, and a token not redeemed before. */
    private fun verifyPurchase(exchange: HttpExchange) {
        val purchase = readJson(exchange) ?: return reply(exchange, 400, "{\"valid\":false}")
        val token = purchase.optString("purchase_token")
        val valid = purchase.optString("package_name") == "com.seltevik.kaleri" &&
            purchase.optString("sku").isNotEmpty() && token.isNotEmpty() && redeemedTokens.add(token)
        println("portal: myket purchase ${purchase.optString("sku")} valid=$valid")
        val verdict = JSONObject().put("valid", valid)
        if (valid) verdict.put("time", System.currentTimeMillis().toString())
        reply(exchange, 200, verdict.toString())
    }

    private fun readJson(exchange: HttpExchange): JSONObject? = try {
        JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (e: JSONException) {
        null
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
        println("portal: ${exchange.requestMethod} ${exchange.requestURI.path} -> $code")
        exchange.responseHeaders.add("Content-Type", type)
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }
}
