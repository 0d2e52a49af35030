/*
 * Drives the app's credit transfer screens through Robolectric and checks the results on the
 * Backend object that TestSupport.backend() returns. Each test opens AddFunds, taps a button found
 * by its label, and follows the intent it starts into the phone or card transfer screen. The test
 * then fills the fields and presses send. For valid input, send and cardSend pass through confirm,
 * which accepts the confirmation dialog and waits for the reply toast. For invalid input, the
 * tests expect a toast and no dialog at all. Once a transfer succeeds, the stored "credit" in the
 * SharedPreferences returned by signIn must catch up with the new balance.
 */
package com.solberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void creditGoesToTheMobileOfAnotherUserInTheChosenCountry() throws Exception {
        Backend backend = TestSupport.backend();
        SharedPreferences prefs = TestSupport.signIn(1, "971501111111", "100");
        Activity transfer = open("Transfer Credit");
        // The country spinner is expected to open its picker on a touch release, not a click, so a
        // raw ACTION_UP event is sent and follow then picks up the started activity.
        transfer.findViewById(R.id.ddlType2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Activity picker = follow(transfer);
        ListView countries = picker.findViewById(android.R.id.list);
        // Searches the picker's rows for the exact label; the loop stops only on a match.
        int uae = 0;
        while (!countries.getAdapter().getItem(uae).equals("United Arab Emirates (+971)")) {
            uae++;
        }
        // Position and id are both passed as the row index, as a plain list adapter would report
        // them.
        countries.performItemClick(countries.getAdapter().getView(uae, null, countries), uae, uae);
        // The picker is expected to start the transfer screen again with the chosen country, so a
        // fresh Transfer activity is built from that intent.
        transfer = follow(picker);
        // The spinner shows the country name without the "(+971)" suffix shown in the picker.
        assertEquals("United Arab Emirates", ((Spinner) transfer.findViewById(R.id.ddlType2)).getSelectedItem());

        // Moves 30 from user 1 to user 2. The expected balances of 70 and 50 mean user 2 starts
        // with 20, which the refusal test also checks.
        send(transfer, "0502222222", "30");
        assertEquals(transfer.getString(R.string.successtransfered), ShadowToast.getTextOfLatestToast());
        assertEquals(70, backend.user(1).balance);
        assertEquals(50, backend.user(2).balance);
        // Concatenating both fields gives "" only if the screen cleared both after success.
        assertEquals("", text(transfer, R.id.txtPhoneNo) + text(transfer, R.id.txtAmount));
        // The stored credit is updated later than the toast, so it is polled until it reads "70"
        // (100 - 30).
        TestSupport.waitFor("the new balance", () -> "70".equals(prefs.getString("credit", "")));
    }

    @Test
    public void transferIsCheckedBeforeItIsConfirmed() throws Exception {
        TestSupport.backend();
        TestSupport.signIn(1, "971501111111", "100");
        Activity transfer = open("Transfer Credit");
        Spinner country = transfer.findViewById(R.id.ddlType2);
        // No country is chosen until a code is typed or the picker is used.
        assertEquals("Choose Country", country.getSelectedItem());
        // Each row holds the code, mobile, amount and expected toast. The self-transfer row
        // matches the signed-in mobile 971501111111 even with a leading 0. The last row exceeds
        // the int range (2147483647) and gets the same toast as 0.
        String[][] cases = {
            {"", "502222222", "5", transfer.getString(R.string.plschoosecountry)},
            {"971", "", "5", transfer.getString(R.string.entermobile)},
            {"971", "0501111111", "5", transfer.getString(R.string.selftransfer)},
            {"971", "502222222", "", transfer.getString(R.string.enteramount)},
            {"971", "502222222", "0", transfer.getString(R.string.atleastamount)},
            {"971", "502222222", "99999999999", transfer.getString(R.string.atleastamount)},
        };
        for (String[] c : cases) {
            ((EditText) transfer.findViewById(R.id.txtCode)).setText(c[0]);
            ((EditText) transfer.findViewById(R.id.txtPhoneNo)).setText(c[1]);
            ((EditText) transfer.findViewById(R.id.txtAmount)).setText(c[2]);
            transfer.findViewById(R.id.btnSendSMS).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // A null latest dialog proves that validation stops before the confirmation dialog is
            // ever built.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // Typing "971" into the code field also selects the matching country in the spinner.
        assertEquals("United Arab Emirates", country.getSelectedItem());
        ((EditText) transfer.findViewById(R.id.txtCode)).setText("9719");
        // A code that matches no country switches the spinner to "Invalid Code".
        assertEquals("Invalid Code", country.getSelectedItem());
    }

    @Test
    public void unknownMobileAndTooLowBalanceAreRefused() throws Exception {
        Backend backend = TestSupport.backend();
        TestSupport.signIn(1, "971501111111", "100");
        // Starts Transfer directly with the country extras that the picker would pass, skipping
        // AddFunds and the picker.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Transfer.class).putExtra("name", "United Arab Emirates").putExtra("code", "971");
        Activity transfer = Robolectric.buildActivity(Transfer.class, intent).setup().get();
        // No user has this mobile, so the reply is refused before any balance check.
        send(transfer, "509999999", "5");
        assertEquals(transfer.getString(R.string.mobilenotexist), ShadowToast.getTextOfLatestToast());
        // 101 is one more than user 1's 100, so the transfer is refused for lack of balance.
        send(transfer, "502222222", "101");
        assertEquals(transfer.getString(R.string.nobalance), ShadowToast.getTextOfLatestToast());
        // Both refusals must leave both balances untouched.
        assertEquals(100, backend.user(1).balance);
        assertEquals(20, backend.user(2).balance);
    }

    @Test
    public void creditGoesToTheCard() throws Exception {
        Backend backend = TestSupport.backend();
        SharedPreferences prefs = TestSupport.signIn(1, "971501111111", "100");
        Activity card = open("Card Transfer");
        // Card 8800123456789 with password 1234 starts at 0, as the next test asserts after its
        // refusals, so it must hold 10 afterwards.
        cardSend(card, "8800123456789", "1234", "10");
        assertEquals(card.getString(R.string.successtransfered), ShadowToast.getTextOfLatestToast());
        assertEquals(10, backend.card("8800123456789").balance);
        assertEquals(90, backend.user(1).balance);
        // Waits until the stored credit reflects the deduction (100 - 10).
        TestSupport.waitFor("the new balance", () -> "90".equals(prefs.getString("credit", "")));
    }

    @Test
    public void cardTransferNeedsPasswordAtLeastTenAndTheRightCard() throws Exception {
        Backend backend = TestSupport.backend();
        // Signs in as user 2 with 20 points, so the amount 21 below exceeds the balance by one.
        TestSupport.signIn(2, "971502222222", "20");
        Activity card = open("Card Transfer");
        // Each row holds the password, amount and expected toast. The minimum card amount is 10,
        // so 9 and a number beyond the int range both give atleastamountzajel.
        String[][] cases = {
            {"", "10", card.getString(R.string.enterpassword)},
            {"1234", "", card.getString(R.string.enteramount)},
            {"1234", "9", card.getString(R.string.atleastamountzajel)},
            {"1234", "99999999999", card.getString(R.string.atleastamountzajel)},
        };
        for (String[] c : cases) {
            ((EditText) card.findViewById(R.id.txtmobileno)).setText("8800123456789");
            ((EditText) card.findViewById(R.id.txtpassword)).setText(c[0]);
            ((EditText) card.findViewById(R.id.txtAmount)).setText(c[1]);
            card.findViewById(R.id.btnSendSMS).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // A wrong password is reported with the same toast as an unknown mobile.
        cardSend(card, "8800123456789", "4321", "10");
        assertEquals(card.getString(R.string.mobilenotexist), ShadowToast.getTextOfLatestToast());
        cardSend(card, "8800123456789", "1234", "21");
        assertEquals(card.getString(R.string.nobalance), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts may move credit to the card or from the user.
        assertEquals(0, backend.card("8800123456789").balance);
        assertEquals(20, backend.user(2).balance);
    }

    /**
     * Opens AddFunds and taps the first view whose text contains the label, ignoring case as
     * findViewsWithText does. If no view matches, get(0) throws.
     */
    private static Activity open(String button) {
        Activity addFunds = Robolectric.buildActivity(AddFunds.class, new Intent(RuntimeEnvironment.getApplication(), AddFunds.class)).setup().get();
        ArrayList<View> found = new ArrayList<>();
        addFunds.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // The tapped button must start an activity, which becomes the screen under test.
        return follow(addFunds);
    }

    /**
     * Builds and fully sets up the activity named by the next started intent of "from". That
     * intent is taken off Robolectric's queue, so each started intent can be followed only once.
     * If nothing was started, the null intent fails on getComponent.
     */
    private static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // asSubclass makes a started non-Activity class fail here with a ClassCastException.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Leaves the country and code as they are, so the caller must have chosen a country first.
     */
    private static void send(Activity transfer, String mobile, String amount) {
        ((EditText) transfer.findViewById(R.id.txtPhoneNo)).setText(mobile);
        ((EditText) transfer.findViewById(R.id.txtAmount)).setText(amount);
        transfer.findViewById(R.id.btnSendSMS).performClick();
        confirm();
    }

    /**
     * Fills all three card fields every time, so earlier values never carry over.
     */
    private static void cardSend(Activity card, String number, String password, String amount) {
        ((EditText) card.findViewById(R.id.txtmobileno)).setText(number);
        ((EditText) card.findViewById(R.id.txtpassword)).setText(password);
        ((EditText) card.findViewById(R.id.txtAmount)).setText(amount);
        card.findViewById(R.id.btnSendSMS).performClick();
        confirm();
    }

    /**
     * Requires a confirmation dialog to be showing after send is pressed. Accepting it triggers
     * the request, and the method returns once the reply toast appears.
     */
    private static void confirm() {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // Clears old toasts first, so that a toast from an earlier step cannot end the wait before
        // the reply arrives.
        ShadowToast.reset();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the reply", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
