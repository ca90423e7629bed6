/*
 * Each TransmissionData parcels only an id plus its own fields. The flow's callback stays in the
 * process in a static map under that id, which also serves as the page tag. A subclass picks the
 * page the activity shows: a login page navigator or account web page, the feedback web page, or
 * the payment web page. takeCallback removes the callback when a flow ends and frees the SDK. A
 * restarted process starts with an empty map, so ids from an earlier parcel then find no callback.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.netease.mpay.oversea.FeedbackCallback;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.api.server.page.MigrateCodeBuilder;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.payment.PaymentWebPage;
import com.netease.mpay.oversea.state.ApiGuard;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.ui.page.PageNavigator;

import java.util.HashMap;

/**
 * What a flow hands the SDK's activity, in the intent's Bundle "data". The caller's callback
 * can't travel in a Parcel: it waits in a static map under the id the parcel carries.
 */
public abstract class TransmissionData implements Parcelable {
    /**
     * Entries stay until takeCallback removes them.
     */
    private static final HashMap<String, Object> callbacks = new HashMap<>();
    /**
     * The first data made in a process gets id "1", the next "2"; the counter only grows.
     */
    private static int lastId;

    protected final String id;

    protected TransmissionData(Object callback) {
        id = String.valueOf(++lastId);
        // A null callback is stored too, so containsKey still finds the id and takeCallback later
        // frees the SDK.
        callbacks.put(id, callback);
    }

    protected TransmissionData(Parcel in) {
        // Only the id is read here, and nothing is put in the map. Subclasses then read their
        // fields in the order their writeToParcel wrote them.
        id = in.readString();
    }

    private TransmissionData(String id) {
        this.id = id;
    }

    // The page the activity shows for this data.
    public abstract ActivityPage createPage(Activity activity);

    /**
     * Pages and events pass this id around to reach the flow's callback.
     */
    public String getPageTag() {
        return id;
    }

    // The flow's callback while the flow runs.
    public static Object getCallback(String pageTag) {
        return callbacks.get(pageTag);
    }

    // Hands out the flow's callback once (it may be null), when the flow ends; the SDK is then
    // free for another.
    public static Object takeCallback(String pageTag) {
        // The busy flag is cleared only when the id is still present, so a second take or an
        // unknown tag just returns null and leaves the flag alone.
        if (callbacks.containsKey(pageTag)) {
            ApiGuard.setBusy(false);
        }
        return callbacks.remove(pageTag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses call this first, so the id always leads the parcel, matching super(in) in
        // their Parcel constructors.
        dest.writeString(id);
    }

    public static class LoginData extends TransmissionData {
        public final LaunchMode launchMode;
        public final String email;
        // The web page a DYNAMIC_WEB flow shows.
        public final String url;

        public LoginData(LaunchMode launchMode, MpayLoginCallback callback) {
            this(launchMode, null, null, callback);
        }

        // extra is data for the page that none of the server's pages takes.
        public LoginData(LaunchMode launchMode, String url, String extra, MpayLoginCallback callback) {
            super(callback);
            this.launchMode = launchMode;
            this.email = null;
            this.url = url;
        }

        // The same flow, carrying the mail address the user entered.
        public LoginData(LaunchMode launchMode, String email, String pageTag) {
            // It gets an id of its own, and the map keeps the given pageTag under that id.
            super(pageTag);
            this.launchMode = launchMode;
            this.email = email;
            this.url = null;
        }

        private LoginData(Parcel in) {
            super(in);
            // The enum travels as its name and is rebuilt with valueOf; a null email or url comes
            // back as null.
            launchMode = LaunchMode.valueOf(in.readString());
            email = in.readString();
            url = in.readString();
        }

        @Override
        public ActivityPage createPage(Activity activity) {
            // DYNAMIC_WEB shows url in an AccountWebPage tagged with this id; every other mode
            // gets a PageNavigator holding this data.
            return launchMode == LaunchMode.DYNAMIC_WEB ? new AccountWebPage(activity, url, id) : new PageNavigator(activity, this);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(launchMode.name());
            dest.writeString(email);
            dest.writeString(url);
        }

        /**
         * SdkActivity's getParcelable finds the subclass through this creator.
         */
        public static final Creator<LoginData> CREATOR = new Creator<LoginData>() {
            @Override
            public LoginData createFromParcel(Parcel in) {
                return new LoginData(in);
            }

            @Override
            public LoginData[] newArray(int size) {
                return new LoginData[size];
            }
        };
    }

    /**
     * The server's feedback page for the signed-in account: closing it reports onFinish, an error
     * of the page onFailure.
     */
    public static class FeedbackData extends TransmissionData {

        public FeedbackData(FeedbackCallback callback) {
            super(callback);
        }

        private FeedbackData(Parcel in) {
            super(in);
        }

        @Override
        public ActivityPage createPage(Activity activity) {
            String gameId = GlobalState.getConfig().getGameId();
            // The feedback URL is built for the uid of the login stored for the configured game.
            String uid = new AccountLoader(activity, gameId).accounts().getLoginInfo().uid;
            return new AccountWebPage(activity, MigrateCodeBuilder.WebPage.pageUrl(activity, gameId, "feedback", uid), id) {
                @Override
                protected void onClosed() {
                    // Taking the callback makes onFinish fire at most once and frees the SDK.
                    FeedbackCallback callback = (FeedbackCallback) takeCallback(pageTag);
                    if (callback != null) {
                        callback.onFinish();
                    }
                }

                @Override
                public void raiseError(ErrorInfo error) {
                    // As in PageEvent.Result, the callback is taken before the activity closes and
                    // is told after.
                    FeedbackCallback callback = (FeedbackCallback) takeCallback(pageTag);
                    activity.finish();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            };
        }

        public static final Creator<FeedbackData> CREATOR = new Creator<FeedbackData>() {
            @Override
            public FeedbackData createFromParcel(Parcel in) {
                return new FeedbackData(in);
            }

            @Override
            public FeedbackData[] newArray(int size) {
                return new FeedbackData[size];
            }
        };
    }

    public static class PaymentWebData extends TransmissionData {
        public final String url;

        public PaymentWebData(String url, PaymentCallback callback) {
            super(callback);
            this.url = url;
        }

        private PaymentWebData(Parcel in) {
            super(in);
            url = in.readString();
        }

        // Hands out the payment's callback once.
        public PaymentCallback getCallback() {
            // The callback is removed, so a second call returns null.
            return (PaymentCallback) takeCallback(id);
        }

        @Override
        public ActivityPage createPage(Activity activity) {
            return new PaymentWebPage(activity);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(url);
        }

        public static final Creator<PaymentWebData> CREATOR = new Creator<PaymentWebData>() {
            @Override
            public PaymentWebData createFromParcel(Parcel in) {
                return new PaymentWebData(in);
            }

            @Override
            public PaymentWebData[] newArray(int size) {
                return new PaymentWebData[size];
            }
        };
    }
}
