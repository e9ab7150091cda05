/*
 * Playing empty.json starts MainActivity without any output, since Example prints only replies,
 * listens, views and messages the app sends toward Dart.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleTest {
    @Test
    public void emptyScriptStartsMainActivityAndPrintsNothing() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Example example = new Example(new PrintStream(bytes, true));
        example.play(new File("src/test/java/example/empty.json"));
        assertTrue(example.activity.getFlutterEngine() != null);
        // An empty buffer also shows that starting the activity sends nothing toward Dart.
        assertEquals("", bytes.toString());
    }
}
