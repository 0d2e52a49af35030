/*
 * These Robolectric tests cover the Reg registration screen. Each test builds activities one after
 * another, and every next screen is built from the intent that the previous screen started. The
 * number is typed into the phone field and sent, the confirm dialog is accepted, and then the test
 * waits until the backend stub and the "MyPref" shared preferences show the result. The work runs
 * in the background, so waitFor keeps idling the main looper until a condition holds. setUp resets
 * the backend, clears Reg's static change-mobile flag and grants the permissions before any screen
 * is built.
 */
package com.solberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.solberia.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Backend stub, back at its seed state for each test; tests read its users and the SMS sent to
     * a number.
     */
    private Backend backend;
    /**
     * Shadow of the telephony service; the SIM country and line number must be set before Reg is
     * built.
     */
    private ShadowTelephonyManager sim;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // A static field outlives any one activity, so it is cleared here to start Reg in plain
        // registration mode.
        Reg.changemobile = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_TASKS);
        // The deniedPhoneState test later revokes READ_PHONE_STATE on this same shadow.
        sim = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void simWithNumberRegistersActivatesAndOpensChannels() {
        sim.setSimCountryIso("ae");
        sim.setLine1Number("+971503333333");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solberia");
        // No user is signed in, so the launcher screen is expected to start Reg, which startedFrom
        // asserts.
        Activity channels = Robolectric.buildActivity(Channels.class, launch).setup().get();
        Reg reg = Robolectric.buildActivity(Reg.class, startedFrom(channels, Reg.class)).setup().get();
        // The SIM country "ae" gives dialing code 971 and the matching country name in the picker
        // spinner.
        assertEquals("971", text(reg, R.id.txtCode));
        assertEquals("United Arab Emirates", ((Spinner) reg.findViewById(R.id.ddlType2)).getSelectedItem());

        submit(reg, "0503333333");
        // The leading zero is dropped from the typed number: "0503333333" becomes "503333333",
        // giving the full number 971503333333.
        assertEquals("503333333", text(reg, R.id.txtPhoneNo));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Reg finishes itself once the user is active; until then the looper is idled.
        waitFor("activation", reg::isFinishing);
        SharedPreferences prefs = reg.getSharedPreferences("MyPref", 0);
        Backend.User user = backend.userByMobile("971503333333");
        assertEquals(1, user.active);
        assertEquals(user.uid, prefs.getInt("uid", 0));
        assertEquals(1, prefs.getInt("active", 0));
        // Exactly one activation SMS was sent to the full number.
        assertEquals(1, backend.sms("971503333333").size());
        startedFrom(reg, Channels.class);
    }

    @Test
    public void countryFromPickerChecksNumberAndRetrySendsSmsAgain() {
        Reg first = Robolectric.buildActivity(Reg.class).setup().get();
        // With no SIM country, the spinner shows its placeholder, and sending is refused with a
        // toast.
        assertEquals("Choose Country", ((Spinner) first.findViewById(R.id.ddlType2)).getSelectedItem());
        submit(first, "501234567");
        assertEquals("Please Choose Country!", ShadowToast.getTextOfLatestToast());

        // A touch-up on the spinner opens the CountryReg picker screen in place of the dropdown
        // list.
        first.findViewById(R.id.ddlType2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        CountryReg picker = Robolectric.buildActivity(CountryReg.class, startedFrom(first, CountryReg.class)).setup().get();
        // The country list belongs to a ListFragment hosted in the R.id.home container.
        ListView countries = ((ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.home)).getListView();
        ListAdapter items = countries.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).equals("United Arab Emirates (+971)"))
                countries.performItemClick(null, i, i);
        // The picker returns by starting Reg again, now with code 971 filled in.
        Reg reg = Robolectric.buildActivity(Reg.class, startedFrom(picker, Reg.class)).setup().get();
        assertEquals("971", text(reg, R.id.txtCode));

        submit(reg, "0123456");
        // Here too the leading zero is stripped, and the remaining "123456" is rejected.
        assertEquals("123456", text(reg, R.id.txtPhoneNo));
        assertEquals("Invalid Mobile Number!", ShadowToast.getTextOfLatestToast());
        ((EditText) reg.findViewById(R.id.txtCode)).setText("999");
        submit(reg, "501234567");
        assertEquals("Invalid Country Code!", ShadowToast.getTextOfLatestToast());
        // A wrong country code is refused before any confirm dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) reg.findViewById(R.id.txtCode)).setText("971");
        submit(reg, "504444444");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("registration", () -> backend.userByMobile("971504444444") != null);
        waitFor("reply", () -> reg.getSharedPreferences("MyPref", 0).getInt("uid", 0) > 0);
        // The user is registered but not active, because activation waits on the SMS code.
        assertEquals(0, backend.userByMobile("971504444444").active);
        assertEquals(1, backend.sms("971504444444").size());
        // Advances main-looper time by 201 seconds, far enough for Reg's retry timer to send the
        // SMS again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        waitFor("second SMS", () -> backend.sms("971504444444").size() == 2);
        assertEquals("Trying Again... Please Wait..", text(reg, R.id.txtTring));
    }

    @Test
    public void changeOfMobileFromSettings() {
        TestSupport.signIn(1, "971501111111", "100");
        sim.setSimCountryIso("ae");
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListView rows = settings.findViewById(R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            // The row whose hidden id text is "4" is the change-mobile row, which opens Reg in
            // change mode.
            if (((TextView) row.findViewById(R.id.txtID)).getText().toString().equals("4"))
                rows.performItemClick(row, i, i);
        }
        Reg reg = Robolectric.buildActivity(Reg.class, startedFrom(settings, Reg.class)).setup().get();
        assertEquals("Current Mobile#: 971501111111", text(reg, R.id.txtCurrent));

        submit(reg, "502222222");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 971502222222 already belongs to another user, so the backend refuses it and user 1 keeps
        // the old number.
        waitFor("refusal", () -> "Mobile Number already exist!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("971501111111", backend.user(1).mobile);

        submit(reg, "505555555");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("change", () -> backend.user(1).mobile.equals("971505555555"));
        // next returns null until Channels is started, so the wait polls for it.
        waitFor("Channels", () -> next(reg, Channels.class) != null);
    }

    @Test
    public void deniedPhoneStateStillRegistersTheTypedNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is denied both to the app and on the telephony shadow's own flag.
        sim.setReadPhoneStatePermission(false);
        sim.setSimCountryIso("ae");
        Reg reg = Robolectric.buildActivity(Reg.class).setup().get();
        submit(reg, "506666666");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("registration", () -> reg.getSharedPreferences("MyPref", 0).getInt("uid", 0) > 0);
        // The number is built from the SIM country code plus the typed digits.
        assertEquals(1, backend.sms("971506666666").size());
    }

    private static void submit(Reg reg, String number) {
        ((EditText) reg.findViewById(R.id.txtPhoneNo)).setText(number);
        reg.findViewById(R.id.btnSendSMS).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next started activity of that class (others started before it are skipped), or null. */
    private static Intent next(Activity from, Class<?> type) {
        // Consumes intents from the shadow's queue; any of another class are discarded and not
        // seen again.
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                return i;
        return null;
    }

    private static Intent startedFrom(Activity from, Class<?> type) {
        Intent i = next(from, type);
        // If nothing matching was started, the assertion reports null against the expected class
        // name.
        assertEquals(type.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }
}
