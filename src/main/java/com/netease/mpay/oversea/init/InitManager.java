package com.netease.mpay.oversea.init;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the context the SDK's resources are read from and resolves the SDK's resource ids
 * against it: when the SDK's resources were merged into the game's package under other ids, an
 * id is looked up again by its name there.
 */
public class InitManager {
    private static final InitManager instance = new InitManager();

    private Context context;

    public static InitManager getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        context = activity.getApplicationContext();
    }

    public View inflate(Context context, int layoutRes, ViewGroup parent, boolean attachToRoot) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        return LayoutInflater.from(context).inflate(resolveId(layoutRes), parent, attachToRoot);
    }

    public int resolveId(int id) {
        if (context == null) {
            return id;
        }
        Resources res = context.getResources();
        try {
            int found = res.getIdentifier(res.getResourceEntryName(id), res.getResourceTypeName(id), context.getPackageName());
            return found != 0 ? found : id;
        } catch (Resources.NotFoundException e) {
            return id;
        }
    }

    public int getColor(int colorRes) {
        return context.getResources().getColor(resolveId(colorRes));
    }

    public int getDimensionPixelSize(int dimenRes) {
        return context.getResources().getDimensionPixelSize(resolveId(dimenRes));
    }
}
