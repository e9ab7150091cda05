/*
 * Checks where model files come from when they are not packaged. With no file resolver, reading a
 * model and building landmarker options both fail with an effects-pack-missing message. Once
 * ModelRegistry's resolver returns a file for the kind model, the bytes come from that file. The
 * @After hook resets the static resolver so it does not leak into other tests.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import app.effects.pack.FaceLandmarkUtils;
import com.zalrelin.effects.EffectsPackMissingException;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelLoaderTest {
    @After
    public void clearResolver() {
        ModelRegistry.INSTANCE.setFileResolver(null);
    }

    @Test
    public void modelsNotPackagedComeFromThePackFileElseThePackIsMissing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EffectsPackMissingException missing = assertThrows(EffectsPackMissingException.class,
                () -> ModelLoader.readAssetBytes(context, "face_landmark.tflite"));
        assertEquals("effects pack not installed: model face_landmark.tflite", missing.getMessage());
        // Building the options reports the same condition as an IllegalStateException that names
        // the task file.
        assertEquals("effects pack not installed: model face_landmarker.task",
                assertThrows(IllegalStateException.class, () -> FaceLandmarkUtils.INSTANCE.createBaseOptions(context)).getMessage());

        File model = File.createTempFile("model", ".bin");
        model.deleteOnExit();
        Files.write(model.toPath(), new byte[] {1, 2, 3});
        // The resolver answers only the kind model and returns null for any other kind.
        ModelRegistry.INSTANCE.setFileResolver((kind, name) -> kind.equals("model") ? model : null);
        assertArrayEquals(new byte[] {1, 2, 3}, ModelLoader.readAssetBytes(context, "face_landmark.tflite"));
        assertNotNull(FaceLandmarkUtils.INSTANCE.createBaseOptions(context));
    }
}
