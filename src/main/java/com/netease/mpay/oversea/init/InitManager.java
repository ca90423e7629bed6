/*
 * A process-wide singleton that holds the application context and the last init answer. init, or
 * the first inflate, sets the context. load fetches sdk/init on a background ApiTask and replaces
 * the held InitData only on success, so a failure leaves the previous value. inflate, getColor and
 * getDimensionPixelSize all map their ids through resolveId first.
 */
package com.netease.mpay.oversea.init;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.widget.log.Logger;

/**
 * Holds the context the SDK's resources are read from and resolves the SDK's resource ids
 * against it: when the SDK's resources were merged into the game's package under other ids, an
 * id is looked up again by its name there.
 */
public class InitManager {
    private static final InitManager instance = new InitManager();

    private Context context;
    /**
     * Starts as an empty InitData, so getInitData has a value before load finishes or when it
     * fails.
     */
    private InitData initData = new InitData();

    public static InitManager getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        // Keeps the application context rather than the activity, so the singleton does not hold
        // the activity after it finishes; it overwrites any context set by inflate.
        context = activity.getApplicationContext();
    }

    public InitData getInitData() {
        return initData;
    }

    // Asks the game's server for the init data and its settings.
    public void load(Activity activity, String gameId) {
        new ApiTask<InitData>(activity, gameId, null, new RequestCallback<InitData>(activity, gameId, null) {
            @Override
            public void onSuccess(InitData result) {
                initData = result;
            }

            @Override
            public void onFailure(ErrorInfo info) {
                // Failure only logs, and callers keep seeing the previous InitData.
                Logger.log("init failed: " + info.code + " " + info.message);
            }
        }) {
            @Override
            protected InitData buildResult(Session session) throws ApiException {
                return new ApiClient<InitData>(activity, gameId).execute(new InitData.Request());
            }
        }.execute();
    }

    public View inflate(Context context, int layoutRes, ViewGroup parent, boolean attachToRoot) {
        // Only the first context seen is kept. Later calls inflate with their own context but
        // resolve ids against the stored one.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        return LayoutInflater.from(context).inflate(resolveId(layoutRes), parent, attachToRoot);
    }

    public int resolveId(int id) {
        // Before any context is set, ids are used as given.
        if (context == null) {
            return id;
        }
        Resources res = context.getResources();
        try {
            // The id's type and entry name are looked up again in the stored context's package;
            // for example, a layout named x becomes layout/x there. getIdentifier returns 0 when
            // nothing matches, and the given id is then kept.
            int found = res.getIdentifier(res.getResourceEntryName(id), res.getResourceTypeName(id), context.getPackageName());
            return found != 0 ? found : id;
        } catch (Resources.NotFoundException e) {
            return id;
        }
    }

    public int getColor(int colorRes) {
        // Requires init or inflate to have run first, because context is used directly here.
        return context.getResources().getColor(resolveId(colorRes));
    }

    public int getDimensionPixelSize(int dimenRes) {
        return context.getResources().getDimensionPixelSize(resolveId(dimenRes));
    }
}
