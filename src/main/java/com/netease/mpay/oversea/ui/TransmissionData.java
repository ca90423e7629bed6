package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.payment.PaymentWebPage;
import com.netease.mpay.oversea.state.ApiGuard;
import com.netease.mpay.oversea.ui.page.PageNavigator;

import java.util.HashMap;

/**
 * What a flow hands the SDK's activity, in the intent's Bundle "data". The caller's callback
 * can't travel in a Parcel: it waits in a static map under the id the parcel carries.
 */
public abstract class TransmissionData implements Parcelable {
    private static final HashMap<String, Object> callbacks = new HashMap<>();
    private static int lastId;

    protected final String id;

    protected TransmissionData(Object callback) {
        id = String.valueOf(++lastId);
        callbacks.put(id, callback);
    }

    protected TransmissionData(Parcel in) {
        id = in.readString();
    }

    private TransmissionData(String id) {
        this.id = id;
    }

    // The page the activity shows for this data.
    public abstract ActivityPage createPage(Activity activity);

    public String getPageTag() {
        return id;
    }

    // The flow's callback while the flow runs.
    public static Object getCallback(String pageTag) {
        return callbacks.get(pageTag);
    }

    // Hands out the flow's callback once, when the flow ends; the SDK is then free for another.
    public static Object takeCallback(String pageTag) {
        Object callback = callbacks.remove(pageTag);
        if (callback != null) {
            ApiGuard.setBusy(false);
        }
        return callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static class LoginData extends TransmissionData {
        public final LaunchMode launchMode;
        public final String email;

        public LoginData(LaunchMode launchMode, MpayLoginCallback callback) {
            super(callback);
            this.launchMode = launchMode;
            this.email = null;
        }

        // The same flow, carrying the mail address the user entered.
        public LoginData(LaunchMode launchMode, String email, String pageTag) {
            super(pageTag);
            this.launchMode = launchMode;
            this.email = email;
        }

        private LoginData(Parcel in) {
            super(in);
            launchMode = LaunchMode.valueOf(in.readString());
            email = in.readString();
        }

        @Override
        public ActivityPage createPage(Activity activity) {
            return new PageNavigator(activity, this);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(launchMode.name());
            dest.writeString(email);
        }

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
