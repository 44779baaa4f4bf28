package sdk.internal.core.network;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small replacement for the deprecated AsyncTask that holds its target weakly, so a pending
 * task never keeps the target alive. onPreExecute runs on the calling thread, doInBackground on
 * a shared background pool and onPostExecute on the main looper; once the target is collected
 * the remaining steps are skipped.
 */
public abstract class AsyncTaskBase<T, Params, Progress, Result> {

    private static final String TAG = "AsyncTaskBase";
    // Daemon threads, so pending network work never keeps the process (or a test JVM) alive.
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sdk-task");
        t.setDaemon(true);
        return t;
    });

    private final WeakReference<T> targetRef;

    protected AsyncTaskBase(T target) {
        targetRef = new WeakReference<>(target);
    }

    protected void onPreExecute(T target) {
    }

    protected abstract Result doInBackground(T target, Params... params);

    protected void onPostExecute(T target, Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        T target = targetRef.get();
        if (target == null) return;
        onPreExecute(target);
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            T t = targetRef.get();
            if (t == null) return;
            Result result = null;
            try {
                result = doInBackground(t, params);
            } catch (RuntimeException e) {
                QNLogUtils.logAndWrite(TAG, "background work failed: " + e);
            }
            t = null; // the post below must not keep the target alive
            final Result r = result;
            main.post(() -> {
                T post = targetRef.get();
                if (post != null) onPostExecute(post, r);
            });
        });
    }
}
