/*
 * Collects signs that the device or this app has been tampered with into one flat map, and fetches
 * Play Integrity standard tokens. scan runs the root, emulator, hook and clone probes. Each
 * returns a list of short reason tags, and a non-empty list sets the matching boolean. scan then
 * adds debugger state, signing-certificate digests checked against the expected ones, the
 * installer and the debuggable flag. The probes share the helpers exists, prop and installed,
 * which turn any failure into "not found". The token path caches one prepared provider per cloud
 * project number, and a failed request clears it.
 */
package com.mivono.user.gc_streaming

import android.annotation.SuppressLint
import android.content.Context
import app.bridge.CallbackDispatch
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Debug
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.regex.Pattern

internal object DeviceGuard {

    // ───────────────── 기기 태그 ─────────────────

    fun scan(context: Context, expectedCerts: List<String>): Map<String, Any?> {
        // Each pair destructuring keeps the tag list and derives the flag from it. For example,
        // rootReasons returning ["test-keys"] gives rooted = true and rootReasons = ["test-keys"].
        val (rooted, rootReasons) = rootReasons(context).let { it.isNotEmpty() to it }
        val (emu, emuReasons) = emulatorReasons().let { it.isNotEmpty() to it }
        val (hooked, hookReasons) = hookReasons(context).let { it.isNotEmpty() to it }
        // This combines the Java debugger state with a native tracer read from /proc/self/status,
        // so a ptrace-style attach with TracerPid 1234 also counts.
        val debugger = Debug.isDebuggerConnected() ||
            Debug.waitingForDebugger() || tracerPid() > 0

        // signingCerts returns an empty list when the lookup fails, and that makes sigOk null
        // rather than false.
        val actualCerts = signingCerts(context)
        // Expected digests are normalized to the same form that signingCerts produces, and blank
        // entries are dropped. A list holding only blanks therefore turns the check off.
        val expected = expectedCerts.map { normalizeDigest(it) }.filter { it.isNotEmpty() }.toSet()
        // null = 검증 안 함
        val sigOk = if (expected.isEmpty() || actualCerts.isEmpty()) null
            else actualCerts.any { it in expected }

        // Cloning is judged from this app's own paths and user id, plus a scan for installed
        // cloner packages on secondary users.
        val (cloned, cloneReasons) = cloneReasons(context).let { it.isNotEmpty() to it }
        val installer = installerOf(context)
        // This reads this app's manifest flag, which is separate from whether a debugger is
        // attached right now.
        val appDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        // installer can be null, and signatureOk is null when it was not checked. The reason lists
        // are returned as built, so they are empty when nothing was found.
        return mapOf(
            "rooted" to rooted,
            "rootReasons" to rootReasons,
            "emulator" to emu,
            "emulatorReasons" to emuReasons,
            "hooked" to hooked,
            "hookReasons" to hookReasons,
            "debuggerAttached" to debugger,
            "appDebuggable" to appDebuggable,
            "signatureOk" to sigOk,
            "signingCerts" to actualCerts,
            "cloned" to cloned,
            "cloneReasons" to cloneReasons,
            "installer" to installer,
        )
    }

    // ───────────────── Play Integrity ─────────────────

    /**
     * standard integrity 토큰. 같은 프로젝트의 토큰 제공자(prepare 결과)는 캐시해
     * 두었다가 재사용한다.
     */
    @Volatile private var provider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null
    /**
     * This value only matters while provider is non-null. A provider prepared for a different
     * project number is never reused.
     */
    @Volatile private var providerProject: Long = 0L

    /**
     * The result arrives asynchronously through done, as either a token or an error string.
     * Exceptions thrown synchronously, for example by createStandard, are caught and reported
     * through done in the same way.
     */
    fun integrityToken(
        context: Context,
        cloudProjectNumber: Long,
        requestHash: String,
        done: (token: String?, error: String?) -> Unit,
    ) {
        try {
            val cached = provider
            // Reuse needs both a cached provider and the same project number. Otherwise a new
            // prepare round trip is made.
            if (cached != null && providerProject == cloudProjectNumber) {
                requestToken(requestHash, done, cached)
                return
            }
            val manager = IntegrityManagerFactory.createStandard(context.applicationContext)
            manager.prepareIntegrityToken(
                StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                    .setCloudProjectNumber(cloudProjectNumber).build()
            ).addOnSuccessListener { p ->
                provider = p
                providerProject = cloudProjectNumber
                requestToken(requestHash, done, p)
            }.addOnFailureListener { e ->
                done(null, "${e.javaClass.simpleName}: ${e.message}")
            }
        } catch (e: Throwable) {
            // Errors are formatted as "SimpleName: message". An exception without a message
            // becomes, for example, "IllegalStateException: null".
            done(null, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun requestToken(
        requestHash: String,
        done: (token: String?, error: String?) -> Unit,
        p: StandardIntegrityManager.StandardIntegrityTokenProvider,
    ) {
        // The request hash is sent with the token request, so the token is tied to the value the
        // caller passed in.
        p.request(
            StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                .setRequestHash(requestHash).build()
        ).addOnSuccessListener { response -> CallbackDispatch(done, 11)(response) }
            .addOnFailureListener { e ->
                provider = null  // 다음 호출에서 제공자를 다시 준비한다
                // The error goes out only after the cache has been cleared, so a retry started
                // from inside done prepares a fresh provider.
                done(null, "${e.javaClass.simpleName}: ${e.message}")
            }
    }

    /** The success listener of [requestToken], run as CallbackDispatch kind 11: hands the token to [done]. */
    fun onIntegrityToken(
        done: Function2<Any?, Any?, Any?>,
        response: StandardIntegrityManager.StandardIntegrityToken,
    ) {
        // The token is the first argument and the error is null, which mirrors the failure paths
        // that pass null for the token.
        done(response.token(), null)
    }

    /** The bridge's form of one byte of a digest in [signingCerts]: two uppercase hex digits. */
    fun onByteValue(value: Byte?): String = "%02X".format(value)

    // ───────────────── 루팅 ─────────────────

    private fun rootReasons(context: Context): List<String> {
        val out = mutableListOf<String>()
        // Only the first existing su path is reported, even if several exist.
        suPaths.firstOrNull { exists(it) }?.let { out += "su:$it" }
        magiskPaths.firstOrNull { exists(it) }?.let { out += "magisk:$it" }
        // Every PATH entry is probed. An su found in two directories adds two tags, and empty
        // entries such as the one in "a::b" are skipped.
        val pathEntries = System.getenv("PATH")?.split(":") ?: emptyList()
        for (entry in pathEntries) {
            if (entry.isNotEmpty() && exists("$entry/su")) {
                out += "su_in_path:$entry"
            }
        }
        // Build.TAGS may be null, and the == true comparison treats that as not matching.
        if (Build.TAGS?.contains("test-keys") == true) out += "test-keys"
        installed(context, rootPackages)?.let { out += "package:$it" }
        // Both properties must match. prop returns null if the reflective read fails, and then
        // neither comparison holds.
        if (prop("ro.debuggable") == "1" && prop("ro.secure") == "0") out += "insecure_build"
        if (systemWritable()) out += "system_rw"
        return out
    }

    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/system/su", "/system/bin/.ext/.su", "/system/usr/we-need-root/su-backup",
        "/system/xbin/mu", "/data/local/su", "/data/local/bin/su",
        "/data/local/xbin/su", "/system/sbin/su", "/vendor/bin/su", "/cache/su",
        "/data/su", "/dev/su", "/system/app/Superuser.apk",
        "/system/app/SuperSU.apk", "/system/xbin/daemonsu",
        "/system/etc/init.d/99SuperSUDaemon",
    )

    private val magiskPaths = listOf(
        "/sbin/.magisk", "/sbin/.core/mirror", "/sbin/.core/img",
        "/data/adb/magisk", "/data/adb/magisk.db", "/data/adb/modules",
        "/data/adb/ksu", "/data/adb/ksud", "/data/adb/ap",
        "/cache/.disable_magisk", "/dev/.magisk.unblock", "/init.magisk.rc",
    )

    private val rootPackages = listOf(
        "com.topjohnwu.magisk", "io.github.vvb2060.magisk", "io.github.huskydg.magisk",
        "me.weishu.kernelsu", "me.bmax.apatch", "eu.chainfire.supersu",
        "com.noshufou.android.su", "com.koushikdutta.superuser",
        "com.thirdparty.superuser", "com.yellowes.su", "com.kingroot.kinguser",
        "com.kingo.root", "com.zhiqupk.root.global", "com.alephzain.framaroot",
    )

    /**
     * Lines in /proc/mounts have the form "device mountpoint fstype options …". For example,
     * "/dev/block/dm-0 /system ext4 rw,seclabel 0 0" gives true, while a tmpfs /system never does.
     * A read failure gives false.
     */
    private fun systemWritable(): Boolean =
        runCatching {
            File("/proc/mounts").readLines().any { line ->
                val parts = line.split(" ")
                parts.size >= 4 && parts[1] == "/system" && parts[2] != "tmpfs" &&
                    parts[3].split(",").contains("rw")
            }
        }.getOrDefault(false)

    // ───────────────── 에뮬레이터 ─────────────────

    private fun emulatorReasons(): List<String> {
        val out = mutableListOf<String>()
        // Build fields are mapped from null to an empty string, so the substring and prefix tests
        // below cannot throw.
        val fp = Build.FINGERPRINT ?: ""
        val model = Build.MODEL ?: ""
        val product = Build.PRODUCT ?: ""
        val hardware = Build.HARDWARE ?: ""
        val brand = Build.BRAND ?: ""
        val device = Build.DEVICE ?: ""
        val manufacturer = Build.MANUFACTURER ?: ""

        if (fp.startsWith("generic") || fp.startsWith("unknown") ||
            "emulator" in fp || "sdk_gphone" in fp
        ) out += "fingerprint"

        if ("google_sdk" in model || "Emulator" in model || "Android SDK built for" in model) out += "model"
        if ("Genymotion" in manufacturer) out += "genymotion"
        if (brand.startsWith("generic") && device.startsWith("generic")) out += "generic_brand"

        // The hardware checks are case-sensitive, whereas product is lowercased before it is
        // matched.
        if ("goldfish" in hardware || "ranchu" in hardware || "vbox86" in hardware ||
            hardware.contains("nox") || hardware == "ttVM_x86"
        ) out += "hardware:$hardware"

        val productLc = product.lowercase()
        if ("sdk" in productLc || "emulator" in productLc || "simulator" in productLc ||
            "vbox86p" in productLc || productLc.contains("nox") || "google_sdk" in productLc
        ) out += "product:$product"

        if (prop("ro.kernel.qemu") == "1" || prop("ro.boot.qemu") == "1") out += "qemu"

        val qemuFiles = listOf(
            "/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace", "/system/bin/qemu-props", "/dev/socket/genyd",
            "/dev/socket/baseband_genyd",
        )
        // Only the first qemu or Genymotion file that exists is tagged.
        qemuFiles.firstOrNull { exists(it) }?.let { out += "file:$it" }

        // BOARD and BOOTLOADER are joined before matching. For example, "nox" + "unknown" becomes
        // "noxunknown", which matches "nox".
        val board = buildString { append(Build.BOARD); append(Build.BOOTLOADER) }.lowercase()
        if (board.contains("nox") || board.contains("bluestacks")) out += "board"

        return out
    }

    // ───────────────── 후킹 ─────────────────

    private val hookClasses = listOf(
        "de.robv.android.xposed.XposedBridge",
        "de.robv.android.xposed.XC_MethodHook",
        "org.lsposed.lspd.core.Main",
        "com.saurik.substrate.MS\$2",
    )

    /**
     * These markers are matched against lowercased /proc/self/maps lines, and only together with
     * an .so, .jar or memfd mapping.
     */
    private val hookMapMarkers = listOf(
        "frida", "gadget", "gum-js", "gmain", "linjector",
        "xposed", "lsposed", "edxp", "substrate", "riru",
    )

    private fun hookReasons(context: Context): List<String> {
        val out = mutableListOf<String>()

        // Xposed 계열 클래스가 로딩 가능한지 확인한다.
        for (name in hookClasses) {
            try {
                // initialize = false loads the class without running its static initializers. Any
                // failure means the class is treated as absent.
                Class.forName(name, false, ClassLoader.getSystemClassLoader())
                out += "class:$name"
            } catch (_: Throwable) { /* 없음 */ }
        }

        // 스택 트레이스에 프레임워크가 보이면 프로세스에 이미 주입됨.
        for (el in Exception("probe").stackTrace) {
            // The frames of a freshly created exception show who is on the current call stack. The
            // first Xposed or LSPosed frame adds a single tag and stops the scan.
            if ("xposed" in el.className.lowercase() || "lsposed" in el.className.lowercase()) {
                out += "stack:xposed"
                break
            }
        }

        // 자기 자신의 메모리 맵: 프리다/리스포스드 조각.
        runCatching {
            // useLines streams the file and closes it. The surrounding runCatching ignores an
            // unreadable maps file.
            File("/proc/self/maps").useLines { lines ->
                val marker = lines.firstOrNull { line ->
                    val lc = line.lowercase()
                    hookMapMarkers.any { it in lc } &&
                        (".so" in lc || ".jar" in lc || "memfd" in lc)
                }
                if (marker != null) {
                    // substringAfter(' ') drops the leading address range, and takeLast(64) keeps
                    // the tail of the line, which is usually the mapped path.
                    out += "maps:" + marker.substringAfter(' ').takeLast(64)
                }
            }
        }

        // 127.0.0.1의 프리다 서버 포트 (27042/27043).
        for (port in listOf(27042, 27043)) {
            // A refused connection or a timeout throws, the exception is swallowed, and no tag is
            // added. With a 150 ms limit per port, this step can take about 300 ms at worst.
            runCatching {
                // use closes the socket whether or not the connect succeeded.
                Socket().use { s ->
                    s.connect(InetSocketAddress("127.0.0.1", port), 150)
                    out += "port:$port"
                }
            }
        }

        // 리스포스드/에드엑스포스드/가상앱 패키지.
        installed(context, hookPackages)?.let { out += "package:$it" }

        // 프리다 서버/주입기 흔적.
        val hookFiles = listOf(
            "/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server",
            "/system/lib/libxposed_art.so", "/system/framework/XposedBridge.jar",
            "/data/adb/lspd",
        )
        // Only the first trace file found is reported.
        hookFiles.firstOrNull { exists(it) }?.let { out += "file:$it" }

        return out
    }

    private val hookPackages = listOf(
        "de.robv.android.xposed.installer", "org.lsposed.manager",
        "io.github.lsposed.manager", "org.meowcat.edxposed.manager",
        "com.saurik.substrate", "io.va.exposed", "me.weishu.exp",
        "com.github.kr328.riru",
    )

    // ───────────────── 클로닝 ─────────────────

    private val clonerPackages = listOf(
        "com.lbe.parallel.intl", "com.parallel.space.lite", "com.parallel.space.pro",
        "com.excelliance.dualaid", "com.lody.virtual", "io.virtualapp",
        "com.dual.space", "com.ludashi.dualspace", "com.ludashi.superboost",
        "com.cloneapp.parallelspace.dualspace", "com.oasisfeng.island",
        "com.trendmicro.tmas", "com.vmos.pro", "com.f1player",
        "info.cloneapp.mochat.in.goast", "com.applisto.appcloner",
        "com.bly.dkplat", "com.polestar.multiaccount",
        "com.jiubang.commerce.gomultiple", "com.qihoo.magic",
        "multi.parallel.dualspace.cloner",
    )

    /**
     * These markers are searched in the data and files paths after the package name has been
     * removed from them.
     */
    private val clonerPathMarkers = listOf(
        "parallel", "dualspace", "dual_space", "dualaid", "virtual", "clone",
        "multiapp", "multiaccount", "excelliance", "lbe", "/va/", "island", "vmos",
    )

    private fun cloneReasons(context: Context): List<String> {
        val out = mutableListOf<String>()

        // 1) 데이터 디렉토리가 정식 패키지 경로가 아니다 (클로너가 다른 곳에 풀어놓음).
        val dataDir = context.applicationInfo.dataDir ?: ""
        val pkg = context.packageName
        // Android user id is the uid divided by the per-user range. For example, uid 1010123 gives
        // user 10, and 10123 gives user 0.
        val userId = android.os.Process.myUid() / 100000
        val canonical = "/data/user/$userId/$pkg"
        val canonical2 = "/data/data/$pkg"
        // Pattern.quote makes the dots in the package name literal. A path such as
        // /mnt/expand/1a2b-3c/user/0/<pkg> on adopted storage is accepted.
        val adoptable = Pattern.compile("^/mnt/expand/[0-9a-fA-F-]+/user/$userId/${Pattern.quote(pkg)}$")
        // A data directory is accepted if it matches any of these four forms: /data/user,
        // /data/data, /data/user_de, or adopted storage.
        if (dataDir != canonical && dataDir != canonical2 &&
            dataDir != "/data/user_de/$userId/$pkg" && !adoptable.matcher(dataDir).matches()
        ) out += "data_dir:$dataDir"

        // 2) 파일 경로에 클로너 표지가 있다 (패키지 이름 부분은 제외하고 검사).
        val files = runCatching { context.filesDir.absolutePath }.getOrDefault("")
        // An empty files path, which is what a failed lookup produces, is not flagged.
        if (files.isNotEmpty() && "/$pkg/" !in files) out += "files_dir"
        val haystack = "$dataDir|$files".lowercase()
        // Removing the package name first stops an app such as com.x.virtualtour from matching
        // "virtual" in its own path.
        clonerPathMarkers.firstOrNull { it in haystack.replace(pkg.lowercase(), "") }
            ?.let { out += "path:$it" }

        // 3) 보조 사용자(멀티유저/워크프로필) + 클로너 패키지 설치.
        if (userId != 0) {
            installed(context, clonerPackages)?.let { out += "user:$userId+$it" }
        }

        // 4) APK가 정식 설치 경로가 아니다.
        val apk = context.applicationInfo.sourceDir ?: ""
        // An empty sourceDir is not flagged. Any other location outside /data/app, /mnt/expand and
        // /system is.
        if (apk.isNotEmpty() && !apk.startsWith("/data/app/") &&
            !apk.startsWith("/mnt/expand/") && !apk.startsWith("/system/")
        ) out += "apk_path"

        return out
    }

    // ───────────────── 서명 ─────────────────

    @SuppressLint("PackageManagerGetSignatures")
    private fun signingCerts(context: Context): List<String> {
        // Any failure in the lookup or the hashing yields an empty list. scan then reports
        // signatureOk as null.
        return runCatching {
            val pm = context.packageManager
            val signatures: Array<Signature> = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    val info = pm.getPackageInfo(
                        context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
                    )
                    val signing = info.signingInfo ?: return@runCatching emptyList()
                    // With several signers, the current signers are used. Otherwise the rotation
                    // history is used, so a match on any earlier certificate in that history also
                    // counts.
                    if (signing.hasMultipleSigners()) signing.apkContentsSigners
                    else signing.signingCertificateHistory
                }
                else -> {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                        .signatures
                }
            } ?: emptyArray()
            // Each certificate becomes 64 uppercase hex characters with no separators, the same
            // form that normalizeDigest produces. For example, "ab:cd" becomes "ABCD".
            signatures.map { sig ->
                MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                    .joinToString("") { "%02X".format(it) }
            }
        }.getOrDefault(emptyList())
    }

    private fun normalizeDigest(value: String): String =
        value.replace(":", "").replace(" ", "").trim().uppercase()

    // ───────────────── 설치자 / 디버거 ─────────────────

    private fun installerOf(context: Context): String? =
        runCatching {
            val pm = context.packageManager
            // From R onward the install-source API is used. The result is null when no installer
            // is recorded or when the lookup throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(context.packageName)
            }
        }.getOrNull()

    private fun tracerPid(): Int =
        runCatching {
            // A line such as "TracerPid:\t1234" gives 1234. A missing line, an unparsable value or
            // a read error gives 0.
            File("/proc/self/status").readLines()
                .firstOrNull { it.startsWith("TracerPid:") }
                ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
        }.getOrDefault(0)

    // ───────────────── 공용 ─────────────────

    private fun installed(context: Context, packages: List<String>): String? {
        val pm = context.packageManager
        for (pkg in packages) {
            // getPackageInfo throws when the package is not visible, and runCatching swallows
            // that. The return inside the inline lambda exits installed with the first package
            // that is found.
            runCatching {
                pm.getPackageInfo(pkg, 0)
                return pkg
            }
        }
        // null means that no package in the list was found, and callers then add no tag.
        return null
    }

    /**
     * Errors such as a SecurityException count as the file not existing.
     */
    private fun exists(path: String): Boolean = runCatching { File(path).exists() }.getOrDefault(false)

    @SuppressLint("PrivateApi")
    private fun prop(key: String): String? =
        runCatching {
            // SystemProperties is read through reflection. Any failure returns null, which callers
            // treat as the property not matching.
            val cls = Class.forName("android.os.SystemProperties")
            cls.getMethod("get", String::class.java).invoke(null, key) as? String
        }.getOrNull()
}
