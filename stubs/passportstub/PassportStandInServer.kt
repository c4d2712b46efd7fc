// Stand-in for the passport backend, a sign-in service that is not part of this source and is not
// rebuilt: a small HTTP server on this machine that answers the calls the passport library makes
// (RestService, AnonAuthAndRefreshService) from accounts and tokens it keeps in memory. It sends
// no SMS: the code it picks for a phone is printed, and an in-process caller may read it.
package passportstub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID

class PassportStandInServer(port: Int = 0) {

    class Account(val uuid: String, var phone: String? = null) {
        val packages = linkedSetOf<String>()
    }

    /** One push registration: the device token, the app it came from and the account, if any. */
    data class PushDevice(val token: String, val appPackage: String?, val appVersion: String?, val uuid: String?)

    private class Failure(val status: Int, val code: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val deletedUuids = mutableSetOf<String>()
    private val accessTokens = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val smsCodes = mutableMapOf<String, String>()
    val pushDevices = mutableListOf<PushDevice>()
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The code last picked for a phone, as the SMS would carry it. */
    @Synchronized
    fun smsCode(phone: String): String? = smsCodes[phone]

    @Synchronized
    fun account(uuid: String): Account? = accounts[uuid]

    /** Ends every access token issued so far, as their lifetime running out would. */
    @Synchronized
    fun expireAccessTokens() = accessTokens.clear()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val body = exchange.requestBody.bufferedReader().readText()
        val json = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java)
        val appPackage = exchange.requestHeaders.getFirst("package")
        val result: Any? = try {
            when ("${exchange.requestMethod} $path") {
                "POST /auth/anonymous/v2" -> anonymous(json.string("uuid"), appPackage)
                "PUT /auth/token/refresh" -> refresh(json.string("refresh_token"))
                "POST /auth" -> startPhoneCheck(json.string("phone"))
                "POST /auth/token/sms/v2" -> verifyPhone(json.string("phone"), json.string("code"), json.optString("uuid"), appPackage)
                "GET /account/phone" -> accountInfo(accountOf(exchange))
                "GET /auth/account/logout" -> logout(accountOf(exchange), appPackage)
                "POST /auth/token/device" -> registerDevice(exchange, json.string("device_token"), appPackage)
                "POST /auth/account/switch" -> switchAccount(json.string("uuid"), appPackage)
                else -> if (exchange.requestMethod == "DELETE" && path.startsWith("/auth/account/")) {
                    deleteAccount(path.removePrefix("/auth/account/"))
                } else throw Failure(404, 23, "No such call: ${exchange.requestMethod} $path")
            }
        } catch (failure: Failure) {
            respond(exchange, failure.status, mapOf("code" to failure.code, "message" to failure.message))
            return
        }
        respond(exchange, 200, result)
    }

    private fun respond(exchange: HttpExchange, status: Int, result: Any?) {
        val bytes = (if (result == null) "" else gson.toJson(result)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.optString(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.string(name: String): String =
        optString(name)?.takeIf { it.isNotEmpty() } ?: throw Failure(400, 2, "Parameter $name not specified")

    private fun issueTokens(account: Account): Map<String, String> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = account.uuid
        refreshTokens[refresh] = account.uuid
        return mapOf("access_token" to access, "refresh_token" to refresh, "uuid" to account.uuid)
    }

    private fun liveAccount(uuid: String): Account =
        accounts[uuid] ?: throw Failure(401, if (uuid in deletedUuids) 7 else 6, "Account not found")

    /** The account of the request's access token: 401 with code 6 for an unknown or expired token. */
    private fun accountOf(exchange: HttpExchange): Account {
        val token = exchange.requestHeaders.getFirst("access_token")
        val uuid = accessTokens[token] ?: throw Failure(401, 6, "Access token expired")
        return liveAccount(uuid)
    }

    private fun anonymous(uuid: String, appPackage: String?): Map<String, String> {
        if (uuid in deletedUuids) throw Failure(400, 7, "Account deleted")
        val account = accounts.getOrPut(uuid) { Account(uuid) }
        appPackage?.let { account.packages.add(it) }
        return issueTokens(account)
    }

    private fun refresh(refreshToken: String): Map<String, String> {
        val uuid = refreshTokens.remove(refreshToken) ?: throw Failure(401, 9, "Refresh token not valid")
        return issueTokens(liveAccount(uuid))
    }

    private fun startPhoneCheck(phone: String): Map<String, Int> {
        if (!phone.matches(Regex("\\d{1,15}"))) throw Failure(400, 2, "Phone must be digits only")
        val code = "%04d".format(random.nextInt(10000))
        smsCodes[phone] = code
        println("Passport stand-in: SMS code for $phone is $code")
        return mapOf("lifetime" to SMS_LIFETIME)
    }

    /** A wrong code ends the check, so a new code has to be asked for. */
    private fun verifyPhone(phone: String, code: String, uuid: String?, appPackage: String?): Map<String, String> {
        val expected = smsCodes.remove(phone) ?: throw Failure(400, 9, "No phone check in progress")
        if (expected != code) throw Failure(400, 9, "Wrong SMS code")
        val account = accounts.values.firstOrNull { it.phone == phone }
            ?: Account(uuid ?: UUID.randomUUID().toString(), phone).also { accounts[it.uuid] = it }
        appPackage?.let { account.packages.add(it) }
        return issueTokens(account)
    }

    private fun accountInfo(account: Account) = mapOf(
        "phone" to account.phone,
        "uuid" to account.uuid,
        "packages" to account.packages.map { mapOf("package" to it) })

    private fun logout(account: Account, appPackage: String?): Nothing? {
        appPackage?.let { account.packages.remove(it) }
        return null
    }

    private fun registerDevice(exchange: HttpExchange, token: String, appPackage: String?): Nothing? {
        val uuid = exchange.requestHeaders.getFirst("access_token")?.let { accountOf(exchange).uuid }
        pushDevices.add(PushDevice(token, appPackage, exchange.requestHeaders.getFirst("version"), uuid))
        return null
    }

    private fun switchAccount(uuid: String, appPackage: String?): Nothing? {
        val account = accounts[uuid] ?: throw Failure(404, 23, "Account $uuid not found")
        appPackage?.let { pkg -> accounts.values.forEach { it.packages.remove(pkg) }; account.packages.add(pkg) }
        return null
    }

    private fun deleteAccount(uuid: String): Nothing? {
        accounts.remove(uuid) ?: throw Failure(404, 23, "Account $uuid not found")
        deletedUuids.add(uuid)
        return null
    }

    companion object {
        const val SMS_LIFETIME = 120

        /** Runs the stand-in on the given port (8089 by default, the app's auth_passport_auth_url). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = PassportStandInServer(args.firstOrNull()?.toInt() ?: 8089).start()
            println("Passport stand-in listening on ${server.url}")
        }
    }
}
