package com.weldelix.zalrelin_cloud.rtc

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Resolves the LL model pack through Play Asset Delivery or a CDN download
 * (HTTPS only), verified by size and SHA-256.
 */
object GxNsPack {
    private const val TAG = "ZalrelinNS"
    const val PLAY_PACK = "zalrelin_ns_ll"
    private const val DIR = "zalrelin_ns"

    @Volatile private var verified: File? = null

    private fun metered(ctx: Context): Boolean {
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            cm.isActiveNetworkMetered
        } catch (t: Throwable) {
            true // unknown link counts as metered
        }
    }

    /**
     * Looked up by reflection so the app still runs without the Play Core asset-pack library. Any
     * failure means no Play delivery.
     */
    private fun playManager(ctx: Context): Any? = try {
        Class.forName("com.google.android.play.core.assetpacks.AssetPackManagerFactory")
            .getMethod("getInstance", Context::class.java)
            .invoke(null, ctx)
    } catch (t: Throwable) {
        null // Play Asset Delivery not available
    }

    private fun playPackFile(ctx: Context): File? = try {
        val mgr = playManager(ctx) ?: return null
        val loc = mgr.javaClass
            .getMethod("getPackLocation", String::class.java)
            .invoke(mgr, PLAY_PACK) ?: return null // null = not downloaded yet
        val path = loc.javaClass.getMethod("assetsPath").invoke(loc) as? String
            ?: return null
        // Returned only if the file exists in the pack. llFile still checks its size and digest.
        File(path, GxNsStudio.LL.file).takeIf { it.exists() }
    } catch (t: Throwable) {
        null
    }

    private fun requestPlayPack(ctx: Context): String = try {
        val mgr = playManager(ctx) ?: return "play_no_asset_delivery"
        mgr.javaClass.getMethod("fetch", java.util.List::class.java)
            .invoke(mgr, listOf(PLAY_PACK))
        "play_fetch_requested"
    } catch (t: Throwable) {
        "play_fetch_failed: ${t.javaClass.simpleName}"
    }

    /**
     * Only installs from the Play Store package count. Any lookup failure counts as a non-Play
     * install.
     */
    fun isPlayInstall(ctx: Context): Boolean = try {
        val installer = if (Build.VERSION.SDK_INT >= 30)
            ctx.packageManager.getInstallSourceInfo(ctx.packageName)
                .installingPackageName
        else @Suppress("DEPRECATION")
            ctx.packageManager.getInstallerPackageName(ctx.packageName)
        installer == "com.android.vending"
    } catch (t: Throwable) { false }

    /** Single-flight guard for [ensure]. */
    @Volatile private var fetching = false

    /**
     * Ensure the LL model is resolvable (downloading if policy allows).
     * Returns a status token: present | download_never | in_progress |
     * metered | play_no_asset_delivery | play_fetch_requested |
     * play_fetch_failed: .. | no_cdn_url | insecure_url | http_<code> |
     * insecure_redirect | too_large | sha_mismatch | rename_failed |
     * downloaded | download_failed: .. | play_install_no_cdn | source_<x>.
     */
    fun ensure(ctx: Context, source: String, download: String, baseUrl: String?): String {
        // An already verified model wins over every policy, including never.
        if (llFile(ctx) != null) return "present"
        if (download == "never") return "download_never"
        // Single-flight: never start a second fetch while one is running.
        if (fetching) return "in_progress"
        val playInstall = isPlayInstall(ctx)
        val useCdn = when (source) {
            "cdn" -> !playInstall // Play installs must use Play delivery
            "auto" -> !playInstall
            else -> false
        }
        // playAssetPack requests Play delivery even on a non-Play install. With auto, exactly one
        // of Play or CDN applies.
        val usePlay = when (source) {
            "playAssetPack" -> true
            "auto" -> playInstall
            else -> false
        }
        // Checked before the guard is raised, so a metered refusal never leaves fetching set.
        if (download == "unmeteredIdle" && metered(ctx)) return "metered"
        synchronized(this) {
            if (fetching) return "in_progress"
            fetching = true
        }
        try {
            if (usePlay) return requestPlayPack(ctx)
            if (useCdn) {
                if (baseUrl.isNullOrEmpty()) return "no_cdn_url"
                val url = baseUrl.trimEnd('/') + "/" + GxNsStudio.LL.file
                return downloadCdn(ctx, url)
            }
            return if (playInstall) "play_install_no_cdn" else "source_$source"
        } finally {
            // Cleared on every exit. A Play request returns at once and does not wait for the pack
            // to arrive.
            fetching = false
        }
    }

    /** Synchronous download + SHA-256 verification. */
    private fun downloadCdn(ctx: Context, url: String): String {
        val dir = File(ctx.filesDir, DIR).apply { mkdirs() }
        // Content-addressed: the file name is the expected digest, so the
        // rename below publishes an already-verified file.
        val part = File(dir, "${GxNsStudio.LL.sha256}.part")
        val dest = File(dir, "${GxNsStudio.LL.sha256}.ort")
        val t0 = System.nanoTime()
        // Checked before any connection is opened, so an http URL never reaches the network.
        if (!gxNsPackUrlOk(url)) return "insecure_url"
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // Values are in milliseconds. The read timeout applies to each read, not to the
                // whole download.
                connectTimeout = 10_000
                readTimeout = 20_000
                instanceFollowRedirects = true
            }
            if (conn.responseCode != 200) return "http_${conn.responseCode}"
            // Redirects are followed; re-check that the final URL is still https.
            if (!gxNsPackUrlOk(conn.url.toString())) return "insecure_redirect"
            // Bounded copy: abort as soon as more than the expected size arrives.
            val written = conn.inputStream.use { input ->
                part.outputStream().use { out -> gxNsCopyBounded(input, out, GxNsStudio.LL.bytes) }
            }
            if (written < 0) {
                part.delete()
                return "too_large"
            }
            val sha = sha256(part)
            // The length is checked again because a body shorter than expected also returns
            // normally from the bounded copy.
            if (part.length() == GxNsStudio.LL.bytes && sha == GxNsStudio.LL.sha256) {
                // On failure the verified .part file stays. The next download truncates it when it
                // reopens the file.
                if (!part.renameTo(dest)) return "rename_failed"
                verified = dest
                return "downloaded"
            }
            part.delete()
            return "sha_mismatch"
        } catch (t: Throwable) {
            part.delete()
            return "download_failed: ${t.javaClass.simpleName}"
        } finally {
            conn?.disconnect()
        }
    }

    /** The verified LL model file, or null. */
    fun llFile(ctx: Context): File? {
        verified?.let { if (it.length() == GxNsStudio.LL.bytes) return it }
        // Content-addressed cache: only a SHA-verified download is renamed
        // to this name, so the size check suffices here.
        val cached = File(File(ctx.filesDir, DIR), "${GxNsStudio.LL.sha256}.ort")
        if (cached.length() == GxNsStudio.LL.bytes) {
            verified = cached
            return cached
        }
        // Pack files are not content-addressed, so they get the full digest check before being
        // cached.
        playPackFile(ctx)?.let { f ->
            if (f.length() == GxNsStudio.LL.bytes && sha256(f) == GxNsStudio.LL.sha256) {
                verified = f
                return f
            }
        }
        return null
    }

    /**
     * Lowercase hex, two characters per byte. Byte 0x0a becomes "0a".
     */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
