// Stand-in for the Valbetro app's own backend (state and JSON helpers): in memory, for runs and tests here.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/** Profile fields as update_profile sends them and get_profile returns them; flags hold "1"/"0". */
val TEXT_FIELDS = listOf(
    "name", "email", "dob", "occupation", "race", "gender", "language", "country", "state",
    "monthly_income", "business_industry", "business_url", "pet_type", "kids", "kids_age"
)
val FLAG_FIELDS = listOf("credit_card", "business", "pet", "house", "car", "bike", "insurance", "parent")
val BANK_FIELDS = listOf("bank_name", "account_number", "account_name", "ic_number")

class User(val id: Int, val mobile: String, val countryCode: String, val referralCode: String) {
    var deviceToken: String? = null          // the device that registered last; null once signed out
    var emailVerified = false
    val fields: MutableMap<String, String> =
        (TEXT_FIELDS + BANK_FIELDS).associateWith { "" }.toMutableMap().apply { FLAG_FIELDS.forEach { put(it, "0") } }
    var available: BigDecimal = money("0")
    var pending: BigDecimal = money("0")
    val credited = linkedMapOf<String, BigDecimal>()   // project_id -> reward paid for its install
    val alreadyInstalled = mutableSetOf<String>()      // package names reported through install_already
    val openCounts = mutableMapOf<String, Int>()       // project_id -> open_project calls
    val downloads = mutableListOf<JsonObject>()
    val cashouts = mutableListOf<JsonObject>()
    var recheckApps = ""

    val label get() = "$countryCode $mobile"
    var email: String
        get() = fields.getValue("email")
        set(value) { fields["email"] = value }

    fun profileJson() = JsonObject().apply {
        addProperty("id", id.toString())
        // An empty field goes out as JSON null, as a NULL database column does.
        fields.forEach { (k, v) -> addProperty(k, v.ifEmpty { null }) }
        addProperty("referral_code", referralCode)
        addProperty("available_cashout", available.toPlainString())
        addProperty("pending_cashout", pending.toPlainString())
        addProperty("email_verified", if (emailVerified) "1" else "0")
        addProperty("total_cash", available + pending)
    }
}

/** A code sent by SMS (register) or e-mail (register_with_gmail), waiting for the device to echo it. */
class Pending(val mobile: String, val countryCode: String, val code: String, val email: String = "")

/** Phone identity: digits of the country code and the number without leading zeros. */
fun userKey(mobile: String, countryCode: String) =
    countryCode.filter(Char::isDigit) + "|" + mobile.filter(Char::isDigit).trimStart('0')

fun money(text: String): BigDecimal =
    (text.trim().toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)

/** The app parses these with SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US): 12-hour, no marker. */
fun appTime(date: Date = Date()): String = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).format(date)

fun digits(n: Int) = (1..n).joinToString("") { Random.nextInt(10).toString() }

fun randomCode(n: Int, alphabet: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789") =
    (1..n).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")

fun JsonObject.str(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""

fun reply(success: Any, msg: String) = JsonObject().apply {
    if (success is Number) addProperty("success", success) else addProperty("success", success.toString())
    addProperty("msg", msg)
}

fun authFailed() = JsonObject().apply {
    addProperty("success", "0")
    addProperty("0", "Authentication Failed")
    addProperty("msg", "This number was registered on another device")
}

fun loadProjects(): List<JsonObject> {
    val stream = User::class.java.getResourceAsStream("/standin/projects.json")
        ?: error("/standin/projects.json is not on the class path")
    val root: JsonElement = stream.reader(Charsets.UTF_8).use { JsonParser().parse(it) }
    return (root as JsonArray).map { it.asJsonObject }
}
