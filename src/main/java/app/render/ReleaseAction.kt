/*
 * Handles one step of an EGL worker's life, chosen by kind: tearing down its EGL objects, posting
 * its frame task, or building an offscreen OpenGL ES 3 context and every GL object the renderer
 * needs. The build path goes display, then config, then a context (shared with
 * worker.sharedContext when set), then a 1×1 pbuffer, then makes them current. Only after that
 * does it touch GL, writing program names, locations, textures, framebuffers and buffers into
 * worker.host and its passes (zoneRenderer, faceUvPass, the two sticker passes, modelPass). All GL
 * calls assume the context made current here is current on the calling thread, so init and later
 * GL work must share that thread. Kind 0 undoes the EGL part, after the host's own shutdown.
 */
package app.render

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import app.camera.ShaderProgram
import app.util.Action
import app.util.ArrayUtil
import com.google.android.gms.internal.auth.c0_2
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * Actions run for the EGL worker: kind 0 releases the EGL display, surface and context,
 * kind 1 posts the worker's frame task (its releaseTask, FrameCallback kind 7) to the worker's
 * handler when a camera frame has arrived, and any other kind creates the
 * EGL context and sets up the renderer's GL resources, returning whether that succeeded.
 */
class ReleaseAction(
    val worker: EglWorker,
    val kind: Int,
) : Action {
    /**
     * Kinds 0 and 1 return Unit and every other kind, negative ones included, returns a Boolean,
     * so callers must cast the Any result of the init case.
     */
    override fun invoke(): Any = when (kind) {
            // Copes with a failed or partial init, because each EGL object is destroyed only when
            // it differs from its EGL14 sentinel value.
            0 -> {
                val worker = this.worker
                try {
                    // Any Throwable from the host's shutdown is swallowed, so the EGL teardown
                    // below still runs when the host fails.
                    worker.host.shutdown()
                } catch (t: Throwable) {
                }
                // Nothing is released when no display was ever obtained.
                if (worker.display != EGL14.EGL_NO_DISPLAY) {
                    // Releases the context and surfaces from this thread first; EGL defers
                    // destroying a context or surface that is still current, so without this the
                    // destroy calls below would not free them at once.
                    EGL14.eglMakeCurrent(
                        worker.display,
                        EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT
                    )
                    // Surface and context are checked separately because init can record a context
                    // and then stop before any pbuffer exists.
                    if (worker.surface != EGL14.EGL_NO_SURFACE) {
                        EGL14.eglDestroySurface(worker.display, worker.surface)
                    }
                    if (worker.context != EGL14.EGL_NO_CONTEXT) {
                        EGL14.eglDestroyContext(worker.display, worker.context)
                    }
                }
                Unit
            }

            // Touches no EGL or GL state, so it only needs worker.handler to exist.
            1 -> {
                val worker = this.worker
                // Only posts the frame task; it runs later on the handler's thread, because the EGL
                // context is current on that thread only.
                worker.handler.post(worker.releaseTask)
                Unit
            }

            else -> {
                val worker = this.worker
                // Stays false unless every setup step below finishes, and it is the value
                // returned.
                var initializedGl = false
                // Stored in worker.display before initialization is known to succeed, so kind 0
                // sees a display even after a failed init.
                val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
                worker.display = display
                // eglInitialize writes the major version into version[0] and the minor into
                // version[1]; neither is read afterwards.
                val version = IntArray(2)
                // Becomes true only when the new context and surface are made current.
                var ok = false
                // If initialization fails, ok stays false, none of the GL setup runs, and the
                // method returns false.
                if (EGL14.eglInitialize(display, version, 0, version, 1)) {
                    val configs = arrayOfNulls<EGLConfig>(1)
                    val numConfigs = IntArray(1)
                    // Asks for at most one config with 8-bit red, green and blue, no alpha, ES 3
                    // rendering and pbuffer support; the call's Boolean result is ignored and
                    // numConfigs alone decides.
                    EGL14.eglChooseConfig(
                        worker.display, intArrayOf(
                            EGL14.EGL_RED_SIZE, 8,
                            EGL14.EGL_GREEN_SIZE, 8,
                            EGL14.EGL_BLUE_SIZE, 8,
                            EGL14.EGL_ALPHA_SIZE, 0,
                            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                            EGL14.EGL_NONE,
                        ), 0, configs, 0, 1, numConfigs, 0,
                    )
                    // With zero matches configs[0] stays null and no context is created.
                    if (numConfigs[0] >= 1) {
                        // Requests client version 3 and shares objects with sharedContext when it
                        // is non-null, otherwise the context shares nothing.
                        val context = EGL14.eglCreateContext(
                            worker.display,
                            configs[0],
                            worker.sharedContext ?: EGL14.EGL_NO_CONTEXT,
                            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE),
                            0,
                        )
                        // Stored even when creation failed, so the field can hold EGL_NO_CONTEXT,
                        // which kind 0 skips.
                        worker.context = context
                        if (context != EGL14.EGL_NO_CONTEXT) {
                            // A 1×1 pbuffer is enough because it only serves to make the context
                            // current; the renderer draws into the framebuffers created below.
                            val surface = EGL14.eglCreatePbufferSurface(
                                worker.display, configs[0],
                                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE),
                                0,
                            )
                            worker.surface = surface
                            // If eglMakeCurrent fails, ok stays false, but the surface and context
                            // stay recorded on the worker for kind 0 to destroy.
                            ok = EGL14.eglMakeCurrent(
                                worker.display,
                                surface,
                                surface,
                                worker.context
                            )
                        }
                    }
                }
                // From here on the new context is current on this thread; an exception from any
                // step propagates out of invoke instead of yielding false.
                if (ok) {
                    val renderer = worker.host
                    // Recording is switched off on every successful init.
                    renderer.isRecording = false
                    // glReady marks that GL resources already exist; they are released first so
                    // a second init does not leak the earlier objects.
                    if (renderer.glReady) {
                        renderer.releaseResources()
                    }
                    // Set before any object below is created, so if a later step throws, the next
                    // init still calls releaseResources first.
                    renderer.glReady = true
                    renderer.assetReader = FrameOutput(renderer::readAsset)
                    // The external OES texture may use only linear or nearest filtering without
                    // mipmaps and clamp-to-edge wrapping, which is what these four parameters set.
                    val texture = IntArray(1)
                    GLES20.glGenTextures(1, texture, 0)
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0])
                    GLES20.glTexParameteri(
                        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_LINEAR
                    )
                    GLES20.glTexParameteri(
                        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_LINEAR
                    )
                    GLES20.glTexParameteri(
                        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_WRAP_S,
                        GLES20.GL_CLAMP_TO_EDGE
                    )
                    GLES20.glTexParameteri(
                        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_WRAP_T,
                        GLES20.GL_CLAMP_TO_EDGE
                    )
                    // oesTexture holds the OES texture name; SurfaceTexture attaches to it, so
                    // the texture must exist in this current context before the SurfaceTexture is
                    // built.
                    renderer.oesTexture = texture[0]
                    // The thread is started before its looper is read; frame-available callbacks
                    // arrive on this thread, not on the thread holding the GL context.
                    HandlerThread("ZalrelinFrameNotify", Process.THREAD_PRIORITY_DISPLAY).also { notifier ->
                        notifier.start()
                        renderer.handlerThread = notifier
                        val surfaceTexture = SurfaceTexture(renderer.oesTexture)
                        // The listener gets the renderer itself, so anything it touches there is
                        // reached from the notifier thread.
                        surfaceTexture.setOnFrameAvailableListener(
                            FrameAvailableListener(renderer),
                            Handler(notifier.looper)
                        )
                        renderer.surfaceTexture = surfaceTexture
                    }

                    // Each program is linked from two asset texts and wrapped in a ShaderProgram
                    // with the same second argument; the blit shaders come from the asset root,
                    // the others from shaders/.
                    renderer.copyProgram = GlUtil.linkProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "oes_blit_vert.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "oes_blit_frag.glsl"),
                    )
                    renderer.copyShader = ShaderProgram(
                        renderer.copyProgram,
                        3,
                    )
                    // shaders/vertex.glsl is read again from assets for each program that uses it
                    // rather than cached.
                    renderer.guidedStatsProgram = GlUtil.linkProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/vertex.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "shaders/guided_stats_frag.glsl"),
                    )
                    renderer.guidedStatsShader = ShaderProgram(
                        renderer.guidedStatsProgram,
                        3,
                    )
                    renderer.smoothProgram = GlUtil.linkProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/vertex.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "shaders/beauty_smooth_frag.glsl"),
                    )
                    renderer.smoothShader = ShaderProgram(
                        renderer.smoothProgram,
                        3,
                    )
                    renderer.screenBlitProgram = GlUtil.linkProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/vertex.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "screen_blit_frag.glsl"),
                    )
                    renderer.screenBlitShader = ShaderProgram(
                        renderer.screenBlitProgram,
                        3,
                    )
                    // The fullscreen quad buffer is created once per init and kept on the
                    // renderer.
                    renderer.quadBuffer = GlUtil.createFullscreenQuadBuffer()
                    renderer.geoMaskProgram = GlUtil.linkProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/geo_mask_vert.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "shaders/geo_mask_frag.glsl"),
                    )
                    renderer.geoMaskShader = ShaderProgram(
                        renderer.geoMaskProgram,
                        3,
                    )
                    // The same gauss blur fragment source is linked again below into
                    // zoneRenderer.finalProgram as a separate program.
                    renderer.gaussBlurProgram = GlUtil.linkProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/vertex.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "shaders/gauss_blur_frag.glsl"),
                    )
                    renderer.gaussBlurShader = ShaderProgram(
                        renderer.gaussBlurProgram,
                        3,
                    )
                    renderer.spotBlurProgram = GlUtil.linkProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/vertex.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "shaders/spot_blur_frag.glsl"),
                    )
                    renderer.spotBlurShader = ShaderProgram(
                        renderer.spotBlurProgram,
                        3,
                    )
                    renderer.spotStatsProgram = GlUtil.linkProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/vertex.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "shaders/spot_stats_frag.glsl"),
                    )
                    renderer.spotStatsShader = ShaderProgram(
                        renderer.spotStatsProgram,
                        3,
                    )
                    // zoneRenderer's sources are loaded through CounterUpdater(renderer, 2); each
                    // result is cast to String, so a null or non-String result throws here.
                    val zoneRenderer = renderer.zoneRenderer
                    val loadShader = CounterUpdater(renderer, 2)
                    // The vertex text is read once and reused for both zoneProgram and
                    // finalProgram.
                    val passthroughVertex = loadShader.invoke("shaders/vertex.glsl") as String
                    zoneRenderer.zoneProgram = GlUtil.linkProgram(
                        passthroughVertex,
                        loadShader.invoke("shaders/forehead_march_frag.glsl") as String
                    )
                    // gradientProgram and colorProgram share forehead_zone_frag.glsl and differ
                    // only in their vertex shader.
                    zoneRenderer.gradientProgram = GlUtil.linkProgram(
                        loadShader.invoke("shaders/forehead_zone_vert.glsl") as String, loadShader.invoke("shaders/forehead_zone_frag.glsl") as String
                    )
                    zoneRenderer.colorProgram = GlUtil.linkProgram(
                        loadShader.invoke("shaders/forehead_face_vert.glsl") as String, loadShader.invoke("shaders/forehead_zone_frag.glsl") as String
                    )
                    zoneRenderer.finalProgram = GlUtil.linkProgram(
                        passthroughVertex,
                        loadShader.invoke("shaders/gauss_blur_frag.glsl") as String
                    )

                    // glGetUniformLocation and glGetAttribLocation return -1 for names that are
                    // not active in the linked program, and glUniform calls at location -1 are
                    // ignored by GL.
                    zoneRenderer.zoneSamplerLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.zoneProgram,
                        "uCamTex"
                    )
                    zoneRenderer.prevSamplerLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.zoneProgram,
                        "uPrevTex"
                    )
                    zoneRenderer.zoneCoordsLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.zoneProgram,
                        "uStartUv"
                    )
                    zoneRenderer.zoneOffsetLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.zoneProgram,
                        "uAnchorUv"
                    )
                    zoneRenderer.zoneCenterLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.zoneProgram,
                        "uUpUv"
                    )
                    zoneRenderer.zoneRectLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.zoneProgram,
                        "uCheekUv"
                    )
                    zoneRenderer.zoneActiveLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.zoneProgram,
                        "uValid"
                    )
                    zoneRenderer.zoneFlagLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.zoneProgram,
                        "uHasPrev"
                    )
                    zoneRenderer.zonePositionLoc = GLES20.glGetAttribLocation(
                        zoneRenderer.zoneProgram,
                        "aPosition"
                    )
                    zoneRenderer.zoneTexCoordLoc = GLES20.glGetAttribLocation(
                        zoneRenderer.zoneProgram,
                        "aTexCoord"
                    )
                    // gradientProgram's attributes aBase and aZone go into the gradientPosLoc and
                    // gradientUvLoc fields.
                    zoneRenderer.gradientPosLoc = GLES20.glGetAttribLocation(
                        zoneRenderer.gradientProgram,
                        "aBase"
                    )
                    zoneRenderer.gradientUvLoc = GLES20.glGetAttribLocation(
                        zoneRenderer.gradientProgram,
                        "aZone"
                    )
                    // Although these fields carry the color prefix, both uniforms are looked up in
                    // gradientProgram, so they apply only while that program is in use.
                    zoneRenderer.colorSamplerLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.gradientProgram,
                        "uMarchTex"
                    )
                    zoneRenderer.colorOffsetLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.gradientProgram,
                        "uUpLocal"
                    )
                    // colorProgram's locations: aPosition, aWeight into colorUvLoc, and the uXform
                    // uniform into colorTintLoc.
                    zoneRenderer.colorPosLoc = GLES20.glGetAttribLocation(
                        zoneRenderer.colorProgram,
                        "aPosition"
                    )
                    zoneRenderer.colorUvLoc = GLES20.glGetAttribLocation(
                        zoneRenderer.colorProgram,
                        "aWeight"
                    )
                    zoneRenderer.colorTintLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.colorProgram,
                        "uXform"
                    )
                    // finalProgram's inputs are the blur shader's position, texture coordinate,
                    // source sampler, texel size and direction.
                    zoneRenderer.finalPositionLoc = GLES20.glGetAttribLocation(
                        zoneRenderer.finalProgram,
                        "aPosition"
                    )
                    zoneRenderer.finalTexCoordLoc = GLES20.glGetAttribLocation(
                        zoneRenderer.finalProgram,
                        "aTexCoord"
                    )
                    zoneRenderer.finalSamplerLoc =
                        GLES20.glGetUniformLocation(zoneRenderer.finalProgram, "uSrcTex")
                    zoneRenderer.finalScaleLoc = GLES20.glGetUniformLocation(
                        zoneRenderer.finalProgram,
                        "uTexelSize"
                    )
                    zoneRenderer.finalDirLoc =
                        GLES20.glGetUniformLocation(zoneRenderer.finalProgram, "uDirection")
                    // 36 bytes exactly fill one 9×1 RGBA8 level (9 × 1 × 4 = 36); allocateDirect
                    // returns zeroed memory, so both ping textures start as transparent black.
                    val zeroPixels = ByteBuffer.allocateDirect(36)
                    // Writes two names into pingTextures, and the loop covers exactly indices 0
                    // and 1.
                    GLES20.glGenTextures(2, zoneRenderer.pingTextures, 0)
                    for (index in 0..1) {
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, zoneRenderer.pingTextures[index])
                        GLES20.glTexImage2D(
                            GLES20.GL_TEXTURE_2D,
                            0,
                            GLES30.GL_RGBA8,
                            9,
                            1,
                            0,
                            GLES20.GL_RGBA,
                            GLES20.GL_UNSIGNED_BYTE,
                            zeroPixels
                        )
                        // Nearest filtering with clamping makes each read return a single texel of
                        // the 9-texel row, with no blending of neighbours.
                        listOf(
                            Triple(GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST, null),
                            Triple(GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST, null),
                            Triple(GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE, null),
                            Triple(GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE, null)
                        ).forEach { (pname, value, _) ->
                            GLES20.glTexParameteri(
                                GLES20.GL_TEXTURE_2D,
                                pname,
                                value
                            )
                        }
                        // Each ping texture gets its own framebuffer at the same index of
                        // pingFramebuffers.
                        zoneRenderer.pingFramebuffers[index] =
                            GlUtil.createFramebuffer(zoneRenderer.pingTextures[index])
                    }
                    // Three 128×128 targets, each with its framebuffer: source in
                    // scratchFramebuffer, output in blendFramebuffer, result in resultFramebuffer.
                    zoneRenderer.sourceTexture = GlUtil.createRgbaTexture(128, 128)
                    zoneRenderer.scratchFramebuffer = GlUtil.createFramebuffer(zoneRenderer.sourceTexture)
                    zoneRenderer.outputTexture = GlUtil.createRgbaTexture(128, 128)
                    zoneRenderer.blendFramebuffer = GlUtil.createFramebuffer(zoneRenderer.outputTexture)
                    // The array only gathers the three framebuffer names for one clearing loop;
                    // slot 2 is filled first because the result framebuffer is created there.
                    val framebuffers = IntArray(3)
                    zoneRenderer.resultTexture = GlUtil.createRgbaTexture(128, 128)
                    framebuffers[2] = GlUtil.createFramebuffer(zoneRenderer.resultTexture) .also {
                        zoneRenderer.resultFramebuffer = it
                    }
                    framebuffers[0] = zoneRenderer.scratchFramebuffer
                    framebuffers[1] = zoneRenderer.blendFramebuffer
                    // Each target is bound, its viewport set to 128×128 and cleared to opaque
                    // black; the result framebuffer stays bound after the loop.
                    framebuffers.forEach {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, it)
                        GLES20.glViewport(0, 0, 128, 128)
                        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                    }
                    // lastResultTexture starts out as the same texture as resultTexture, so the first
                    // frame's previous result is that cleared black texture.
                    zoneRenderer.lastResultTexture = zoneRenderer.resultTexture
                    // Sized vertexFloats.capacity() × 4 bytes, e.g. 64 floats give 256 bytes;
                    // passing null allocates storage whose contents are undefined until written.
                    val vertex = IntArray(1)
                    GLES20.glGenBuffers(1, vertex, 0)
                    zoneRenderer.vertexBuffer = vertex[0]
                    GLES20
                        .glBindBuffer(GLES20.GL_ARRAY_BUFFER, zoneRenderer.vertexBuffer)
                    GLES20.glBufferData(
                        GLES20.GL_ARRAY_BUFFER,
                        zoneRenderer.vertexFloats.capacity() * 4,
                        null,
                        GLES20.GL_DYNAMIC_DRAW
                    )
                    // The list holds one IntArray, so this body runs exactly once.
                    for (intArray in listOf(
                        IntArray(
                            1
                        )
                    )) {
                        GLES20.glGenBuffers(1, intArray, 0)
                        renderer.zoneRingBuffer = intArray[0]
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, renderer.zoneRingBuffer)
                        // Reserves 2400 bytes with no data for dynamic use.
                        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 2400, null, GLES20.GL_DYNAMIC_DRAW)
                    }
                    // A second group of three 128×128 targets built and cleared the same way:
                    // lowResFboA, lowResFboB and edgeMapFbo.
                    renderer.lowResTextureA = GlUtil.createRgbaTexture(128, 128)
                    renderer.lowResFboA = GlUtil.createFramebuffer(renderer.lowResTextureA)
                    renderer.lowResTextureB = GlUtil.createRgbaTexture(128, 128)
                    renderer.lowResFboB = GlUtil.createFramebuffer(renderer.lowResTextureB)
                    val framebuffers2 = IntArray(3)
                    renderer.edgeMapTexture = GlUtil.createRgbaTexture(128, 128)
                    framebuffers2[2] = GlUtil.createFramebuffer(renderer.edgeMapTexture) .also {
                        renderer.edgeMapFbo = it
                    }
                    framebuffers2[0] = renderer.lowResFboA
                    framebuffers2[1] = renderer.lowResFboB
                    framebuffers2.forEach {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, it)
                        GLES20.glViewport(0, 0, 128, 128)
                        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                    }
                    renderer.regionMaskProgram = GlUtil.linkProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/region_mask_vert.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "shaders/region_mask_frag.glsl"),
                    )
                    renderer.regionMaskShader = ShaderProgram(
                        renderer.regionMaskProgram,
                        3,
                    )
                    val regionBuffer = IntArray(1)
                    GLES20.glGenBuffers(1, regionBuffer, 0)
                    renderer.regionVertexBuffer = regionBuffer[0]
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, renderer.regionVertexBuffer)
                    // Reserves 24 bytes per vertex of RegionMask's capacity, e.g. a capacity of
                    // 100 gives 2400 bytes, with undefined contents.
                    GLES20.glBufferData(
                        GLES20.GL_ARRAY_BUFFER,
                        RegionMask.vertexCapacity.value * 24,
                        null,
                        GLES20.GL_DYNAMIC_DRAW
                    )
                    // The 256×256 HSV target is cleared with alpha 0, unlike the 128×128 targets,
                    // which clear to alpha 1.
                    renderer.hsvTexture = GlUtil.createRgbaTexture(256, 256)
                    renderer.hsvFbo = GlUtil.createFramebuffer(renderer.hsvTexture)
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderer.hsvFbo)
                    GLES20.glViewport(0, 0, 256, 256)
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                    // The composite fragment source is read once and used both for linking and for
                    // reading its BLUSH_UV_R and BLUSH_UV_L defines.
                    val shaderSource = GlUtil.readAssetText(
                        renderer.context,
                        "shaders/beauty_composite_frag.glsl"
                    )
                    renderer.compositeProgram = GlUtil.linkProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/vertex.glsl"
                        ),
                        shaderSource,
                    )
                    // Elements [0] and [1] are read, so readGlslDefineVec2 must return at least
                    // two values; they go with faceUvPass.mesh to locateTriangle.
                    val localCoordinatesRight = GlUtil.readGlslDefineVec2(shaderSource, "BLUSH_UV_R")
                    GlUtil.locateTriangle(
                        renderer.faceUvPass.mesh,
                        localCoordinatesRight[0],
                        localCoordinatesRight[1]
                    )
                    val localCoordinatesLeft = GlUtil.readGlslDefineVec2(shaderSource, "BLUSH_UV_L")
                    GlUtil.locateTriangle(
                        renderer.faceUvPass.mesh,
                        localCoordinatesLeft[0],
                        localCoordinatesLeft[1]
                    )
                    renderer.compositeShader = ShaderProgram(
                        renderer.compositeProgram,
                        3,
                    )
                    val faceUvPass = renderer.faceUvPass
                    val vert = GlUtil.readAssetText(renderer.context, "shaders/face_uv_vert.glsl")
                    val frag = GlUtil.readAssetText(renderer.context, "shaders/face_uv_frag.glsl")
                    // The two mesh fields are cast to ShortArray and FloatArray; any other type
                    // throws ClassCastException before the face UV program is linked.
                    val mesh: c0_2 = faceUvPass.mesh
                    val indices = mesh.c as ShortArray
                    val uvs = mesh.b as FloatArray
                    faceUvPass.program = GlUtil.linkProgram(vert, frag)
                    faceUvPass.positionAttrib = GLES20.glGetAttribLocation(faceUvPass.program, "aPosition")
                    faceUvPass.uvAttrib = GLES20.glGetAttribLocation(faceUvPass.program, "aUv")
                    // ids is reused for the texture, renderbuffer, framebuffer and the blank
                    // texture; each name is copied to its field before the next glGen call
                    // overwrites ids[0].
                    val ids = IntArray(1)
                    GLES20.glGenTextures(1, ids, 0)
                    faceUvPass.faceTexture = ids[0]
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, faceUvPass.faceTexture)
                    // A 512×512 RGBA8 color target with no initial data, nearest filtering and
                    // clamped edges.
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, 512, 512, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                    // The renderbuffer name is kept in spareTexture; it holds 24-bit depth at the
                    // same 512×512 size as the color texture.
                    GLES20.glGenRenderbuffers(1, ids, 0)
                    faceUvPass.spareTexture = ids[0]
                    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, faceUvPass.spareTexture)
                    GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT24, 512, 512)
                    GLES20.glGenFramebuffers(1, ids, 0)
                    faceUvPass.framebuffer = ids[0]
                    // This framebuffer stays bound through the buffer setup below until the later
                    // bind to 0.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, faceUvPass.framebuffer)
                    GLES20.glFramebufferTexture2D(
                        GLES20.GL_FRAMEBUFFER,
                        GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D,
                        faceUvPass.faceTexture,
                        0
                    )
                    GLES20.glFramebufferRenderbuffer(
                        GLES20.GL_FRAMEBUFFER,
                        GLES20.GL_DEPTH_ATTACHMENT,
                        GLES20.GL_RENDERBUFFER,
                        faceUvPass.spareTexture
                    )
                    // An incomplete framebuffer throws out of
                    // invoke instead of returning false, leaving the EGL objects current.
                    val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
                    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                        throw IllegalStateException("face UV FBO incomplete: 0x${status.toString(16)}")
                    }
                    // One call yields three buffer names, assigned in order to vertex, UV and
                    // index buffers.
                    val meshBuffers = IntArray(3)
                    GLES20.glGenBuffers(3, meshBuffers, 0)
                    faceUvPass.vertexBuffer = meshBuffers[0]
                    faceUvPass.uvBuffer = meshBuffers[1]
                    faceUvPass.indexBuffer = meshBuffers[2]
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, faceUvPass.vertexBuffer)
                    // The vertex buffer gets vertexData.size × 4 bytes of storage with no data,
                    // for dynamic use.
                    GLES20.glBufferData(
                        GLES20.GL_ARRAY_BUFFER,
                        faceUvPass.vertexData.size * 4,
                        null,
                        GLES20.GL_DYNAMIC_DRAW
                    )
                    // The UVs are copied into a native-order direct buffer whose position is reset
                    // to 0, so GL reads from the first float.
                    val vertexBuffer = ByteBuffer.allocateDirect(
                        uvs.size * 4
                    ).order(ByteOrder.nativeOrder())
                        .asFloatBuffer().put(uvs)
                        .apply { position(0) }
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, faceUvPass.uvBuffer)
                    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, uvs.size * 4, vertexBuffer, GLES20.GL_STATIC_DRAW)
                    // Indices take 2 bytes each, e.g. 300 indices make a 600-byte buffer.
                    val shortBuffer = ByteBuffer.allocateDirect(
                        indices.size * 2
                    ).order(ByteOrder.nativeOrder())
                        .asShortBuffer().put(indices)
                        .apply { position(0) }
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, faceUvPass.indexBuffer)
                    GLES20.glBufferData(
                        GLES20.GL_ELEMENT_ARRAY_BUFFER,
                        indices.size * 2,
                        shortBuffer,
                        GLES20.GL_STATIC_DRAW
                    )
                    // Both buffer targets are unbound after upload so later code does not write
                    // into these buffers by accident.
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                    // Four zero bytes make a single transparent black texel.
                    GLES20.glGenTextures(1, ids, 0)
                    faceUvPass.blankTexture = ids[0]
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, faceUvPass.blankTexture)
                    GLES20.glTexImage2D(
                        GLES20.GL_TEXTURE_2D,
                        0,
                        GLES30.GL_RGBA8,
                        1,
                        1,
                        0,
                        GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE,
                        ByteBuffer.allocateDirect(4)
                    )
                    // Layer state is reset before setLayers below, so the layers from lookLayers
                    // are applied to an empty list.
                    ArrayUtil.clear(faceUvPass.layerTextures)
                    faceUvPass.layerCount = 0
                    faceUvPass.layers = null
                    faceUvPass.uvReady = false
                    faceUvPass.currentProgram = 0
                    // Returns drawing to the default framebuffer, the pbuffer, after the face UV
                    // framebuffer setup.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
                    renderer.beautyMaskTexture =
                        GlUtil.loadTextureFromAsset(renderer.context, "beauty_mask.png")
                    renderer.beautyZonesTexture =
                        GlUtil.loadTextureFromAsset(renderer.context, "beauty_zones.png")
                    renderer.appliedLook = renderer.pendingResult.get()
                    // Applied right after the reset above, with false as the second argument.
                    renderer.faceUvPass.setLayers(renderer.lookLayers.layers, false)
                    // Both sticker passes build their programs from the same two shader files,
                    // each pass holding its own program.
                    renderer.stickerPass.initProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/sticker_vert.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "shaders/sticker_frag.glsl"),
                    )
                    renderer.stickerPass.uploadLayers(renderer.lookLayers.stickers, false)
                    renderer.overlayStickerPass.initProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/sticker_vert.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "shaders/sticker_frag.glsl"),
                    )
                    // The overlay pass gets a one-element list; the cast throws if
                    // secondStickerLayer.value is not a Layer2.
                    renderer.overlayStickerPass.uploadLayers(
                        listOf(renderer.secondStickerLayer.value as Layer2),
                        false,
                    )
                    // All six model asset texts are read before any model program is linked.
                    val modelPass = renderer.modelPass
                    val occluderVertexSource = GlUtil.readAssetText(
                        renderer.context,
                        "shaders/model3d_vert.glsl"
                    )
                    val occluderFragmentSource = GlUtil.readAssetText(
                        renderer.context,
                        "shaders/model3d_frag.glsl"
                    )
                    val occluderJson = GlUtil.readAssetText(
                        renderer.context,
                        "head_occluder.json"
                    )
                    val litVertexSource = GlUtil.readAssetText(
                        renderer.context,
                        "shaders/model3d_lit_vert.glsl"
                    )
                    val litFragmentSource = GlUtil.readAssetText(
                        renderer.context,
                        "shaders/model3d_lit_frag.glsl"
                    )
                    val skinnedVertexSource = GlUtil.readAssetText(
                        renderer.context,
                        "shaders/model3d_skin_vert.glsl"
                    )
                    // The same empty list is given to both animNodes and meshes, so both start
                    // empty after every init.
                    val occluders = emptyList<Nothing>()
                    modelPass.baseProgramId = GlUtil.linkProgram(litVertexSource, litFragmentSource)
                    // With a null skinned source, skinnedProgramId is 0 and no skinned locations
                    // are looked up, leaving skinnedAttribs and skinnedUniforms as they were.
                    modelPass.skinnedProgramId =
                        if (skinnedVertexSource != null) GlUtil.linkProgram(
                            skinnedVertexSource,
                            litFragmentSource
                        ) else 0
                    if (modelPass.skinnedProgramId != 0) {
                        var skinnedAttribIndex = 0
                        // Locations are stored in list order, index 0 for aPosition through index
                        // 4 for aWeights, so skinnedAttribs needs at least five slots.
                        for (name in listOf("aPosition", "aNormal", "aTexCoord", "aJoints", "aWeights")) {
                            modelPass.skinnedAttribs[skinnedAttribIndex] =
                                GLES20.glGetAttribLocation(modelPass.skinnedProgramId, name)
                            skinnedAttribIndex++
                        }
                        // Seventeen names: the eleven looked up for the base program below plus
                        // the joint and morph uniforms, keyed by name.
                        for (name in listOf(
                            "uMvp", "uModelView", "uBaseTex", "uHasBaseTex", "uBaseColor", "uMetallic",
                            "uRoughness", "uEmissive", "uAlphaMode", "uAlphaCutoff", "uOpacity", "uJoints",
                            "uMorphW", "uMorphCount", "uMorphTexW", "uVertexCount", "uMorphTex"
                        )) {
                            modelPass.skinnedUniforms.put(
                                name,
                                GLES20.glGetUniformLocation(modelPass.skinnedProgramId, name)
                            )
                        }
                    }
                    modelPass.defaultTextureId = 0
                    modelPass.animNodes = occluders
                    var baseAttribIndex = 0
                    // baseAttribs is filled at indices 0 to 2 in list order and needs at least
                    // three slots.
                    for (name in listOf("aPosition", "aNormal", "aTexCoord")) {
                        modelPass.baseAttribs[baseAttribIndex] =
                            GLES20.glGetAttribLocation(modelPass.baseProgramId, name)
                        baseAttribIndex++
                    }
                    for (name in listOf(
                        "uMvp", "uModelView", "uBaseTex", "uHasBaseTex", "uBaseColor", "uMetallic",
                        "uRoughness", "uEmissive", "uAlphaMode", "uAlphaCutoff", "uOpacity"
                    )) {
                        modelPass.baseUniforms.put(
                            name,
                            GLES20.glGetUniformLocation(modelPass.baseProgramId, name)
                        )
                    }
                    // The occluder program uses one attribute and two uniforms.
                    modelPass.programId = GlUtil.linkProgram(occluderVertexSource, occluderFragmentSource)
                    modelPass.positionAttrib =
                        GLES20.glGetAttribLocation(modelPass.programId, "aPosition")
                    modelPass.mvpLocation = GLES20.glGetUniformLocation(modelPass.programId, "uMvp")
                    modelPass.colorLocation =
                        GLES20.glGetUniformLocation(modelPass.programId, "uColor")
                    // head_occluder.json must hold the center, faceTri, shellXyz and shellTri
                    // arrays; a missing key or non-numeric entry throws JSONException, and center
                    // needs at least three numbers.
                    val jsonObject = JSONObject(occluderJson)
                    val centerJson = jsonObject.getJSONArray("center")
                    for (i in 0..2) {
                        modelPass.translation[i] = centerJson.getDouble(i).toFloat()
                    }
                    val faceTriJson = jsonObject.getJSONArray("faceTri")
                    val shellXyzJson = jsonObject.getJSONArray("shellXyz")
                    val shellTriJson = jsonObject.getJSONArray("shellTri")
                    // toShort keeps the low 16 bits, so an index of 40000 becomes -25536, the same
                    // bit pattern as unsigned 40000.
                    val faceTri = ShortArray(faceTriJson.length()) { i ->
                        faceTriJson.getInt(i).toShort()
                    }
                    modelPass.indexBufferId = GlUtil.createBuffer(
                        GLES20.GL_ELEMENT_ARRAY_BUFFER,
                        ByteBuffer.allocateDirect(faceTri.size * 2).order(ByteOrder.nativeOrder())
                            .asShortBuffer().put(faceTri)
                            .apply { position(0) },
                        GLES20.GL_STATIC_DRAW
                    )
                    // Counts index entries, not triangles, e.g. 30 entries make 10 triangles.
                    modelPass.faceIndexCount = faceTriJson.length()
                    // Starts as 1404 zero floats (5616 bytes) marked GL_DYNAMIC_DRAW.
                    modelPass.vertexBufferId = GlUtil.createBuffer(GLES20.GL_ARRAY_BUFFER, GlUtil.toFloatBuffer(FloatArray(1404)), GLES20.GL_DYNAMIC_DRAW)
                    // Shell positions are converted from double to float and stored as static
                    // data.
                    modelPass.overlayVertexBuffer = GlUtil.createBuffer(GLES20.GL_ARRAY_BUFFER, GlUtil.toFloatBuffer(FloatArray(shellXyzJson.length()) { i -> shellXyzJson.getDouble(i).toFloat() }), GLES20.GL_STATIC_DRAW)
                    val shellTri = ShortArray(shellTriJson.length()) { i ->
                        shellTriJson.getInt(i).toShort()
                    }
                    modelPass.overlayIndexBuffer = GlUtil.createBuffer(
                        GLES20.GL_ELEMENT_ARRAY_BUFFER,
                        ByteBuffer.allocateDirect(shellTri.size * 2).order(ByteOrder.nativeOrder())
                            .asShortBuffer().put(shellTri)
                            .apply { position(0) },
                        GLES20.GL_STATIC_DRAW
                    )
                    // Also counts index entries rather than triangles.
                    modelPass.overlayIndexCount = shellTriJson.length()
                    // The offscreen target fields are reset to 0, and no framebuffer for them is
                    // created here.
                    modelPass.framebufferId = 0
                    modelPass.textureId = 0
                    modelPass.depthBufferId = 0
                    modelPass.fboWidth = 0
                    modelPass.fboHeight = 0
                    modelPass.meshes = occluders
                    val lookLayers = renderer.lookLayers
                    // Models are only loaded when lookLayers has them enabled; the final true
                    // is passed through to updateItems.
                    if (lookLayers.enabled) {
                        renderer.updateItems(
                            lookLayers.models3d,
                            lookLayers.intensity,
                            lookLayers.visible,
                            true
                        )
                    }
                    // The detection counter and cached bitmap are cleared before
                    // uploadBitmap(false) runs.
                    renderer.detectCount = 0
                    renderer.lastBitmap = null
                    renderer.uploadBitmap(false)
                    renderer.warpProgram = GlUtil.linkProgram(
                        GlUtil.readAssetText(
                            renderer.context,
                            "shaders/warp_mls_vert.glsl"
                        ),
                        GlUtil.readAssetText(renderer.context, "shaders/warp_frag.glsl"),
                    )
                    renderer.warpShader = ShaderProgram(
                        renderer.warpProgram,
                        3,
                    )
                    // One level of immutable 1024×2 RGBA32F storage (1024 × 2 × 16 = 32768 bytes)
                    // with no initial data; RGBA32F is not filterable in ES 3.0, so nearest
                    // filtering is required.
                    val warpTexture = IntArray(1)
                    GLES20.glGenTextures(1, warpTexture, 0)
                    renderer.warpPointTexture = warpTexture[0]
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.warpPointTexture)
                    GLES30.glTexStorage2D(
                        GLES20.GL_TEXTURE_2D,
                        1,
                        GLES30.GL_RGBA32F,
                        1024,
                        2
                    )
                    GLES20.glTexParameteri(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_NEAREST
                    )
                    GLES20.glTexParameteri(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_NEAREST
                    )
                    // The warp vertex buffer gets clipCoords.size × 4 bytes copied from
                    // clipCoords, for dynamic use.
                    val quadVertexIds = IntArray(1)
                    GLES20.glGenBuffers(1, quadVertexIds, 0)
                    renderer.warpVertexBuffer = quadVertexIds[0]
                    GLES20
                        .glBindBuffer(GLES20.GL_ARRAY_BUFFER, renderer.warpVertexBuffer)
                    GLES20
                        .glBufferData(
                            GLES20.GL_ARRAY_BUFFER,
                            renderer.warper.clipCoords.size * 4,
                            ByteBuffer.allocateDirect(
                                renderer.warper.clipCoords.size * 4
                            ).order(ByteOrder.nativeOrder())
                                .asFloatBuffer()
                                .put(
                                    renderer.warper.clipCoords
                                ).position(0), GLES20.GL_DYNAMIC_DRAW
                        )
                    val quadIndexIds = IntArray(1)
                    GLES20.glGenBuffers(1, quadIndexIds, 0)
                    // warpIndexBuffer holds the warp grid's index buffer name.
                    renderer.warpIndexBuffer = quadIndexIds[0]
                    GLES20
                        .glBindBuffer(
                            GLES20.GL_ELEMENT_ARRAY_BUFFER,
                            renderer.warpIndexBuffer
                        )
                    // Indices are 32-bit ints, 4 bytes each, e.g. 600 entries make 2400 bytes, so
                    // draws from this buffer must use GL_UNSIGNED_INT.
                    GLES20.glBufferData(
                        GLES20.GL_ELEMENT_ARRAY_BUFFER,
                        renderer.warper.triangles.size * 4,
                        ByteBuffer.allocateDirect(
                            renderer.warper.triangles.size * 4
                        ).order(ByteOrder.nativeOrder())
                            .asIntBuffer()
                            .put(
                                renderer.warper.triangles
                            ).position(0), GLES20.GL_STATIC_DRAW
                    )
                    // glGetString can return null, which is treated as an
                    // empty list, and timer queries are then never set up.
                    renderer.hasTimerQuery = (GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: "").contains(
                        "GL_EXT_disjoint_timer_query",
                        false
                    )
                    // The six timers are started only when the extension is present.
                    if (renderer.hasTimerQuery) {
                        renderer.maskTimer.start()
                        renderer.smoothTimer.start()
                        renderer.compositeTimer.start()
                        renderer.warpTimer.start()
                        renderer.stickerTimer.start()
                        renderer.foreheadTimer.start()
                    }
                    val frameStats = renderer.stats
                    // The hook is replaced on every init with a new ResourceLoader for this
                    // renderer.
                    frameStats.reportHook =
                        ResourceLoader(renderer, 0)
                    // loggingActive prevents a second delayed report from being queued when init
                    // runs again.
                    if (!frameStats.loggingActive) {
                        frameStats.loggingActive = true
                        // The flush task runs on mainHandler 1000 ms after the first init that
                        // reaches here.
                        frameStats.mainHandler.postDelayed(frameStats.flushTask, 1000L)
                    }
                    // Both fields are set to 1 on every successful init.
                    renderer.isFiltered = 1
                    renderer.leftEye = 1
                    // Sets the viewport back to 1×1 to match the pbuffer.
                    GLES20.glViewport(
                        0, 0, 1, 1
                    )
                    // faceDetected is true after every successful init.
                    if (!renderer.faceDetected) {
                        renderer.faceDetected = true
                    }
                    initializedGl = true
                }
                // True only when EGL setup succeeded and all GL setup finished without throwing;
                // false when any EGL step failed.
                initializedGl
            }
        }
}
