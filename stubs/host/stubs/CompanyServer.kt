// Stand-in for the company server that the app pairs with: a small working HTTP server on
// 127.0.0.1 (a port chosen when it starts) with its state in memory. It reads the same settings
// as the app's Constants (constants.properties): the QR secret and the service account.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CompanyServer(
    private val tokenLifetimeMillis: Long = 5 * 60_000L,
    private val loginCodeLifetimeMillis: Long = 5 * 60_000L
) : AutoCloseable {
    class Host(val id: Int, var hostname: String, var title: String?, var description: String?, val detail: String)
    class Registration(val mobileModel: String, val deviceToken: String, var active: Boolean = false)
    class User(val id: Int, val username: String, val domain: String) {
        val hosts = mutableListOf<Host>()
        var registration: Registration? = null
    }
    private class LoginCode(val user: User, val hostname: String?, val expiresAt: Long, var used: Boolean = false)
    data class Session(val username: String, val domain: String, val hostname: String, val deviceToken: String)

    private val settings = Properties().apply {
        CompanyServer::class.java.getResourceAsStream("/com/belvovio/fourgate/constants.properties")!!.use { load(it) }
    }
    private val gson = Gson()
    private val random = SecureRandom()
    private val tokens = mutableMapOf<String, Long>()
    private val users = mutableMapOf<Int, User>()
    private val loginCodes = mutableMapOf<String, LoginCode>()
    private var nextHostId = 1
    val sessions = mutableListOf<Session>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            try {
                synchronized(this@CompanyServer) { handle(exchange) }
            } finally {
                exchange.close()
            }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)

    @Synchronized
    fun user(id: Int, username: String, domain: String) = users.getOrPut(id) { User(id, username, domain) }

    @Synchronized
    fun addHost(user: User, hostname: String, title: String?, description: String?) =
        Host(nextHostId++, hostname, title, description, "${user.domain}\\$hostname").also { user.hosts.add(it) }

    /**
     * Issues a one-time login code for the user (shown by the PC hostname, if given) and returns the
     * QR text: "key,url" encrypted with AES/CBC/PKCS5Padding, the IV first, in Base64.
     */
    @Synchronized
    fun loginQrText(user: User, hostname: String? = null): String {
        val key = UUID.randomUUID().toString().replace("-", "")
        loginCodes[key] = LoginCode(user, hostname, System.currentTimeMillis() + loginCodeLifetimeMillis)
        return encrypt("$key,$url")
    }

    private fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val md5 = MessageDigest.getInstance("MD5").digest(settings.getProperty("secret_key").toByteArray())
        val iv = ByteArray(cipher.blockSize).also { random.nextBytes(it) }
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(md5, "AES"), IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val body = exchange.requestBody.readBytes().decodeToString()
        val json = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java)
        if (exchange.requestMethod != "POST") return reply(exchange, 405, mapOf("detail" to "method not allowed"))
        if (path == "api-token") return issueToken(exchange, json)
        if (!authorized(exchange)) return reply(exchange, 401, mapOf("detail" to "not authenticated"))
        val parts = path.split('/')
        when {
            parts.size == 4 && parts[1] == "mobileqrcode" && parts[3] == "use" -> useLoginCode(exchange, parts[2], json)
            parts.size == 4 && parts[1] == "register_mobile" && parts[3] == "active" -> toggleActive(exchange, parts[2], json)
            path == "api/create/mobile_session_app" -> createSession(exchange, json)
            parts.size == 3 && parts[2] == "mobile_hostname_app" -> hostCall(exchange, parts[1], json)
            else -> reply(exchange, 404, mapOf("detail" to "not found"))
        }
    }

    private fun issueToken(exchange: HttpExchange, json: JsonObject) {
        val username = json.str("username")
        if (username != settings.getProperty("token_username") || json.str("password") != settings.getProperty("token_password")) {
            return reply(exchange, 401, mapOf("detail" to "no active account found with the given credentials"))
        }
        val access = UUID.randomUUID().toString()
        tokens[access] = System.currentTimeMillis() + tokenLifetimeMillis
        reply(exchange, 200, mapOf(
            "refresh" to UUID.randomUUID().toString(), "access" to access, "uuid" to UUID.randomUUID().toString(),
            "is_superuser" to false, "username" to username, "email" to null, "first_name" to null,
            "last_name" to null, "customer" to mapOf<String, Any>()
        ))
    }

    private fun authorized(exchange: HttpExchange): Boolean {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return false
        return (tokens[token] ?: return false) > System.currentTimeMillis()
    }

    private fun useLoginCode(exchange: HttpExchange, key: String, json: JsonObject) {
        val code = loginCodes[key] ?: return reply(exchange, 404, mapOf("error_code" to "x400"))
        if (code.used) return reply(exchange, 409, mapOf("error_code" to "x401"))
        if (code.expiresAt < System.currentTimeMillis()) return reply(exchange, 410, mapOf("error_code" to "x402"))
        val model = json.str("mobile_model") ?: return reply(exchange, 400, mapOf("detail" to "mobile_model missing"))
        val deviceToken = json.str("device_token") ?: return reply(exchange, 400, mapOf("detail" to "device_token missing"))
        code.used = true
        code.user.registration = Registration(model, deviceToken)
        reply(exchange, 200, mapOf("id" to code.user.id, "username" to code.user.username,
            "domain" to code.user.domain, "hostname" to code.hostname))
    }

    private fun toggleActive(exchange: HttpExchange, reu: String, json: JsonObject) {
        val registration = reu.toIntOrNull()?.let { users[it] }?.registration
            ?: return reply(exchange, 404, mapOf("detail" to "unknown registration"))
        if (json.str("mobile_model") != registration.mobileModel) return reply(exchange, 400, mapOf("detail" to "other model"))
        registration.active = !registration.active
        reply(exchange, 200, mapOf("scratchcard" to "%06d".format(random.nextInt(1_000_000)), "active" to registration.active))
    }

    private fun createSession(exchange: HttpExchange, json: JsonObject) {
        val user = users.values.find { it.username == json.str("username") && it.domain == json.str("domain") }
        val registration = user?.registration
        val hostname = json.str("hostname")
        if (registration == null || !registration.active || registration.deviceToken != json.str("device_token") ||
            user.hosts.none { it.hostname == hostname }) {
            return reply(exchange, 400, mapOf("detail" to "session refused"))
        }
        val session = Session(user.username, user.domain, hostname!!, registration.deviceToken)
        sessions.add(session)
        reply(exchange, 201, session)
    }

    private fun hostCall(exchange: HttpExchange, action: String, json: JsonObject) {
        val user = json.get("reu")?.asInt?.let { users[it] } ?: return reply(exchange, 404, mapOf("detail" to "unknown reu"))
        val hostname = json.str("hostname")
        if (action == "list") return reply(exchange, 200, user.hosts)
        if (action == "add") {
            if (hostname == null) return reply(exchange, 400, mapOf("detail" to "hostname missing"))
            return reply(exchange, 201, addHost(user, hostname, json.str("title"), json.str("description")))
        }
        val host = user.hosts.find { it.hostname == hostname } ?: return reply(exchange, 404, mapOf("detail" to "unknown host"))
        when (action) {
            "edit" -> {
                host.title = json.str("title")
                host.description = json.str("description")
                reply(exchange, 200, host)
            }
            "del" -> {
                user.hosts.remove(host)
                reply(exchange, 200, mapOf("detail" to "deleted"))
            }
            else -> reply(exchange, 404, mapOf("detail" to "not found"))
        }
    }

    private fun JsonObject.str(name: String) = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun reply(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
