/*
 * Serves a Flutter method channel that starts, keeps and cancels background prefetch work for
 * video URLs. Each prefetch is a PrefetchTask keyed by URL in a concurrent map and run on a
 * two-thread pool, so at most two tasks run at once and the rest queue. Cancelling removes the
 * task from the map, sets its cancelled flag, and cancels its CacheWriter job if one has been
 * assigned.
 */
package videoplayer.plugin;

import android.content.Context;

import androidx.media3.datasource.cache.CacheWriter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VideoPrefetchHandler implements MethodChannel.MethodCallHandler {
    public final Context appContext;
    public final MethodChannel channel;
    public final ExecutorService executor;
    public final ConcurrentHashMap<String, PrefetchTask> prefetchTasks;

    public VideoPrefetchHandler(Context context, BinaryMessenger binaryMessenger) {
        // Keeping the application context keeps the handler from holding a shorter-lived context.
        this.appContext = context.getApplicationContext();
        this.executor = Executors.newFixedThreadPool(2);
        this.prefetchTasks = new ConcurrentHashMap<>();
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "gc/video_prefetch");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        ConcurrentHashMap<String, PrefetchTask> tasks = this.prefetchTasks;
        String method = methodCall.method;
        switch (method) {
            case "prefetch": {
                String url = methodCall.argument("url");
                // Only http and https URLs not already in the map start a task; null, other
                // schemes and duplicates still get success with no effect.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://")) && !tasks.containsKey(url)) {
                    PrefetchTask prefetchTask = new PrefetchTask(this, url);
                    // The task enters the map before it is submitted, so a retain or cancel that
                    // arrives right after can find it.
                    tasks.put(url, prefetchTask);
                    this.executor.execute(prefetchTask);
                }
                result.success(null);
                break;
            }
            case "retain": {
                List urls = methodCall.argument("urls");
                // A null url list counts as empty, so retain then cancels every task.
                HashSet retained = new HashSet(urls != null ? urls : new ArrayList());
                // Keys are copied first so entries can be removed from the map during the loop.
                ArrayList keys = new ArrayList(tasks.keySet());
                int size = keys.size();
                int index = 0;
                // Cancels every prefetch whose url is not in the retained list.
                while (index < size) {
                    Object key = keys.get(index);
                    index++;
                    String url = (String) key;
                    if (!retained.contains(url)) {
                        PrefetchTask removedTask = tasks.remove(url);
                        if (removedTask != null) {
                            removedTask.cancelled = true;
                            CacheWriter cacheJob = removedTask.job;
                            // A task whose job is still null only gets its cancelled flag set.
                            if (cacheJob != null) {
                                cacheJob.cancel();
                            }
                        }
                    }
                }
                result.success(null);
                break;
            }
            case "cancel": {
                String url = methodCall.argument("url");
                // A null or unknown url removes nothing and still reports success.
                PrefetchTask removedTask = url != null ? tasks.remove(url) : null;
                if (removedTask != null) {
                    removedTask.cancelled = true;
                    CacheWriter cacheJob = removedTask.job;
                    if (cacheJob != null) {
                        cacheJob.cancel();
                    }
                }
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }
}
