/*
 * Each execute starts a new thread that calls buildResult with a new Session. When buildResult
 * returns or throws ApiException, the thread posts report to the main looper. By default report
 * hands the pair to the RequestCallback's deliver; TokenLoginRequest overrides report instead.
 * Session gives buildResult access to the stored accounts and channels for this activity and game.
 */
package com.netease.mpay.oversea.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.ChannelInfo;

/**
 * Runs buildResult off the main thread and reports its result or failure on the main thread.
 */
public abstract class ApiTask<T> {
    protected final Activity activity;
    protected final String gameId;
    private final RequestCallback<T> callback;

    // uid is the account the task is for; the subclasses keep it themselves.
    public ApiTask(Activity activity, String gameId, String uid, RequestCallback<T> callback) {
        this.activity = activity;
        this.gameId = gameId;
        this.callback = callback;
    }

    public class Session {
        /**
         * A new AccountLoader for each Session, so one per execute.
         */
        public final AccountLoader storage = new AccountLoader(activity, gameId);

        public ChannelInfo getDeviceInfo() {
            return storage.channels().getInfo();
        }
    }

    protected abstract T buildResult(Session session) throws ApiException;

    public void execute() {
        // Created on the calling thread but bound to the main looper, so report runs on the main
        // thread wherever execute is called.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only one of the two is set after the try; result can also be null on success, as
                // in the logout call.
                T result = null;
                ApiException error = null;
                try {
                    result = buildResult(new Session());
                } catch (ApiException e) {
                    error = e;
                }
                final T finalResult = result;
                final ApiException finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(finalResult, finalError);
                    }
                });
            }
        }).start();
    }

    protected void report(T result, ApiException error) {
        callback.deliver(result, error);
    }
}
