/*
 * Tests two flows that start on the AddFunds screen against the test backend: the purchase history
 * after a transfer, and the last-payment check when nothing was paid. Each test starts the backend
 * and signs a user in, then clicks a view found by its text. It reads the intent that the click
 * started from the Robolectric shadow, checks the target class, and builds the next activity from
 * that same intent. Results loaded in the background are awaited with TestSupport.waitFor before
 * any view is read.
 */
package com.solberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.solberia.helper.JSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void historyShowsTheRecordsBalanceAndTransferPoints() throws Exception {
        TestSupport.backend();
        TestSupport.signIn(1, "971501111111", "100");
        // The transfer goes straight to the backend through JSONParser rather than through a
        // screen, so the history holds exactly this one record; the trimmed reply must be "1" or
        // the test stops here.
        List<NameValuePair> transfer = new ArrayList<>();
        transfer.add(new BasicNameValuePair("m", "971502222222"));
        transfer.add(new BasicNameValuePair("u", "1"));
        transfer.add(new BasicNameValuePair("a", "30"));
        assertEquals("1", new JSONParser().makeHttpRequest("https://backend.example/app/transfer.aspx", "POST", transfer).trim());

        Activity addFunds = Robolectric.buildActivity(AddFunds.class, new Intent(RuntimeEnvironment.getApplication(), AddFunds.class)).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case;
        // found.get(0) throws if nothing matches, which fails the test early.
        addFunds.getWindow().getDecorView().findViewsWithText(found, "Purchase History", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent next = shadowOf(addFunds).getNextStartedActivity();
        assertEquals(PurchaseHistory.class.getName(), next.getComponent().getClassName());
        Activity history = Robolectric.buildActivity(PurchaseHistory.class, next).setup().get();
        GridView grid = history.findViewById(R.id.gridview);
        // The grid gets its adapter only once the history has loaded, so a non-null adapter is the
        // sign that the rows can be read.
        TestSupport.waitFor("the history", () -> grid.getAdapter() != null);

        assertEquals(1, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        // The transfer of 30 appears as a deduction, "-30 Points", with the recipient's mobile
        // from the transfer's "m" value in the type text.
        assertEquals("-30 Points", ((TextView) row.findViewById(R.id.txtpoints)).getText().toString());
        assertEquals("Transfer to 971502222222", ((TextView) row.findViewById(R.id.txttype)).getText().toString());
        // Only the shape of the timestamp is checked, four-digit year then two-digit fields, since
        // the exact time differs on each run.
        assertTrue(((TextView) row.findViewById(R.id.txtdate)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The balance is 100 - 30 = 70, and the transfer total is the single 30-point record.
        assertEquals("70", ((TextView) history.findViewById(R.id.txtbalance)).getText().toString());
        assertEquals("30", ((TextView) history.findViewById(R.id.txttransfer)).getText().toString());
    }

    @Test
    public void unpaidLastPaymentShowsFailedAndReturnsToAddFunds() throws Exception {
        // No payment is made in this test, so the last-payment check must come back unpaid.
        TestSupport.backend();
        TestSupport.signIn(1, "971501111111", "100");
        Activity addFunds = Robolectric.buildActivity(AddFunds.class, new Intent(RuntimeEnvironment.getApplication(), AddFunds.class)).setup().get();
        ArrayList<View> found = new ArrayList<>();
        addFunds.getWindow().getDecorView().findViewsWithText(found, "Last Payment", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent started = shadowOf(addFunds).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), started.getComponent().getClassName());
        Activity payment = Robolectric.buildActivity(AlertDialogActivity.class, started).setup().get();
        // The payment screen finishes itself once the answer arrives; waiting on isFinishing
        // ensures the toast and the next intent already exist.
        TestSupport.waitFor("the payment answer", payment::isFinishing);

        assertEquals("Failed - no payment was received", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(payment).getNextStartedActivity();
        assertEquals(AddFunds.class.getName(), next.getComponent().getClassName());
        // Building the returned AddFunds from the intent checks that it starts without error.
        Robolectric.buildActivity(AddFunds.class, next).setup();
    }
}
