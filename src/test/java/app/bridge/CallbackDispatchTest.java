/*
 * Checks that a CallbackDispatch of kind 11, invoked with an integrity token, calls its
 * two-argument callback with the token's text and a null error. The token is a stub whose token()
 * returns "tok" and whose showDialog returns null, so the recorded list must be exactly [tok,
 * null].
 */
package app.bridge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** CallbackDispatch kind 11: the integrity token's success listener that the "gc/main" integrityToken job runs. */
public class CallbackDispatchTest {
    @Test
    public void kind11HandsTheTokenToTheCaller() {
        List<Object> answered = new ArrayList<>();
        kotlin.jvm.functions.Function2<Object, Object, Object> done = (token, error) -> {
            answered.add(token);
            answered.add(error);
            return null;
        };
        new CallbackDispatch(done, 11).invoke(new StandardIntegrityManager.StandardIntegrityToken() {
            @Override public Task<Integer> showDialog(Activity activity, int code) { return null; }
            @Override public String token() { return "tok"; }
        });
        assertEquals(Arrays.asList("tok", null), answered);
    }
}
