package example;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the program on the script named by -Dscript (README: the start command). */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
    @Test
    public void run() throws Exception {
        Example example = new Example(System.out);
        System.out.println("started " + example.activity.getClass().getName());
        example.play(new File(System.getProperty("script", "src/test/java/example/script.json")).getAbsoluteFile());
    }
}
