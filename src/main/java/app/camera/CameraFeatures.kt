/*
 * Builds a fixed set of value suppliers for one camera and uses two of them to choose strategies.
 * Every supplier comes from ProviderFactory.create with the same camera and this instance, and
 * differs only by an integer argument. The dispatcher is wired to a wrapped ComponentProvider once
 * all suppliers exist. resolveQuirkSettings reads the quirk list from quirksSupplier and returns
 * either the default capture intent resolver or one built from those quirks. resolveZoomSettings
 * reads camera properties from propertiesSupplier and picks a zoom implementation from the build
 * fingerprint, the SDK level and the metadata.
 */
package app.camera

import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import androidx.camera.camera2.compat.quirk.CaptureIntentPreviewQuirk
import androidx.camera.camera2.compat.quirk.ImageCaptureFailedForVideoSnapshotQuirk
import app.bridge.CameraProperties
import app.camera2.CameraMetadataImpl
import inject.CachingProvider
import inject.DelegateProvider
import inject.ValueProvider
import intent.CaptureIntentResolver
import intent.CaptureIntentResolvers
import intent.QuirkCaptureIntentResolver
import quirks.CameraQuirks
import ranges.ZoomRanges
import regex.RegexMatchResult
import zoom.RobolectricZoomCompat
import zoom.ZoomCompat
import zoomratio.RatioZoomCompat

class CameraFeatures(
    val camera: CameraComponent,
    val args: GmsRemoteCall,
    val cameraInfo: RegexMatchResult,
) {
    /**
     * Property initializers run in declaration order, so each create call receives this while the
     * fields declared below it are still unset. No two suppliers here share an integer, and
     * ComponentProvider uses 0.
     */
    val previewSupplier: ValueProvider = ProviderFactory.create(camera, this, 4)
    val propertiesSupplier: ValueProvider = ProviderFactory.create(camera, this, 3)
    val captureSupplier: ValueProvider  = ProviderFactory.create(camera, this, 2)
    val streamSupplier: ValueProvider  = ProviderFactory.create(camera, this, 9)

    val zoomSupplier = ProviderFactory.create(camera, this, 10)

    val timeoutSupplier = ProviderFactory.create(camera, this, 8)
    val quirksSupplier: ValueProvider = ProviderFactory.create(camera, this, 7)
    val surfaceSupplier: ValueProvider = ProviderFactory.create(camera, this, 11)
    val stateSupplier: ValueProvider = ProviderFactory.create(camera, this, 6)
    val imageSupplier: ValueProvider = ProviderFactory.create(camera, this, 12)
    val sessionSupplier: ValueProvider = ProviderFactory.create(camera, this, 5)

    val analysisSupplier: ValueProvider = ProviderFactory.create(camera, this, 14)
    val frameSupplier: ValueProvider = ProviderFactory.create(camera, this, 13)
    val resolutionSupplier: ValueProvider = ProviderFactory.create(camera, this, 16)
    val rotationSupplier: ValueProvider = ProviderFactory.create(camera, this, 15)

    val exposureSupplier: ValueProvider = ProviderFactory.create(camera, this, 17)
    val focusSupplier: ValueProvider = ProviderFactory.create(camera, this, 18)
    val flashSupplier: ValueProvider = ProviderFactory.create(camera, this, 19)
    val torchSupplier: ValueProvider = ProviderFactory.create(camera, this, 20)
    val aeSupplier: ValueProvider = ProviderFactory.create(camera, this, 22)
    val afSupplier: ValueProvider = ProviderFactory.create(camera, this, 21)
    val awbSupplier: ValueProvider = ProviderFactory.create(camera, this, 23)

    /**
     * This starts with no delegate and gets one only in the init block below.
     */
    val dispatcher = DelegateProvider()

    val preferenceSupplier: ValueProvider = ProviderFactory.create(camera, this, 25)
    val lensSupplier: ValueProvider = ProviderFactory.create(camera, this, 26)
    val sensorSupplier: ValueProvider = ProviderFactory.create(camera, this, 28)
    val brightnessSupplier: ValueProvider = ProviderFactory.create(camera, this, 27)
    val contrastSupplier: ValueProvider = ProviderFactory.create(camera, this, 29)
    val videoSupplier: ValueProvider = ProviderFactory.create(camera, this, 24)
    val stabilizationSupplier: ValueProvider = ProviderFactory.create(camera, this, 30)

    val cropSupplier: ValueProvider = ProviderFactory.create(camera, this, 1)

    val zoomRatioSupplier: ValueProvider = ProviderFactory.create(camera, this, 31)

    init {
        // The init block runs after every property initializer above, so each supplier field is
        // already assigned when the dispatcher gets its delegate.
        DelegateProvider.setDelegate(dispatcher, CachingProvider.of(ComponentProvider(camera, this, 0, 0)))
    }

    /**
     * Returns DEFAULT only if both checks pass: no CaptureIntentPreviewQuirk has a() true, and
     * ImageCaptureFailedForVideoSnapshotQuirk is absent. For example, one preview quirk with a()
     * false and no snapshot quirk gives DEFAULT. Adding the snapshot quirk gives a
     * QuirkCaptureIntentResolver.
     */
    fun resolveQuirkSettings(): CaptureIntentResolver {
        val cameraQuirks = quirksSupplier.get() as CameraQuirks
        val cameraQuirks2 = cameraQuirks.getQuirks()

        // none is true on an empty list, so when there are no preview quirks only the snapshot
        // quirk decides.
        if (cameraQuirks2.getAll(CaptureIntentPreviewQuirk::class.java).none {
                (it as CaptureIntentPreviewQuirk).a()
            } && (
                    !cameraQuirks2.contains(
                        ImageCaptureFailedForVideoSnapshotQuirk::class.java
                    ))
        ) {
            return CaptureIntentResolvers.DEFAULT
        }

        return QuirkCaptureIntentResolver(cameraQuirks2)
    }

    /**
     * Possible outcomes are a RobolectricZoomCompat, a RatioZoomCompat, or the fallback on the
     * last line; all three are built from the same cameraProperties.
     */
    fun resolveZoomSettings(): ZoomCompat {

        val cameraProperties = (propertiesSupplier.get() as CameraProperties)

        val cameraProperties2 = cameraProperties.metadata
        // The branches are if/else-if, so under the robolectric fingerprint the SDK 30 check is
        // never reached.
        if (Build.FINGERPRINT == "robolectric") {
            @Suppress("UNCHECKED_CAST")
            val keys = RobolectricZoomCompat.requiredKeys as Iterable<CameraCharacteristics.Key<*>?>
            // An empty Collection skips the loop and falls through to the fallback. Any other
            // Iterable is always walked.
            if (keys !is Collection<*> || !keys.isEmpty()) {
                for (key in keys) {
                    // The first required key with no value in the metadata returns
                    // RobolectricZoomCompat. If every key is present, control falls through to the
                    // fallback. A null key throws here.
                    if ((cameraProperties2 as CameraMetadataImpl).get(key!!) == null) {
                        return RobolectricZoomCompat(cameraProperties)
                    }
                }
            }
        }
        else if (Build.VERSION.SDK_INT >= 30) {
            // A null range means no ratio-based zoom, so control falls through to the fallback.
            val computeRange = ZoomRanges.zoomRatioRange(cameraProperties2)
            if (computeRange != null) {
                return RatioZoomCompat(cameraProperties, computeRange)
            }
        }
        // Every path that has not returned earlier ends here.
        return com.google.android.gms.internal.play_billing.s_2(cameraProperties)
    }

}
