package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zalrelin.effects.EffectsException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class ModelParseTest {
    @Test
    public void jsonParsesObjectsArraysStringsAndNumbers() {
        Map<?, ?> root = (Map<?, ?>) new JsonParser(
            " {\"a\":[1,-2.5e1,true,null],\"b\":\"x\\u0041\\n\",\"a\":{}} ").parseDocument();
        assertEquals(Arrays.asList("b", "a"), List.copyOf(root.keySet()));
        assertEquals("xA\n", root.get("b"));
        assertEquals(Map.of(), root.get("a"));
        List<?> list = (List<?>) ((Map<?, ?>) new JsonParser("{\"l\":[1,-2.5e1,true,null]}").parseDocument()).get("l");
        assertEquals(Arrays.asList(1.0, -25.0, true, null), list);
        assertNull(new JsonParser("null").parseDocument());
    }

    @Test
    public void malformedJsonFailsWithModelParseCode() {
        String deep = "[".repeat(65) + "]".repeat(65);
        for (String bad : new String[] {"1 2", "[1,]", "{\"a\":1,}", "01", "\"\\u00g0\"", "\"a\u0001\"", "tru", deep}) {
            try {
                new JsonParser(bad).parseDocument();
                fail(bad);
            } catch (Exception e) {
                assertEquals("E_MODEL_PARSE", ((EffectsException) e).getTag());
            }
        }
    }

    private static final String MODEL = "{\"asset\":{\"version\":\"2.0\"},\"buffers\":[{\"byteLength\":68}],"
        + "\"bufferViews\":[{\"buffer\":0,\"byteLength\":36},{\"buffer\":0,\"byteOffset\":36,\"byteLength\":8},"
        + "{\"buffer\":0,\"byteOffset\":44,\"byteLength\":24}],"
        + "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"type\":\"VEC3\",\"count\":3},"
        + "{\"bufferView\":1,\"componentType\":5126,\"type\":\"SCALAR\",\"count\":2},"
        + "{\"bufferView\":2,\"componentType\":5126,\"type\":\"VEC3\",\"count\":2}],"
        + "\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0}}]}],"
        + "\"nodes\":[{\"mesh\":0,\"translation\":[1,2,3],\"scale\":[2,2,2],\"children\":[]}],"
        + "\"scenes\":[{\"nodes\":[0]}],\"animations\":[{\"samplers\":[{\"input\":1,\"output\":2,"
        + "\"interpolation\":\"LINEAR\"}],\"channels\":[{\"sampler\":0,\"target\":{\"node\":0,\"path\":\"translation\"}}]}]}";

    private static byte[] glb(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        int jsonLength = (text.length + 3) / 4 * 4;
        ByteBuffer out = ByteBuffer.allocate(12 + 8 + jsonLength + 8 + 68).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity()).putInt(jsonLength).putInt(0x4E4F534A).put(text);
        while (out.position() < 20 + jsonLength) out.put((byte) ' ');
        out.putInt(68).putInt(0x004E4942);
        for (float f : new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 4}) out.putFloat(f);
        return out.array();
    }

    @Test
    public void glbModelGetsMeshNormalsNodeMatrixAndAnimation() {
        GltfModel model = GltfLoaderKt.parseGlb(glb(MODEL));
        Vertex primitive = model.getMeshes().get(0).getVertices().get(0);
        assertArrayEquals(new int[] {0, 1, 2}, primitive.getIndices());
        assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1, 0, 0, 1}, primitive.getNormals(), 0f);
        double[] matrix = model.getJoints().get(0).getMatrix();
        assertEquals(2.0, matrix[0], 0);
        assertEquals(3.0, matrix[14], 0);
        LabeledValues animation = model.getAnimations().get(0);
        assertEquals(1.0, animation.getValue(), 0);
        assertEquals(3, animation.getValues().get(0).getComps());
    }

    @Test
    public void badGlbFailsWithItsCode() {
        String[][] cases = {
            {MODEL.replace("2.0", "3.0"), "E_MODEL_UNSUPPORTED"},
            {MODEL.replace("LINEAR", "CUBICSPLINE"), "E_MODEL_UNSUPPORTED"},
            {MODEL.replace("\"children\":[]", "\"children\":[0]"), "E_MODEL_NODE"},
            {MODEL.replace("\"count\":2}]", "\"count\":3}]"), "E_MODEL_ACCESSOR"},
            {MODEL.replace("\"asset\"", "\"extensionsRequired\":[\"x\"],\"asset\""), "E_MODEL_EXTENSION"},
        };
        for (String[] c : cases) {
            try {
                GltfLoaderKt.parseGlb(glb(c[0]));
                fail(c[1]);
            } catch (Exception e) {
                assertEquals(c[1], ((EffectsException) e).getTag());
            }
        }
        byte[] notGlb = glb(MODEL);
        notGlb[0] = 'x';
        try {
            GltfLoaderKt.parseGlb(notGlb);
            fail();
        } catch (Exception e) {
            assertEquals("E_MODEL_PARSE", ((EffectsException) e).getTag());
        }
    }
}
