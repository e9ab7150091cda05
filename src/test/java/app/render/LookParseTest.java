/*
 * Tests EffectFactory's look parser, its error codes and the built-in looks, building every input
 * in memory. zip and png write minimal archives and valid RGBA PNGs, so each case controls exactly
 * which entries and image sizes a look holds. One test parses a full manifest and checks its
 * values, warnings, LUT, layers, stickers, models and lookInfo. Another maps each fault to its
 * code, as an ApplyError and as exceptions. The last loads every built-in preset.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import app.effects.CallException;
import app.effects.EffectFactory;
import com.zalrelin.effects.GfxException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The look file parser (EffectFactory), its error codes and the built-in looks. */
@RunWith(RobolectricTestRunner.class)
public class LookParseTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This manifest prefix has no closing brace, so each case appends its own fields and the
     * brace.
     */
    private static final String MANIFEST = "{'id':'x','formatVersion':1";

    @Test
    public void aGoodLookParsesWithItsValuesLutLayersAndInfo() throws Exception {
        // The parser accepts the single quotes used in these manifests.
        byte[] bytes = zip("look.json", "{'id':'test','formatVersion':1,'thumbnail':'t.png','extra':1,"
                + "'tone':{'smoothness':0.5,'temp':3,'glow':1},'region':{'teeth':0.2,'lipTintColor':[1,0.5,2]},"
                + "'reshape':{'faceSlim':0.2,'eyeTilt':-0.5},'lut':{'name':'warm','file':'lut.png'},"
                + "'layers':[{'file':'l.png','blend':'screen','opacity':0.5}],"
                + "'stickers':[{'file':'l.png','indices':[1,2,3]}],'models':[{'file':'hat.glb','target':'head'}]}",
                "t.png", png(2, 2), "lut.png", png(512, 512), "l.png", png(4, 4), "hat.glb", new byte[] {1});
        Look look = ((ApplySuccess) EffectFactory.Companion.fromBytes(app, bytes)).getLook();
        assertEquals("test", look.getName());
        assertEquals(0.5f, look.getTone().getSmoothness(), 0f);
        assertEquals(1f, look.getTone().getTemp(), 0f);
        assertEquals(0.2f, look.getRegion().getTeeth(), 0f);
        // lipTintColor [1, 0.5, 2] gives green 0.5 and a blue clamped from 2 down to 1.
        assertEquals(0.5f, look.getRegion().getLipTintGreen(), 0f);
        assertEquals(1f, look.getRegion().getLipTintBlue(), 0f);
        assertEquals(-0.5f, look.getReshape().getEyeTilt(), 0f);
        // Warnings follow manifest order: the unknown top-level key, the clamped temp (3 becomes
        // 1.0), then the unknown glow key.
        assertEquals(List.of("unknown key 'extra'", "tone parameter 'temp' clamped to 1.0",
                "unknown tone parameter 'glow'"), look.getWarnings());
        assertEquals("embedded", look.getLutKind());
        assertEquals("warm", look.getLutName());
        assertEquals(512, look.getLutBitmap().getWidth());
        LayerSpec layer = (LayerSpec) look.getPrimaryLayers().get(0);
        assertEquals("screen", layer.getBlend());
        assertEquals(0.5, layer.getOpacity(), 0);
        assertArrayEquals(new int[] {1, 2, 3}, look.getSecondaryLayers().get(0).getIndices());
        assertTrue(look.getHasExtras());
        assertEquals("head", look.getExtrasTargets().get(0).getTarget());

        Map<String, Object> info = EffectFactory.Companion.lookInfo(bytes);
        assertEquals("test", info.get("id"));
        assertEquals("test", info.get("name"));
        assertEquals(1, info.get("formatVersion"));
        assertEquals((long) bytes.length, info.get("fileSize"));
        assertArrayEquals(png(2, 2), (byte[]) info.get("thumbnail"));
    }

    @Test
    public void eachFaultGivesItsCode() throws Exception {
        // Bytes that are not a ZIP, formatVersion 2 and a string where a number is expected all
        // give E_FORMAT.
        assertCode("E_FORMAT", "not a zip".getBytes(StandardCharsets.UTF_8));
        assertCode("E_FORMAT", zip("look.json", "{'id':'x','formatVersion':2}"));
        assertCode("E_FORMAT", zip("look.json", MANIFEST + ",'tone':{'smoothness':'high'}}"));
        assertCode("E_NOT_FOUND", zip("look.json", MANIFEST + ",'layers':[{'file':'gone.png'}]}"));
        // A 4 x 4 image is refused as a LUT, where the good look used 512 x 512.
        assertCode("E_LUT", zip("look.json", MANIFEST + ",'lut':{'file':'lut.png'}}", "lut.png", png(4, 4)));
        // Eight zero bytes are not a decodable image, so the sticker fails.
        assertCode("E_STICKER", zip("look.json", MANIFEST + ",'stickers':[{'file':'s.png'}]}", "s.png", new byte[8]));

        File big = new File(app.getCacheDir(), "big.gfx");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // The file is one byte longer than the size limit the loader reports.
            file.setLength(Look.Companion.getLoader().load(app) + 1);
        }
        assertEquals("E_TOO_LARGE", ((ApplyError) EffectFactory.Companion.fromFile(app, big)).getCode());
        assertEquals("E_NOT_FOUND", ((ApplyError) EffectFactory.Companion.fromFile(app, new File("gone.gfx"))).getCode());

        // The download validator and lookInfo give the same codes as exceptions.
        try {
            // An empty byte array is not an archive, so both entry points raise E_FORMAT.
            GlUtil.INSTANCE.parseGfxArchive(new byte[0], Look.Companion.schema(app));
            fail();
        } catch (GfxException e) {
            assertEquals("E_FORMAT", e.getCode());
        }
        try {
            EffectFactory.Companion.lookInfo(new byte[0]);
            fail();
        } catch (CallException e) {
            assertEquals("E_FORMAT", e.getCode());
        }
    }

    @Test
    public void everyBuiltInLookLoadsAndAnUnknownOneIsRefused() {
        List<String> names = GfxPresetHelpers.INSTANCE.builtinPresetNames(app);
        // The default selection's second element is the first built-in name.
        assertEquals(names.get(0), ApplyResult.defaultSelection(app).getSecond());
        for (String name : names) {
            // Every built-in look must parse with no warnings at all.
            assertTrue(((ApplySuccess) ApplyResult.load(app, name)).getLook().getWarnings().isEmpty());
        }
        assertEquals("E_UNKNOWN_PRESET", ((ApplyError) ApplyResult.load(app, "nope")).getCode());
    }

    private void assertCode(String code, byte[] bytes) {
        assertEquals(code, ((ApplyError) EffectFactory.Companion.fromBytes(app, bytes)).getCode());
    }

    /** A ZIP of (name, text or bytes) pairs. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Entries alternate name then content. A String is written as UTF-8, and anything else
            // must be a byte array.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object data = entries[i + 1];
                zip.write(data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data);
            }
        }
        return out.toByteArray();
    }

    /** A transparent 8-bit RGBA PNG. */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // IHDR holds width, height, bit depth 8, colour type 6 (RGBA), then zero for compression,
        // filter and interlace.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 6, 0, 0, 0}).array());
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(idat)) {
            // Each row is one filter byte of 0 plus width × 4 zero bytes, so every pixel is
            // transparent black. A 2 x 2 image needs 2 × 9 = 18 bytes.
            deflate.write(new byte[height * (width * 4 + 1)]);
        }
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes one PNG chunk: the big-endian data length, the type, the data, then a CRC-32 over the
     * type and data.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        // CRC32 gives an unsigned 32-bit value in a long, and the int cast keeps those low 32
        // bits.
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
