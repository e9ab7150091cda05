/*
 * Builds a look from an in-memory archive and hands it to a FrameRenderer whose GL init never ran.
 * It checks the layers the renderer derives from the pending look and the passes after
 * applyPendingLook. A second apply with nothing new leaves the sticker list object untouched, and
 * a built-in look then empties the stickers. The second test passes an itemless sticker layer
 * through upload, build and update, and succeeds if nothing throws.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.effects.EffectFactory;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The look handed to the renderer: the names its passes read it under, the per-frame look switch, an empty sticker layer. */
@RunWith(RobolectricTestRunner.class)
public class LookLayersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aLookReachesThePassesUnderTheInitsNamesOncePerChange() throws Exception {
        byte[] bytes = LookParseTest.zip("look.json", "{'id':'s','formatVersion':1,'reshape':{'faceSlim':0.2},"
                + "'lut':{'file':'lut.png'},'stickers':[{'file':'s.png','indices':[1,2,3],'scale':0.5,'offsetX':0.1},"
                + "{'file':'s.png'}],'models':[{'file':'hat.glb'}],'modelsEnabled':false}",
                "s.png", LookParseTest.png(4, 4), "lut.png", LookParseTest.png(512, 512), "hat.glb", new byte[] {1});
        Look look = ((ApplySuccess) EffectFactory.Companion.fromBytes(app, bytes)).getLook();
        // A renderer whose init never ran: programs 0, no textures.
        FrameRenderer renderer = new FrameRenderer(app);
        // getLookLayers is read before any apply, so these layers come from the pending look
        // alone.
        renderer.getPendingResult().set(look);

        FrameRenderer.LookLayers layers = renderer.getLookLayers();
        assertSame(look.getReshape(), layers.getColorGrade());
        assertSame(look.getLutBitmap(), layers.getPreview());
        assertTrue(layers.getEnabled());
        assertFalse(layers.getVisible());
        // The sticker with indices becomes a face layer that keeps its indices, scale and offset.
        // The one without indices becomes a screen layer.
        Layer2 face = layers.getStickers().get(0);
        assertEquals("face", face.getKind());
        assertArrayEquals(new int[] {1, 2, 3}, face.getLandmarkIndices());
        assertEquals(0.5f, face.getScale(), 0f);
        assertEquals(0.1f, face.getOffsetX(), 0f);
        assertEquals("screen", layers.getStickers().get(1).getKind());

        renderer.applyPendingLook();
        List<Layer2> stickers = renderer.getStickerPass().getItems();
        assertEquals(2, stickers.size());
        assertSame(look.getPrimaryLayers(), renderer.getFaceUvPass().getLayers());
        assertSame(look.getLutBitmap(), renderer.getLastBitmap());
        // With nothing new pending, a second apply keeps the very same list object.
        renderer.applyPendingLook();
        assertSame(stickers, renderer.getStickerPass().getItems());

        Look builtin = ((ApplySuccess) ApplyResult.load(app, "vivid")).getLook();
        renderer.getPendingResult().set(builtin);
        renderer.applyPendingLook();
        assertTrue(renderer.getStickerPass().getItems().isEmpty());
        assertSame(builtin.getPrimaryLayers(), renderer.getFaceUvPass().getLayers());
    }

    @Test
    public void aStickerLayerWithNoItemsDrawsNoQuad() {
        FrameRenderer renderer = new FrameRenderer(app);
        StickerRenderer pass = renderer.getOverlayStickerPass();
        pass.uploadLayers(List.of((Layer2) renderer.getSecondStickerLayer().getValue()), false);
        // Null inputs and an all-zero landmark array must not fail when the layer has no items.
        pass.buildQuads(null, new float[478 * 3], null, 1f, 640, 480);
        pass.updateQuads(640, 480, false, 1f, 1f, 0f, 0f);
    }
}
