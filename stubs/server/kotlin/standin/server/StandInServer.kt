// Stand-in for the Valbetro app's own backend: keeps everything in memory, for runs and tests here.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StandInServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val port: Int = http.address.port
    val baseUrl = "http://127.0.0.1:${this.port}/mobile_api/index.php/api/mobile/"

    private val projects = loadProjects()
    private val users = linkedMapOf<String, User>()        // userKey -> user
    private val smsPending = mutableMapOf<String, Pending>()  // device_token -> pending SMS code
    private val mailPending = mutableMapOf<String, Pending>() // device_token -> pending e-mail code
    private val emailTokens = mutableMapOf<String, Pair<Int, String>>() // token -> (user id, address)
    private val log = mutableListOf<String>()

    private class Request(val method: String, val endpoint: String, val params: Map<String, String>) {
        operator fun get(key: String) = params[key].orEmpty().trim()
    }

    private class Answer(val status: Int, val body: String, val type: String = "application/json; charset=utf-8")

    fun start(): StandInServer {
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        log("listening on $baseUrl")
        return this
    }

    fun stop() = http.stop(0)

    fun takeLog(): List<String> = synchronized(log) { log.toList().also { log.clear() } }

    private fun log(line: String) {
        synchronized(log) { log += line }
        println("[server] $line")
    }

    // ---- HTTP plumbing -------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val params = parseForm(exchange.requestURI.rawQuery.orEmpty()) + parseForm(body)
            val request = Request(exchange.requestMethod, exchange.requestURI.path.trimEnd('/').substringAfterLast('/'), params)
            logRequest(request)
            synchronized(this) { route(request) }
        } catch (e: Exception) {
            log("error: $e")
            // Still HTTP 200 with "success":"0", so the app shows the "msg".
            Answer(200, reply("0", "Stand-in server error: ${e.message}").toString())
        }
        val bytes = answer.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun logRequest(r: Request) {
        val keys = listOf("country_code", "mobile_number", "device_token", "email", "project_id", "installation_status", "language", "app_version")
        val shown = keys.filter { r[it].isNotEmpty() }.joinToString(" ") { k ->
            "$k=" + r[k].let { if (k == "device_token" && it.length > 12) it.take(12) + "…" else it }
        }
        log("${r.method} ${r.endpoint} $shown".trimEnd())
    }

    // ---- Routing -------------------------------------------------------------------------------

    private fun route(r: Request): Answer {
        val json: JsonElement = when (r.endpoint) {
            "register" -> register(r)
            "verify_mobile_number" -> verifyMobile(r)
            "register_with_gmail" -> registerWithGmail(r)
            "verify_code" -> verifyCode(r)
            "checkreferralcode" ->
                if (users.values.any { it.referralCode.equals(r["referral_code"], ignoreCase = true) }) reply("1", "Referral code accepted")
                else reply("0", "Invalid referral code")
            "get_profile" -> withUser(r) { it.profileJson() }
            "update_profile" -> withUser(r) { updateProfile(it, r) }
            "resend_email" -> resendEmail(r)
            "verify_email" -> return verifyEmail(r)
            "get_projects" -> if (r["mobile_number"].isEmpty()) projectsFor(null) else withUser(r) { projectsFor(it) }
            "install" -> withUser(r) { install(it, r) }
            "install_already" -> {
                // A number verified by Firebase phone auth is first seen here: it joins on this device.
                if (users[userKey(r["mobile_number"], r["country_code"])] == null) bind(newUser(r["mobile_number"], r["country_code"]), r["device_token"])
                withUser(r) { u ->
                    val packages = r["project_id"].split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    u.alreadyInstalled += packages
                    log("${u.label} already has ${packages.size} package(s) installed")
                    reply("1", "Saved")
                }
            }
            "recheck" -> withUser(r) { u ->
                u.recheckApps = r["apps"]
                log("${u.label} recheck: ${u.recheckApps.count { it == ',' } + if (u.recheckApps.isBlank()) 0 else 1} app name(s)")
                reply("1", "Saved")
            }
            "click_project", "try_project", "open_project", "promocodes_copy" -> withUser(r) { projectAction(it, r) }
            "update_bank" -> withUser(r) { u ->
                BANK_FIELDS.forEach { u.fields[it] = r[it] }
                log("${u.label} bank details: ${r["bank_name"]} ${r["account_number"]}")
                reply("1", "Bank details saved")
            }
            "get_transaction_history" -> withUser(r) { u ->
                JsonObject().apply {
                    addProperty("success", "1")
                    // Both lists travel as JSON text inside a string; the app parses them a second time.
                    addProperty("download_history", JsonArray().apply { u.downloads.forEach(::add) }.toString())
                    addProperty("cashout_history", JsonArray().apply { u.cashouts.forEach(::add) }.toString())
                }
            }
            "cashout" -> withUser(r) { cashOut(it) }
            "signout" -> {
                val bound = users.values.filter { it.deviceToken != null && it.deviceToken == r["device_token"] }
                bound.forEach { it.deviceToken = null }
                log("signout ${r["email"]}: unbound ${bound.joinToString { it.label }.ifEmpty { "no user" }}")
                reply("1", "Signed out")
            }
            else -> return Answer(404, reply("0", "Unknown endpoint").toString())
        }
        return Answer(200, json.toString())
    }

    /** Resolves the caller from mobile_number + country_code and checks its device_token. */
    private fun withUser(r: Request, action: (User) -> JsonElement): JsonElement {
        val user = users[userKey(r["mobile_number"], r["country_code"])] ?: return reply("0", "User not found")
        if (user.deviceToken == null || user.deviceToken != r["device_token"]) return authFailed()
        return action(user)
    }

    private fun newUser(mobile: String, countryCode: String): User {
        var code: String
        do code = "VB" + randomCode(6) while (users.values.any { it.referralCode == code })
        val user = User(users.size + 1, mobile, countryCode, code)
        users[userKey(mobile, countryCode)] = user
        log("created user #${user.id} for ${user.label}, referral code $code")
        return user
    }

    private fun bind(user: User, deviceToken: String) {
        user.deviceToken = deviceToken
    }

    // ---- Registration --------------------------------------------------------------------------

    private fun register(r: Request): JsonElement {
        val code = digits(6)
        smsPending[r["device_token"]] = Pending(r["mobile_number"], r["country_code"], code)
        log("SMS to ${r["country_code"]} ${r["mobile_number"]}: your Valbetro code is $code")
        return reply("1", "Verification code sent")
    }

    private fun verifyMobile(r: Request): JsonElement {
        val p = smsPending[r["device_token"]]
        if (p == null || userKey(p.mobile, p.countryCode) != userKey(r["mobile_number"], r["country_code"]) ||
            p.code != r["verification_code"]) return reply("0", "Invalid verification code")
        smsPending.remove(r["device_token"])
        val user = users[userKey(p.mobile, p.countryCode)] ?: newUser(p.mobile, p.countryCode)
        bind(user, r["device_token"])
        log("${user.label} verified by SMS on device ${r["device_token"].take(12)}")
        return reply("1", "Mobile number verified")
    }

    private fun registerWithGmail(r: Request): JsonElement {
        val user = users[userKey(r["mobile_number"], r["country_code"])]
        if (user != null && user.email.isNotEmpty() && user.email.equals(r["email"], ignoreCase = true)) {
            bind(user, r["device_token"])
            log("${user.label} signed in again with ${r["email"]}")
            return reply(1, "Welcome back")
        }
        val code = digits(6)
        mailPending[r["device_token"]] = Pending(r["mobile_number"], r["country_code"], code, r["email"])
        log("E-mail to ${r["email"]}: your Valbetro code is $code")
        // 2, not 0: RetrofitCallback turns a "success" reading "0" into an error, and the screen shows the code form only for a non-1 status that reaches it.
        return reply(2, "We have e-mailed you a verification code")
    }

    private fun verifyCode(r: Request): JsonElement {
        val p = mailPending[r["device_token"]]
        if (p == null || (r["mobile_number"].isNotEmpty() && userKey(p.mobile, p.countryCode) != userKey(r["mobile_number"], p.countryCode)) ||
            p.code != r["code"]) return reply("0", "Invalid code")
        mailPending.remove(r["device_token"])
        val user = users[userKey(p.mobile, p.countryCode)] ?: newUser(p.mobile, p.countryCode)
        user.email = r["new_email"].ifEmpty { p.email }
        user.emailVerified = true
        bind(user, r["device_token"])
        log("${user.label} verified by e-mail ${user.email}")
        return reply(1, "Verified")
    }

    // ---- Profile and e-mail --------------------------------------------------------------------

    private fun updateProfile(u: User, r: Request): JsonElement {
        val income = r["monthly_income"]
        if (income.isEmpty() || income == "N/A") return reply("0", "Please select your monthly income")
        val oldEmail = u.email
        TEXT_FIELDS.forEach { u.fields[it] = r[it] }
        FLAG_FIELDS.forEach { u.fields[it] = if (r[it] == "1" || r[it] == "true") "1" else "0" }
        if (!u.email.equals(oldEmail, ignoreCase = true)) u.emailVerified = false
        log("${u.label} profile updated (name '${u.fields["name"]}', e-mail ${u.email}, verified ${u.emailVerified})")
        return reply(1, "Profile updated")
    }

    private fun resendEmail(r: Request): JsonElement {
        val user = users.values.find { it.id.toString() == r["user_id"] }
            ?: users.values.find { it.email.isNotEmpty() && it.email.equals(r["email"], ignoreCase = true) }
            ?: return reply("0", "User not found")
        val address = r["email"].ifEmpty { user.email }
        if (address.isEmpty()) return reply("0", "No e-mail address on this account")
        val token = randomCode(24, "abcdefghijklmnopqrstuvwxyz0123456789")
        emailTokens[token] = user.id to address
        log("E-mail to $address: verify at http://127.0.0.1:$port/verify_email?token=$token")
        return reply("1", "Verification e-mail sent")
    }

    private fun verifyEmail(r: Request): Answer {
        val (userId, address) = emailTokens[r["token"]] ?: return page("This verification link is not valid.")
        val user = users.values.find { it.id == userId } ?: return page("This account no longer exists.")
        if (!user.email.equals(address, ignoreCase = true)) return page("$address is no longer the address on this account.")
        user.emailVerified = true
        emailTokens.remove(r["token"])
        log("${user.label} verified e-mail $address")
        return page("Thank you, $address is verified. You can return to Valbetro.")
    }

    private fun page(text: String) =
        Answer(200, "<!DOCTYPE html><html><body><p>$text</p></body></html>", "text/html; charset=utf-8")

    // ---- Projects, installs and money ----------------------------------------------------------

    private fun findProject(key: String) = projects.find { it.str("project_id") == key || it.str("play_store_id") == key }

    private fun projectsFor(u: User?) = JsonArray().apply {
        for (p in projects) add(p.deepCopy().also { c ->
            if (u == null) return@also
            val id = c.str("project_id")
            val reward = u.credited[id]
            c.addProperty("already_installed", c.str("play_store_id") in u.alreadyInstalled)
            c.addProperty("open_count", u.openCounts[id] ?: 0)
            c.addProperty("total_collected", reward?.toPlainString() ?: "0")
            c.addProperty("money_receive", if (reward != null) "1" else "0")
            if (reward != null) c.addProperty("appsflyer", 1)
        })
    }

    private fun install(u: User, r: Request): JsonElement {
        val pkg = r["project_id"]
        val installed = r["installation_status"] == "1" || r["installation_status"] == "true"
        val project = projects.find { it.str("play_store_id") == pkg }
        when {
            project == null -> log("${u.label} ${if (installed) "installed" else "removed"} $pkg (no partner project)")
            !installed -> log("${u.label} removed ${project.str("name")} ($pkg)")
            project.str("project_id") in u.credited -> log("${u.label} reinstalled ${project.str("name")}; already credited")
            else -> {
                val amount = money(project.str("cash_per_download"))
                u.credited[project.str("project_id")] = amount
                u.available += amount
                u.downloads += JsonObject().apply {
                    addProperty("download_date", appTime())
                    addProperty("project_name", project.str("name"))
                    addProperty("amount", amount.toPlainString())
                    addProperty("project_logo", project.str("logo"))
                    addProperty("is_waived", false)
                }
                log("${u.label} credited RM $amount for installing ${project.str("name")}; available RM ${u.available}")
            }
        }
        return reply("1", "Recorded")
    }

    private fun projectAction(u: User, r: Request): JsonElement {
        val project = findProject(r["project_id"])
        val name = project?.str("name") ?: "unknown project ${r["project_id"]}"
        val what = r.endpoint + (if (r["promo_code"].isNotEmpty()) " ${r["promo_code"]}" else "")
        if (r.endpoint == "open_project" && project != null) {
            val id = project.str("project_id")
            u.openCounts[id] = (u.openCounts[id] ?: 0) + 1
        }
        log("${u.label} $what on $name")
        return reply("1", "Recorded")
    }

    private fun cashOut(u: User): JsonElement {
        if (u.available < money("10")) return reply("0", "Minimum cash out is RM 10")
        val amount = u.available
        u.pending += amount
        u.available = money("0")
        u.cashouts += JsonObject().apply {
            addProperty("cashout_date", appTime())
            addProperty("status", "pending")
            addProperty("amount", amount)
            addProperty("is_waived", false)
        }
        log("${u.label} cash out of RM $amount requested (to ${u.fields["bank_name"]} ${u.fields["account_number"]}); pending RM ${u.pending}")
        return reply("1", "Cash out requested")
    }
}
