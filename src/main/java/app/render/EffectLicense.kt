package app.render

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.zalrelin.effects.ZalrelinGuard
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Effects license check.
 *
 * The token is a signed payload; the guard verifies its signature and returns
 * the payload, whose version, product, subscription, expiry and
 * package/certificate binding are checked here. Once a day the token is
 * re-checked online; an explicit denial from the server is remembered in
 * prefs, bound to the subscription and the token.
 */
object EffectLicense {

  /** Last-check time while no token is set: far ahead, so no refresh is ever due. */
  private const val NEVER_VERIFIED = Long.MAX_VALUE / 2

  /** Minimum time between online re-checks. */
  private const val RECHECK_MILLIS: Long = 24L * 60 * 60 * 1000

  @Volatile var status: LicenseStatus = LicenseStatus.MISSING
    private set

  /** Subscription name verified from the payload, or null. */
  @Volatile var subscription: String? = null
    private set

  /** Token expiry (epoch millis), 0 when unknown. */
  @Volatile var expiresAt: Long = 0L
    private set

  @Volatile private var appContext: Context? = null
  @Volatile private var token: String? = null
  @Volatile private var lastCheckTime: Long = NEVER_VERIFIED
  @Volatile private var refreshCount = 0
  private val refreshing = AtomicBoolean(false)

  val isLicensed: Boolean
    get() {
      val now = System.currentTimeMillis()
      // Reading this property can start a background refresh, but it returns the current state at
      // once. Expiry is checked on every read, so a token that lapses after init reads false.
      if (now - lastCheckTime >= RECHECK_MILLIS) startRefresh()
      return status == LicenseStatus.OK && now < expiresAt
    }

  fun initLicense(context: Context, token: String?): LicenseStatus {
    val app = context.applicationContext
    appContext = app
    // Bumping the generation makes any refresh still running for an earlier init drop its reply
    // (see refreshFromServer).
    refreshCount++
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // A blank token counts as no token.
    var argToken = token?.trim()?.ifEmpty { null }
    var result = checkLicenseSafely(app, argToken)
    // A token stored by an earlier refresh wins if the given one fails, or if
    // it is for the same subscription and expires later.
    val diskToken = prefs.getString(KEY_TOKEN, null)
    // Example: the given token is for "A" and expires at T1, and the stored one is also for "A"
    // and expires at T2 > T1. The stored token wins, and it also becomes the token that denials
    // are matched against.
    if (argToken != null && diskToken != null && diskToken != argToken) {
      val diskResult = checkLicenseSafely(app, diskToken)
      if (diskResult.first == LicenseStatus.OK &&
        (result.first != LicenseStatus.OK ||
            diskResult.second == result.second && diskResult.third > result.third)
      ) {
        result = diskResult
        argToken = diskToken
      }
    }
    // A cached denial applies only to the same subscription and token; a new
    // token for that subscription clears it.
    val deniedStatus = prefs.getString(KEY_DENIED, null)?.let {
      runCatching { LicenseStatus.valueOf(it) }.getOrNull()
    }
    if (argToken != null && deniedStatus != null &&
      result.first == LicenseStatus.OK &&
      prefs.getString(KEY_DENIED_APP, null) == result.second
    ) {
      if (prefs.getString(KEY_DENIED_TOKEN, null) == argToken) {
        // The same token was denied before, so that verdict applies with no subscription and zero
        // expiry.
        result = Triple(deniedStatus, null, 0L)
      } else prefs.edit().remove(KEY_AT).remove(KEY_DENIED)
        .remove(KEY_DENIED_APP).remove(KEY_DENIED_TOKEN).apply()
    }
    applyResult(result)
    this.token = argToken
    // A missing KEY_AT reads as 0, which makes a refresh due at once.
    lastCheckTime = if (argToken == null) NEVER_VERIFIED else prefs.getLong(KEY_AT, 0L)

    // This runs after this.token is set, because startRefresh does nothing without a token.
    if (argToken != null && System.currentTimeMillis() - lastCheckTime >= RECHECK_MILLIS) startRefresh()
    return status
  }

  private fun failed(status: LicenseStatus): Triple<LicenseStatus, String?, Long> =
    Triple(status, null, 0L)

  /**
   * Verifies [token] and returns its status with the subscription and expiry
   * (epoch millis) it grants.
   */
  private fun checkLicense(context: Context, token: String?): Triple<LicenseStatus, String?, Long> {
    if (token == null || token.isBlank()) return failed(LicenseStatus.MISSING)
    val payload = ZalrelinGuard.verifiedPayload(context, token.trim())
      ?: return failed(LicenseStatus.INVALID_SIGNATURE)
    // A payload that is not JSON throws here; checkLicenseSafely reports that as MALFORMED.
    val json = JSONObject(String(payload, Charsets.UTF_8))
    if (json.optInt("v", -1) != 1 || json.optString("prd") != "effects") {
      return failed(LicenseStatus.MALFORMED)
    }
    val subject = json.optString("sub")
    if (subject.isEmpty()) return failed(LicenseStatus.MALFORMED)
    // "exp" is in seconds; exp = 100 gives 100_000 ms. A missing "exp" gives 0, which reads as
    // EXPIRED.
    val expiry = json.optLong("exp", 0L) * 1000L
    if (expiry <= System.currentTimeMillis()) return failed(LicenseStatus.EXPIRED)
    val pkg = context.packageName
    // Without an "android" array, no package is bound.
    val bindings = json.optJSONArray("android") ?: return failed(LicenseStatus.WRONG_PACKAGE)
    val localCerts = getCertificateHashes(context, pkg)
    var packageListed = false
    for (index in 0 until bindings.length()) {
      val binding = bindings.optJSONObject(index)
      if (binding != null && binding.optString("pkg") == pkg) {
        val certs = binding.optJSONArray("cert")
        if (certs != null) {
          val allowed = (0 until certs.length())
            .map { certs.optString(it).lowercase(Locale.ROOT) }
            .toSet()
          // Every local signing digest must be allowed. An empty local set never matches, so the
          // token is not OK.
          if (localCerts.isNotEmpty() && allowed.containsAll(localCerts)) {
            return Triple(LicenseStatus.OK, subject, expiry)
          }
        }
        // The package matched but its certificates did not, so later entries with the same package
        // are still tried.
        packageListed = true
      }
    }
    return failed(if (packageListed) LicenseStatus.WRONG_CERT else LicenseStatus.WRONG_PACKAGE)
  }

  /** Any fault while checking ⇒ MALFORMED; never crashes the app. */
  private fun checkLicenseSafely(context: Context, token: String?): Triple<LicenseStatus, String?, Long> =
    try {
      checkLicense(context, token)
    } catch (_: Throwable) {
      Triple(LicenseStatus.MALFORMED, null, 0L)
    }

  private fun startRefresh() {
    appContext?.let { app ->
      token?.let { tok ->
        if (refreshing.compareAndSet(false, true)) {
          // Set before the thread starts so that repeated isLicensed reads don't trigger it again.
          lastCheckTime = System.currentTimeMillis()
          val gen = refreshCount
          Thread(
            { refreshFromServer(app, tok, gen) },
            "SampleLicenseRefresh",
          ).apply {
            // A daemon thread does not keep the process alive.
            isDaemon = true
            start()
          }
        }
      }
    }
  }

  private fun refreshFromServer(context: Context, token: String, gen: Int) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The install id is generated once and then reused from prefs.
    val installId = prefs.getString(KEY_INSTALL, null) ?: run {
      val generated = UUID.randomUUID().toString()
      prefs.edit().putString(KEY_INSTALL, generated).apply()
      generated
    }
    val pkg = context.packageName
    val flags = JSONArray()
    if (context.applicationInfo.flags and
      android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
    ) flags.put("debuggable")
    val body = JSONObject()
      .put("token", token)
      .put("install", installId)
      .put("platform", "android")
      .put("pkg", pkg)
      .put("cert", JSONArray(getCertificateHashes(context, pkg).toList()))
      .put("sdk", EFFECTS_SDK_VERSION)
      .put("flags", flags)
      .toString().toByteArray(Charsets.UTF_8)

    val conn = URL(BEACON_URL).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.connectTimeout = 10_000
    conn.readTimeout = 10_000
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json")
    val text = try {
      conn.outputStream.use { it.write(body) }
      // On a non-2xx reply, prefs and state stay untouched; the in-memory check time was already
      // advanced.
      if (conn.responseCode !in 200..299) return
      conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } finally {
      conn.disconnect()
    }
    val reply = JSONObject(text)
    // A reply for an earlier initialization must not write prefs or state.
    if (gen != refreshCount) return
    // Any parsed reply records the check time, so the next init waits 24 hours before re-checking.
    val edit = prefs.edit().putLong(KEY_AT, System.currentTimeMillis())
    when (val verdict = reply.optString("status")) {
      "OK" -> {
        val newToken = reply.optString("token").takeIf { it.isNotEmpty() }
        val verified = newToken?.let { checkLicenseSafely(context, it) }
        // A replacement token is taken only if it verifies locally and keeps the current
        // subscription, or when no subscription is known.
        if (verified != null && verified.first == LicenseStatus.OK &&
          (subscription == null || verified.second == subscription)
        ) {
          edit
            .putString(KEY_TOKEN, newToken).remove(KEY_DENIED)
            .remove(KEY_DENIED_APP).remove(KEY_DENIED_TOKEN).apply()
          this.token = newToken
          applyResult(verified)
        } else {
          // No usable replacement: keep using the existing token.
          edit.remove(KEY_DENIED).remove(KEY_DENIED_APP).remove(KEY_DENIED_TOKEN).apply()
          applyResult(checkLicenseSafely(context, token))
        }
      }
      "WRONG_PACKAGE", "UNKNOWN_APP", "LIMIT", "WRONG_CERT", "REVOKED" -> {
        // A denial overrides only these local statuses. Package, certificate, signature, format
        // and missing failures keep their local result.
        if (status in
          listOf(
            LicenseStatus.OK, LicenseStatus.EXPIRED, LicenseStatus.LIMIT,
            LicenseStatus.REVOKED, LicenseStatus.UNKNOWN_APP,
          )
        ) {
          // The subscription is null unless the status is OK, so it is read from the token again
          // to bind the denial.
          val denialApp = subscription ?: checkLicenseSafely(context, token).second
          // The stored token is removed so a later init cannot fall back to it, and the denial is
          // tied to this token so initLicense reapplies it.
          edit
            .remove(KEY_TOKEN)
            .putString(KEY_DENIED, verdict)
            .putString(KEY_DENIED_APP, denialApp)
            .putString(KEY_DENIED_TOKEN, token)
            .apply()
          // Each verdict listed above must be a LicenseStatus name, or valueOf throws.
          status = LicenseStatus.valueOf(verdict)
          subscription = null
          expiresAt = 0L
        } else {
          edit.apply()
        }
      }
      else -> edit.apply()
    }
  }

  private fun applyResult(result: Triple<LicenseStatus, String?, Long>) {
    status = result.first
    subscription = result.second
    expiresAt = result.third
  }

  /**
   * Signing-certificate digests of [packageName] (lower-case SHA-256 hex), sent
   * to the license server and compared with the token's `android.cert`.
   */
  @Suppress("DEPRECATION") // GET_SIGNATURES before API 28.
  private fun getCertificateHashes(context: Context, packageName: String): Set<String> {
    val pm = context.packageManager
    val signatures: Array<Signature>? =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val signing =
          info.signingInfo ?: return emptySet()
        // Only the current APK signers are returned, not earlier rotated certificates.
        signing.getApkContentsSigners()
      } else {
        pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
      }
    val digester = MessageDigest.getInstance("SHA-256")
    // Null signatures give an empty set. Each SHA-256 digest becomes 64 lower-case hex characters,
    // which is why the token's list is lower-cased before comparing.
    return (signatures ?: emptyArray()).map {
      digester.digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) }
    }.toSet()
  }


  private const val PREFS = "zalrelin_license"
  private const val KEY_TOKEN = "token"
  private const val KEY_INSTALL = "install"
  private const val KEY_AT = "at"
  private const val KEY_DENIED = "denied"
  private const val KEY_DENIED_APP = "deniedApp"
  private const val KEY_DENIED_TOKEN = "deniedToken"

  /** License server endpoint. */
  private const val BEACON_URL =
    "https://console.samplecloud.example/v1/effects/license"

  /** SDK version reported to the license server. */
  private const val EFFECTS_SDK_VERSION = "1.3.0"
}
