/*
 * Runs a flow in one FrameLayout. A static registry maps page names, and some step codes, to page
 * classes; each instance keeps a stack of Steps. open pushes a step, optionally replacing the top
 * one. back and backTo pop steps and rebuild the page for the new top. show creates a fresh page
 * object by reflection, injects the shared fields and swaps its view into the container. Touch and
 * key events go only to the current page, and onDestroy closes the flow by its page tag.
 */
package com.netease.mpay.oversea.ui.page;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.netease.mpay.oversea.LoginLauncher;
import com.netease.mpay.oversea.region.EmailInputFragment;
import com.netease.mpay.oversea.region.PersonInfoFragment;
import com.netease.mpay.oversea.securemail.MailCodeInputPage;
import com.netease.mpay.oversea.securemail.SafeMailFragment;
import com.netease.mpay.oversea.securemail.SecurityMailInputFragment;
import com.netease.mpay.oversea.securemail.SecurityMailResultFragment;
import com.netease.mpay.oversea.ui.ActivityPage;
import com.netease.mpay.oversea.ui.BindCenterPage;
import com.netease.mpay.oversea.ui.EventHandler;
import com.netease.mpay.oversea.ui.LoginUi;
import com.netease.mpay.oversea.ui.MigrateCodePage;
import com.netease.mpay.oversea.ui.TransmissionData.LoginData;
import com.netease.mpay.oversea.ui.UserCenterPage;
import com.netease.mpay.oversea.ui.step.Step;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows a login or account flow: its pages one at a time in one container, with a back stack of
 * their steps. Closing the last page closes the flow.
 */
public class PageNavigator extends ActivityPage {
    /**
     * Keyed by page name; show consults this map first.
     */
    private static final HashMap<String, Class<? extends BasePage>> pages = new HashMap<>();
    /**
     * Fallback keyed by step code; only the secure mail input page is registered under codes.
     */
    private static final HashMap<Integer, Class<? extends BasePage>> pagesByCode = new HashMap<>();

    // Every page a flow can open, under the name its steps give. A step whose name is no page's
    // opens the page registered for its code.
    static {
        register("security_email", SafeMailFragment.class);
        register("security_input_mail", SecurityMailInputFragment.class, 101, 111, 121, 131);
        register("security_input_code", MailCodeInputPage.class);
        register("security_result", SecurityMailResultFragment.class);
        register("verify_region", PersonInfoFragment.class);
        register("verify_email", EmailInputFragment.class);
        register("user_center", UserCenterPage.class);
        register("bind_center", BindCenterPage.class);
        register("login", LoginUi.class);
        register("migrate_code", MigrateCodePage.class);
    }

    /**
     * A later call with the same name or code overwrites the earlier entry. codes may be empty, so
     * most pages can be reached by name only.
     */
    private static void register(String name, Class<? extends BasePage> page, int... codes) {
        pages.put(name, page);
        for (int code : codes) {
            pagesByCode.put(code, page);
        }
    }

    private final LoginData loginData;
    private final EventHandler eventHandler;
    /**
     * Back stack; the last element is the step shown. Only steps are kept, never page objects.
     */
    private final ArrayList<Step> steps = new ArrayList<>();
    private FrameLayout container;
    /**
     * The page built for the top step; it stays null until the first page is built.
     */
    private BasePage current;

    public PageNavigator(Activity activity, LoginData loginData) {
        super(activity);
        this.loginData = loginData;
        this.eventHandler = new EventHandler(activity, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // The container must exist before open, because show puts the first page into it.
        open(LoginLauncher.firstStep(activity, loginData));
    }

    /**
     * Example: with the stack [login, verify_region], opening verify_email with replaceCurrent
     * gives [login, verify_email], so back then returns to login. On an empty stack replaceCurrent
     * just pushes.
     */
    public void open(Step step) {
        if (step.replaceCurrent && !steps.isEmpty()) {
            steps.remove(steps.size() - 1);
        }
        steps.add(step);
        show(step);
    }

    /**
     * Pops the top step, then rebuilds the page for the step beneath it, or finishes the activity
     * when none is left. The stack must not be empty when this is called.
     */
    public void back() {
        steps.remove(steps.size() - 1);
        showTop();
    }

    // Goes back to the latest step showing the named page; when there is none the flow closes.
    public void backTo(String page) {
        // Example: [login, user_center, bind_center, security_email] with backTo("user_center")
        // pops two steps and rebuilds user_center from its step. page must not be null, because
        // equals is called on it.
        while (!steps.isEmpty() && !page.equals(steps.get(steps.size() - 1).page)) {
            steps.remove(steps.size() - 1);
        }
        showTop();
    }

    private void showTop() {
        if (steps.isEmpty()) {
            activity.finish();
        } else {
            show(steps.get(steps.size() - 1));
        }
    }

    private void show(Step step) {
        // The name wins over the code. A step named verify_email opens EmailInputFragment whatever
        // its code, and an unregistered name with code 111 opens SecurityMailInputFragment. With
        // neither, page is null and the instantiation below fails.
        Class<? extends BasePage> page = pages.containsKey(step.page) ? pages.get(step.page) : pagesByCode.get(step.stepCode);
        try {
            // newInstance needs a public no-argument constructor. Any failure here, including a
            // null class, becomes an IllegalStateException that names the step.
            current = page.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("no page for " + step.page + " " + step.stepCode, e);
        }
        // The fields are set before onCreateView because the page reads them while building its
        // view.
        current.activity = activity;
        current.state = step;
        current.loginData = step.loginData;
        current.pageNavigator = this;
        current.eventHandler = eventHandler;
        // Only one page's view is in the container at a time. The old page object is dropped,
        // which is why lasting page state lives in Step.
        container.removeAllViews();
        container.addView(current.onCreateView(LayoutInflater.from(activity), container, null));
    }

    @Override
    public boolean onBackPressed() {
        // Always reports the key as handled; when the stack empties, showTop finishes the
        // activity.
        back();
        return true;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (current != null) {
            current.onTouchEvent(event);
        }
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        if (current != null) {
            current.onKeyEvent(event);
        }
    }

    @Override
    public void onDestroy() {
        // Uses the loginData given at construction, not the data of any step.
        LoginLauncher.closeFlow(activity, loginData.getPageTag());
    }
}
