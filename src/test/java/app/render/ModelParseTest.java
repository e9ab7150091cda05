package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zalrelin.effects.EffectsException;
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
}
