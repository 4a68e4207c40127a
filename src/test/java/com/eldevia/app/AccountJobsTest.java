/*
 * Runs the account and navigation screens under Robolectric against a Backend started fresh before
 * each test. The tests cover price loading at launch, the rules on the first run, SMS login,
 * signup checks, where the start button leads for a stored mobile, the bottom tabs and the profile
 * links. Helpers create a customer row with a chosen active flag, send a login code and read it
 * back from the last recorded SMS, and wait for toasts, which Toasty posts to the main looper.
 * unreachable points the HTTPS proxy at a closed port for a block of steps and then restores it,
 * so a test can show the no-connection path and then the retry.
 */
package com.eldevia.app;

import static com.eldevia.app.Screen.click;
import static com.eldevia.app.Screen.main;
import static com.eldevia.app.Screen.next;
import static com.eldevia.app.Screen.text;
import static com.eldevia.app.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.eldevia.app.activities.LoginActivity;
import com.eldevia.app.activities.MainActivity;
import com.eldevia.app.activities.RulesActivity;
import com.eldevia.app.activities.SignupActivity;
import com.eldevia.app.activities.SplashActivity;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.db.Customer;
import com.eldevia.app.classes.db.Price;
import com.eldevia.app.fragments.NewOrderFragment;
import com.eldevia.app.fragments.OrdersFragment;
import com.eldevia.app.fragments.ProfileFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * A new Backend for every test, so customers, SMS and orders from one test are not seen by the
     * next.
     */
    Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    /**
     * Waits rather than asserts at once, because Toasty shows each toast only after a post to the
     * main looper.
     */
    static void toastIs(String expected) {
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Creates the customer through the backend's createcustomer answer, then sets is_active on the
     * row found by mobile, so later lookups for that mobile see the chosen flag.
     */
    Map<String, String> customer(String mobile, String active) {
        backend.answer("createcustomer", Map.of("mobile", mobile, "name", "سارا", "family", "محمدی",
                "city_id", "101", "city_name", "تهران", "sex", "0"));
        Map<String, String> customer = Backend.find(backend.customers, "mobile", mobile);
        customer.put("is_active", active);
        return customer;
    }

    /**
     * The start button turning visible is the sign that the prices have loaded, as the first test
     * checks.
     */
    SplashActivity splashWithPrices() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> splash.findViewById(R.id.button_start).getVisibility() == View.VISIBLE);
        return splash;
    }

    /**
     * The SMS count is taken before the click, so the wait ends only on a message sent for this
     * request.
     */
    LoginActivity codeSent(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.text_input_mobile)).getEditText().setText(mobile);
        int sent = backend.sms.size();
        click(login, R.id.buttonSendCode);
        waitFor(() -> backend.sms.size() > sent);
        return login;
    }

    static void typeCode(LoginActivity login, String code) {
        ((TextInputLayout) login.findViewById(R.id.text_input_code)).getEditText().setText(code);
        click(login, R.id.buttonVerifyCode);
    }

    /**
     * Takes the second element of the newest SMS and drops every non-digit; for example a text of
     * code: 48213 gives 48213.
     */
    String smsCode() {
        return backend.sms.get(backend.sms.size() - 1)[1].replaceAll("\\D", "");
    }

    @Test
    public void openingTheAppLoadsThePricesAndShowsStart() {
        // After the start button shows, the loaded prices are already stored in the main
        // preferences.
        splashWithPrices();
        assertEquals(400000, main().getInt(Price.male_4_hour_price, 0));
        assertEquals(640000, main().getInt(Price.stairs_6_4, 0));
    }

    /**
     * With no connection the splash shows a dialog and keeps the start button hidden; its positive
     * button retries once the proxy is restored.
     */
    @Test
    public void anUnreachableBackendOffersRetryThenLoads() throws Exception {
        SplashActivity[] splash = new SplashActivity[1];
        unreachable(() -> {
            splash[0] = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(View.GONE, splash[0].findViewById(R.id.button_start).getVisibility());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> splash[0].findViewById(R.id.button_start).getVisibility() == View.VISIBLE);
    }

    /** Runs the steps while the backend can't be reached (the proxy points at a closed port), then restores it. */
    static void unreachable(Runnable steps) throws Exception {
        // Kept so the finally block can put the proxy port back.
        String port = System.getProperty("https.proxyPort");
        // Port 0 binds any free port, and closing the socket when the try ends leaves that port
        // closed, so connections through it fail.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", Integer.toString(free.getLocalPort()));
        }
        // The finally block restores the port even when an assertion inside the steps fails.
        try {
            steps.run();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    @Test
    public void theFirstRunShowsTheRulesOnceAndProfileOpensThemAgain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        RulesActivity rules = next(splash, RulesActivity.class);
        click(rules, R.id.button_rules);
        assertTrue(rules.isFinishing());

        Robolectric.buildActivity(SplashActivity.class).setup().get();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(again).getNextStartedActivity());

        // The profile tab's rules item opens RulesActivity again.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(mainActivity, R.id.navigation_profile);
        shadowOf(Looper.getMainLooper()).idle();
        click(mainActivity, R.id.ll_rules);
        assertEquals(RulesActivity.class.getName(), shadowOf(mainActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aKnownActiveCustomerLogsInWithTheSmsCode() throws Exception {
        customer("09121110001", "1");
        LoginActivity login = codeSent("09121110001");
        assertEquals(View.VISIBLE, login.findViewById(R.id.text_input_code).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.text_input_mobile).getVisibility());
        // a lookup that can't reach the backend is said so, and the code can be checked again
        unreachable(() -> {
            typeCode(login, smsCode());
            toastIs(login.getString(R.string.NoInternetMsg));
        });
        // The failed lookup leaves the verify button usable, so the same code is typed again and
        // now logs in.
        assertTrue(login.findViewById(R.id.buttonVerifyCode).isEnabled());
        typeCode(login, smsCode());
        next(login, MainActivity.class);
        // The stored full name joins the name and family given to createcustomer with a space.
        assertEquals("09121110001", main().getString(Customer.mobile, ""));
        assertEquals("سارا محمدی", main().getString(Customer.fullname, ""));
    }

    @Test
    public void loginRefusesABadMobileAWrongCodeAndAnInactiveCustomer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (String bad : new String[]{"0912111000", "08121110002"}) {
            ((TextInputLayout) login.findViewById(R.id.text_input_mobile)).getEditText().setText(bad);
            click(login, R.id.buttonSendCode);
            toastIs(login.getString(R.string.EnterValidMobileMsg));
        }

        customer("09121110003", "0");
        LoginActivity inactive = codeSent("09121110003");
        String code = smsCode();
        // Chooses a code that surely differs from the one sent: 12346 if the real code is 12345,
        // otherwise 12345.
        typeCode(inactive, code.equals("12345") ? "12346" : "12345");
        toastIs(inactive.getString(R.string.VerifyCodeIsIncorrectMsg));
        typeCode(inactive, code);
        // An inactive customer with the right code is refused, the verify button stays disabled
        // and no screen is started.
        toastIs("امکان ورود به سیستم وجود ندارد");
        assertFalse(inactive.findViewById(R.id.buttonVerifyCode).isEnabled());
        assertNull(shadowOf(inactive).getNextStartedActivity());
    }

    @Test
    public void anUnknownMobileGoesToSignupAndSendAgainReturnsAfterTheTimer() {
        LoginActivity login = codeSent("09121110004");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, login.findViewById(R.id.textViewReVerify).getVisibility());
        click(login, R.id.textViewReVerify);
        assertEquals(View.VISIBLE, login.findViewById(R.id.text_input_mobile).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.textViewReVerify).getVisibility());

        click(login, R.id.buttonSendCode);
        // The enabled send button shows the new request has finished, so smsCode reads the newest
        // code.
        waitFor(() -> login.findViewById(R.id.buttonSendCode).isEnabled());
        typeCode(login, smsCode());
        // The signup screen receives the mobile from the login screen.
        SignupActivity signup = next(login, SignupActivity.class);
        assertEquals("09121110004", text(signup, R.id.text_mobile));
    }

    @Test
    public void signupChecksEachFieldThenCreatesTheCustomer() {
        Intent intent = new Intent().putExtra(Customer.mobile, "09121110005");
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        TextInputLayout name = signup.findViewById(R.id.text_name_wrapper);
        TextInputLayout family = signup.findViewById(R.id.text_family_wrapper);
        click(signup, R.id.button_register);
        toastIs("لطفا جنسیت خود را انتخاب نمایید");
        ((RadioButton) signup.findViewById(R.id.radio_woman)).setChecked(true);
        name.getEditText().setText("سا");
        click(signup, R.id.button_register);
        toastIs("لطفا نام خود را وارد نمایید");
        name.getEditText().setText("سارا");
        family.getEditText().setText("مح");
        click(signup, R.id.button_register);
        toastIs("لطفا نام خانوادگی خود را وارد نمایید");
        family.getEditText().setText("محمدی");
        click(signup, R.id.button_register);
        toastIs("لطفا شهر محل اقامت خود را انتخاب کنید");
        assertNull(Backend.find(backend.customers, "mobile", "09121110005"));

        ((RadioButton) signup.findViewById(R.id.radio_isfahan)).setChecked(true);
        click(signup, R.id.button_register);
        next(signup, MainActivity.class);
        Map<String, String> created = Backend.find(backend.customers, "mobile", "09121110005");
        assertEquals("303", created.get("city_id"));
        assertEquals("0", created.get("sex"));
        // The id from the created row is the one kept in the main preferences.
        assertEquals(Integer.parseInt(created.get("id")), main().getInt(Customer.id, 0));
        assertEquals("اصفهان", main().getString(Customer.city_name, ""));
    }

    @Test
    public void aStoredMobileStartsAtMainWhenActiveAndAtLoginWhenNot() {
        customer("09121110006", "1");
        main().edit().putString(Customer.mobile, "09121110006").putBoolean("pref_previously_started", true).commit();
        SplashActivity splash = splashWithPrices();
        click(splash, R.id.button_start);
        next(splash, MainActivity.class);

        customer("09121110007", "0");
        main().edit().putString(Customer.mobile, "09121110007").commit();
        SplashActivity again = splashWithPrices();
        click(again, R.id.button_start);
        next(again, LoginActivity.class);
    }

    @Test
    public void theBottomNavigationSwitchesTabsAndShowOrdersOpensMyOrders() {
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(mainActivity) instanceof NewOrderFragment);
        click(mainActivity, R.id.navigation_orders);
        assertTrue(shown(mainActivity) instanceof OrdersFragment);
        click(mainActivity, R.id.navigation_profile);
        assertTrue(shown(mainActivity) instanceof ProfileFragment);
        click(mainActivity, R.id.navigation_new);
        assertTrue(shown(mainActivity) instanceof NewOrderFragment);

        // turning the device keeps the tab that was chosen
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        click(turned.get(), R.id.navigation_profile);
        assertTrue(shown(turned.recreate().get()) instanceof ProfileFragment);

        // The showOrders extra, as sent by PayActivity, opens the orders tab directly.
        Intent intent = new Intent().putExtra(Helper.showOrders, true);
        assertTrue(shown(Robolectric.buildActivity(MainActivity.class, intent).setup().get()) instanceof OrdersFragment);
    }

    /**
     * Idling first lets pending fragment transactions finish before the container is read.
     */
    static Object shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void theProfileShowsTheCustomerAndOpensWebSiteAndCalls() {
        main().edit().putString(Customer.fullname, "سارا محمدی").putString(Customer.mobile, "09121110008")
                .putString(Customer.city_name, "کرج").commit();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(mainActivity, R.id.navigation_profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("سارا محمدی", text(mainActivity, R.id.tv_personel_name));
        assertEquals("09121110008", text(mainActivity, R.id.tv_mobile));
        assertEquals("کرج", text(mainActivity, R.id.tv_city_name));
        click(mainActivity, R.id.ll_view_web);
        assertEquals(Intent.ACTION_VIEW, shadowOf(mainActivity).getNextStartedActivity().getAction());
        click(mainActivity, R.id.ll_call_support);
        assertEquals("tel:02100000000", shadowOf(mainActivity).getNextStartedActivity().getDataString());
        click(mainActivity, R.id.ll_employee);
        Intent employ = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, employ.getAction());
        assertEquals("tel:09120000000", employ.getDataString());
    }
}
