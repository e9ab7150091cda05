/*
 * Keeps one Context and uses it for several unrelated jobs. It downscales images into the cache
 * directory and copies their EXIF data. It stores picker results in private shared preferences and
 * picks a credential provider. It wires a TransportComponent from factory objects, loads emoji
 * metadata on a short-lived single-thread pool, and reads a flag overrides file into a
 * process-wide cache. Apart from the companion's getCredentialProvider, the methods share no state
 * except the context field, so they can be called in any order once the context is set.
 */
package app.imagepicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import androidx.exifinterface.media.ExifInterface
import assembly.FiveArgFactory
import bindings.TripleFactory
import clocks.EventClockHolder
import clocks.UptimeClockHolder
import com.facebook.bolts.f_2
import com.google.android.exoplayer2.util.a_2
import com.google.android.gms.internal.auth.b0_2
import com.google.android.gms.internal.auth.d0_2
import com.google.android.gms.internal.auth.h0_2
import com.google.android.gms.internal.auth.k0_2
import com.google.android.gms.internal.auth.l0_2
import com.google.android.gms.internal.auth.m0
import com.google.android.gms.internal.auth.n0_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.s4_2
import emoji.LoaderCallback
import emoji.MetadataLoader
import exif.ExifHelper
import instances.ContextFactory
import linking.PairFactory
import lists.ListUtils
import lookup.CompactMap
import modules.SingleArgFactory
import scheduling.FourArgFactory
import scoping.DoubleChecked
import store.DbNameHolder
import store.SchemaVersionHolder
import store.StoreConfigHolder
import transport.ExecutorFactory
import transport.TransportComponent
import uploading.UploadFactory
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.HashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.min

class ImagePickerHelper() : n0_2, MetadataLoader {

    /**
     * Most methods dereference this with !! and throw NullPointerException while it is null;
     * buildTransportComponent throws IllegalStateException instead. The no-arg constructor leaves
     * it null.
     */
    @JvmField
    var context: Context? = null

    /**
     * Keeps the given context as is; the byte parameter only selects this overload rather than the
     * Int one.
     */
    constructor(context: Context, marker: Byte) : this() {
        this.context = context
    }

    // Mode 3 keeps the application context instead of the given one.
    constructor(context: Context, mode: Int) : this() {
        this.context = when (mode) {
            3 -> context.applicationContext
            else -> context
        }
    }

    /**
     * Returns at once; the work runs on the pool's thread, and the task gets this helper, the
     * callback and the executor itself.
     */
    override fun load(callback: LoaderCallback) {
        val threadFactory = a_2("EmojiCompatInitializer", 1)
        // With zero core threads and a maximum of one, tasks queue on the unbounded deque and run
        // one at a time; the thread is created on demand and ends after 15 seconds idle.
        val executor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque(), threadFactory)
        executor.allowCoreThreadTimeOut(true)
        executor.execute(f_2(this, callback, executor, 7))
    }

    fun buildTransportComponent(): TransportComponent {
        // Checked first because every factory below is built directly or indirectly from the
        // context factory.
        val context = this.context
            ?: throw IllegalStateException(Context::class.java.canonicalName + " must be set")
        val component = TransportComponent()
        component.executorProvider = DoubleChecked.provider(ExecutorFactory.INSTANCE)
        val contextFactory = ContextFactory(context)
        component.contextFactory = contextFactory
        val eventClock = EventClockHolder.INSTANCE
        val uptimeClock = UptimeClockHolder.INSTANCE
        val creationContextFactory = TripleFactory(contextFactory, eventClock, uptimeClock, 21)
        // Each factory takes providers built on earlier lines, so the statements cannot be
        // reordered without passing unset values.
        component.backendRegistryProvider = DoubleChecked.provider(PairFactory(16, contextFactory, creationContextFactory))
        // Reads back the context factory stored above, so the assignment at the context factory
        // step must come first.
        val schemaContextFactory = component.contextFactory
        component.schemaManagerFactory =
            TripleFactory(schemaContextFactory, DbNameHolder.INSTANCE, SchemaVersionHolder.INSTANCE, 26)
        val packageNameProvider = DoubleChecked.provider(SingleArgFactory(schemaContextFactory, 1))
        val storeConfig = StoreConfigHolder.INSTANCE
        // This one event store provider is later passed in several argument positions of the
        // scheduler, uploader and work initializer.
        val eventStoreProvider = DoubleChecked.provider(
            FiveArgFactory(eventClock, uptimeClock, storeConfig, component.schemaManagerFactory, packageNameProvider, 12)
        )
        component.eventStoreProvider = eventStoreProvider
        val schedulingConfig = SingleArgFactory(eventClock, 0)
        val workScheduler =
            FourArgFactory(component.contextFactory, eventStoreProvider, schedulingConfig, uptimeClock, 17, false)
        val executorProvider = component.executorProvider
        val backendRegistryProvider = component.backendRegistryProvider
        // The scheduler, uploader and work initializer are left unwrapped; only the runtime
        // provider that combines them is wrapped below.
        val scheduler = FiveArgFactory(
            executorProvider, backendRegistryProvider, workScheduler, eventStoreProvider, eventStoreProvider, 10
        )
        val uploader = UploadFactory(
            component.contextFactory, backendRegistryProvider, eventStoreProvider, workScheduler,
            executorProvider, eventStoreProvider, eventClock, uptimeClock, eventStoreProvider
        )
        val workInitializer =
            FourArgFactory(executorProvider, eventStoreProvider, workScheduler, eventStoreProvider, 19, false)
        // Only the executor, backend registry, event store and runtime providers go through
        // DoubleChecked.provider; the other factories are passed as plain objects.
        component.runtimeProvider =
            DoubleChecked.provider(FiveArgFactory(eventClock, uptimeClock, scheduler, uploader, workInitializer, 9))
        return component
    }

    /**
     * Clears every key in the picker preference file, so saved error code and message go too, not
     * only the paths.
     */
    fun clearSavedPaths() {
        val sharedPreference = context!!.getSharedPreferences(IMAGE_PICKER_SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE)

        sharedPreference?.edit()?.apply {
            clear()
            apply()
        }
    }

    /**
     * Returns either the input path or the path of a new scaled copy in the cache directory.
     * Example: a 4000x3000 image with maxWidth 1000 and no maxHeight gives a 1000x750 output
     * decoded at inSampleSize 4.
     */
    fun resizeImage(pathToScaled : String, maxWidth: Double?, maxHeight : Double?, quality : Int): String {
        var originalBWidth: Float
        var originalBHeight: Float
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds only the size is read into options; the returned bitmap is not
        // used before it is replaced below.
        var bitmap = BitmapFactory.decodeFile(pathToScaled, options)
        originalBWidth = options.outWidth.toFloat()
        originalBHeight = options.outHeight.toFloat()

        val width = originalBWidth
        val height = originalBHeight

        s4_2.c("width", width)
        s4_2.c("height", height)

        // Check if resizing and/or compressing is needed.
        if (width == -1f || height == -1f || (maxWidth == null && maxHeight == null && quality >= 100)) {
            // Reached when the bounds could not be read (outWidth/outHeight are -1) or when there
            // is no size limit and quality is at least 100.
            return pathToScaled
        }

        val name = getScaledName(pathToScaled)

        // Scale bitmap
        val aspectRatio = width / height.toDouble()
        val hasMaxWidth = maxWidth != null
        val hasMaxHeight = maxHeight != null

        // Limits never enlarge: a limit larger than the image leaves that side unchanged.
        var targetWidth = if (hasMaxWidth) min(width.toDouble(), Math.round(maxWidth!!).toDouble()) else width.toDouble()
        var targetHeight = if (hasMaxHeight) min(height.toDouble(), Math.round(maxHeight!!).toDouble()) else height.toDouble()

        val shouldDownscaleWidth = hasMaxWidth && maxWidth!! < width.toDouble()
        val shouldDownscaleHeight = hasMaxHeight && maxHeight!! < height.toDouble()
        val shouldDownscale = shouldDownscaleWidth || shouldDownscaleHeight

        // Keeps the aspect ratio from the side whose limit binds. For 4000x3000 with limit 1000x∞:
        // heightForMaxWidth is 1000/1.333 = 750, not above 3000, so targetHeight becomes 750.
        if (shouldDownscale) {
            val widthForMaxHeight = (targetHeight * aspectRatio)
            val heightForMaxWidth = (targetWidth / aspectRatio)

            if (heightForMaxWidth > targetHeight) {
                targetWidth = Math.round(widthForMaxHeight).toDouble()
            } else {
                targetHeight = Math.round(heightForMaxWidth).toDouble()
            }
        }

        // Rounds the targets through Float precision before they are truncated to Int below.
        targetWidth = targetWidth.toFloat().toDouble()
        targetHeight = targetHeight.toFloat().toDouble()

        s4_2.c("width", targetWidth.toFloat())
        s4_2.c("height", targetHeight.toFloat())

        val options1 = BitmapFactory.Options()

        val requiredWidth: Int = targetWidth.toInt()
        val requiredHeight: Int = targetHeight.toInt()

        var inSampleSize = 1

        // Doubles the sample size while both halved sides still meet the target. For 3000x4000
        // halves 1500/2000 vs 750/1000: size 1 passes, size 2 passes (750, 1000), size 4 fails,
        // leaving 4.
        if (options.outHeight > requiredHeight ||
            options.outWidth > requiredWidth
        ) {
            val halfHeight: Int = options.outHeight / 2
            val halfWidth: Int = options.outWidth / 2
            while (halfHeight / inSampleSize >= requiredHeight
                && halfWidth / inSampleSize >= requiredWidth
            ) {
                inSampleSize *= 2
            }
        }

        options1.inSampleSize = inSampleSize

        // Full decode, subsampled by inSampleSize; the result is still resized exactly to the
        // targets in saveScaledBitmap.
        bitmap = BitmapFactory.decodeFile(pathToScaled, options1)

        // A failed decode returns the original path rather than throwing.
        if (bitmap == null) {
            return pathToScaled
        }

        val dir = try {
            saveScaledBitmap(bitmap, targetWidth, targetHeight, quality, name)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
        val newPath = dir.path

        // EXIF failures are ignored, so the scaled file is still returned, only without copied
        // metadata.
        try {
            val originExif = ExifInterface(pathToScaled)
            val scaledExif = ExifInterface(newPath)
            ExifHelper.copyExif(originExif, scaledExif)
        } catch (e : Exception) {
        }
        return dir.path
    }

    /**
     * Takes the last non-empty segment after splitting on slashes; "a/b/photo.jpg/" gives
     * "photo.jpg".
     */
    private fun getScaledName(path: String): String {
        val fileName: List<String> = path.split("/").dropLastWhile { it.isEmpty() }
        return fileName[fileName.size - 1]
    }

    /**
     * Writes to cacheDir/scaled_<name>, overwriting any earlier file of that name. The null-typed
     * sizes are dereferenced with !!, so both must be given.
     */
    @Throws(IOException::class)
    fun saveScaledBitmap(bitmap: Bitmap, width: Double?, height: Double?, quality: Int, name: String): File {
        val scaledBitmap: Bitmap =
            Bitmap.createScaledBitmap(bitmap, width!!.toInt(), height!!.toInt(), false)
        val outputStream: FileOutputStream
        val file: File = File(context!!.cacheDir , "/scaled_$name" )
        var compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
        // Bitmaps with alpha are saved as PNG, where the quality value has no effect. The file
        // name keeps its original extension either way.
        if (scaledBitmap.hasAlpha()){ compressFormat = Bitmap.CompressFormat.PNG}

        // The whole image is compressed into memory first, then written in one call.
        val byteArrayOutputStream = ByteArrayOutputStream()
        scaledBitmap.compress(compressFormat, quality, byteArrayOutputStream)
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        // The stream is closed in finally even when the write throws; the IOException then reaches
        // the caller.
        outputStream = FileOutputStream(file)
        try {
            outputStream.write(byteArrayOutputStream.toByteArray())
        } finally {
            outputStream.close()
        }
        return file
    }

    /**
     * Stores the picked paths and the error details in the image picker's shared preferences.
     *
     * Error code and error message can be null.
     */
    fun saveResults(errorCode: String?, errorMessage: String?, pathList: ArrayList<String>?) {
        // Only non-null arguments are written, so a null argument leaves any value already stored
        // under its key in place.
        val sharedPreference = context!!.getSharedPreferences(
            IMAGE_PICKER_SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE
        )
        val editor = sharedPreference?.edit()

        // Converting to a set drops duplicate paths and the list order.
        pathList?.let { editor?.putStringSet(IMAGE_PICKER_SHARED_PREFERENCE_IMAGES_PATH_KEY, it.toHashSet()) }
        errorCode?.let { editor?.putString(IMAGE_PICKER_SHARED_PREFERENCE_ERROR_CODE_KEY, it) }
        errorMessage?.let { editor?.putString(IMAGE_PICKER_SHARED_PREFERENCE_ERROR_MESSAGE_KEY, it) }
        // apply() commits asynchronously and reports no failure to the caller.
        editor?.apply()
    }

    /**
     * Returns the single provider class, listed in this package's service metadata, that can be
     * built and reports itself available. Returns null when none qualifies or when two or more do.
     */
    fun findCredentialProvider(): CredentialProvider? {
        val context = this.context!!
        val pm = context.packageManager
        // 132 = GET_META_DATA | GET_SERVICES
        val packageInfo = pm.getPackageInfo(context.packageName, 132)
        val providerPackageNames = ArrayList<String>()
        // Each service can contribute at most one class name, taken from its metadata string under
        // that key.
        packageInfo.services?.forEach { it.metaData?.getString("androidx.credentials.CREDENTIAL_PROVIDER_KEY")?.let { providerPackageNames.add(it) } }
        val implementations: List<String> = ListUtils.toList(providerPackageNames)
        if (implementations.isEmpty()) {
            return null
        }

        var foundProvider: CredentialProvider? = null
        for (implementation in implementations) {
            // The class needs a public constructor taking a Context. Load, reflection or cast
            // errors and exceptions from isAvailableOnDevice all fall into the catch below.
            try {
                Class.forName(implementation)
                    .getConstructor(Context::class.java)
                    .newInstance(context).also { provider ->
                        provider as CredentialProvider
                        if (provider.isAvailableOnDevice()) {
                            // More than one available provider means none is chosen.
                            if (foundProvider != null) {
                                return null
                            }
                            foundProvider = provider
                        }
                    }
            } catch (e: Throwable) {
                // Providers that cannot be created are skipped.
            }
        }
        // Null here means no listed class produced an available provider.
        return foundProvider
    }

    /**
     * Computes the value once per process and caches it in d0_2.a; later calls return the cached
     * object, including k0_2.a.
     */
    override fun zza(): Any? {
        val context = this.context
        // Reading the static field loads h0_2 first.
        h0_2.g
        // Holding the class lock makes the check, the file read and the store into d0_2.a one
        // step, so concurrent callers do the work only once.
        synchronized(d0_2::class.java) {
            var supplied: l0_2? = d0_2.a
            if (supplied == null) {
                val type = Build.TYPE
                val tags = Build.TAGS
                // && binds tighter than ||, so the overrides file is read only on eng or userdebug
                // builds whose tags contain dev-keys or test-keys.
                if (type != "eng" && type != "userdebug" || !tags.contains("dev-keys") && !tags.contains("test-keys")) {
                    supplied = k0_2.a
                } else {
                    var storageContext: Context = context!!
                    // The overrides directory is resolved in device-protected storage.
                    if (!storageContext.isDeviceProtectedStorage) {
                        storageContext = storageContext.createDeviceProtectedStorageContext()
                    }
                    // Disk reads and writes are allowed for this thread only while the file is
                    // handled; the previous policy is restored in finally.
                    val policy = StrictMode.allowThreadDiskReads()
                    try {
                        StrictMode.allowThreadDiskWrites()
                        val file: File? = try {
                            File(storageContext.getDir("phenotype_hermetic", Context.MODE_PRIVATE), "overrides.txt")
                        } catch (e: RuntimeException) {
                            null
                        }
                        // A missing file, or a failure to resolve the directory, yields k0_2.a.
                        val overridesFile: l0_2 = if (file != null && file.exists()) m0(file) else k0_2.a
                        if (!overridesFile.b()) {
                            supplied = k0_2.a
                        } else {
                            val path = overridesFile.a()
                            val reader = try {
                                BufferedReader(InputStreamReader(FileInputStream(path as File)))
                            } catch (e: IOException) {
                                throw RuntimeException(e)
                            }
                            val flags = try {
                                reader.use {
                                    val overrides = CompactMap<String, CompactMap<String, String>>()
                                    // Decoded values keyed by their raw form, to share equal strings.
                                    val decodedValues = HashMap<String, String>()
                                    while (true) {
                                        val line = it.readLine() ?: break
                                        // Each line holds: package, flag name, value.
                                        val parts = line.split(" ", limit = 3)
                                        if (parts.size != 3) {
                                            continue
                                        }
                                        val flagPackage = String(parts[0].toCharArray())
                                        // The package is used verbatim, while the flag name and
                                        // value are URI-decoded; "com.x my%20flag a%20b" gives
                                        // flag "my flag" with value "a b".
                                        val flagName = Uri.decode(String(parts[1].toCharArray()))
                                        val value = decodedValues[parts[2]] ?: String(parts[2].toCharArray()).let { rawValue ->
                                            val decoded = Uri.decode(rawValue)
                                            // Decoded values of 1024 characters or more are cached
                                            // only when decoding returned the raw string itself.
                                            if (decoded.length < 1024 || decoded === rawValue) {
                                                decodedValues[rawValue] = decoded
                                            }
                                            decoded
                                        }
                                        if (!overrides.containsKey(flagPackage)) {
                                            overrides.put(flagPackage, CompactMap())
                                        }
                                        // A later line with the same package and flag name
                                        // replaces the earlier value.
                                        overrides.get(flagPackage)!!.put(flagName, value)
                                    }
                                    b0_2(overrides)
                                }
                            } catch (e: IOException) {
                                throw RuntimeException(e)
                            }
                            // An IOException while opening or reading the file propagates as
                            // RuntimeException and nothing is cached.
                            supplied = m0(flags)
                        }
                    } finally {
                        // Runs even when reading throws, so the relaxed policy never outlives this
                        // block.
                        StrictMode.setThreadPolicy(policy)
                    }
                }
                // Stored before leaving the lock, so the next caller finds it non-null and skips
                // the lookup.
                d0_2.a = supplied
            }
            return supplied
        }
    }

    companion object {
        /**
         * All four keys live in one private preference file, which clearSavedPaths empties as a
         * whole.
         */
        private const val IMAGE_PICKER_SHARED_PREFERENCE_KEY = "flutter_image_picker_shared_preference"
        private const val IMAGE_PICKER_SHARED_PREFERENCE_IMAGES_PATH_KEY = "flutter_image_picker_image_path"
        private const val IMAGE_PICKER_SHARED_PREFERENCE_ERROR_CODE_KEY = "flutter_image_picker_error_code"
        private const val IMAGE_PICKER_SHARED_PREFERENCE_ERROR_MESSAGE_KEY = "flutter_image_picker_error_message"

        /**
         * Chooses a provider for the request. On API 34 and up the platform provider wins when
         * available; otherwise the search falls back to the metadata-listed providers.
         */
        @JvmStatic
        fun getCredentialProvider(helper: ImagePickerHelper, request: Any): CredentialProvider? {
            // This request string skips the version checks and goes straight to the metadata
            // search.
            if (request == "androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL") {
                return helper.findCredentialProvider()
            }
            if (request is CredentialRequest) {
                // The options are walked without any per-option handling.
                for (option in request.credentialOptions) {
                }
            }
            val sdkInt = Build.VERSION.SDK_INT
            return if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val platformCredentialProvider =
                    PlatformCredentialProvider(helper.context!!)
                if (platformCredentialProvider.isAvailableOnDevice()) {
                    platformCredentialProvider
                } else {
                    helper.findCredentialProvider()
                }
            } else if (sdkInt <=
                Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and lower only the metadata-listed providers are searched.
                helper.findCredentialProvider()
            } else {
                null
            }
        }
    }
}
