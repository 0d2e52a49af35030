package com.solberia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the stored balance and opens the credit screens: transfer, card transfer, purchase
 * history and the last payment.
 */
public class AddFunds extends AbstractActivity {

	SharedPreferences mSharedPreferences;
	TextView txtbalance;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addfunds);
		mSharedPreferences = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		getActionBar().setTitle("Add Funds");
		getActionBar().setLogo(R.drawable.addfund);
		txtbalance = (TextView) findViewById(R.id.txtbalance);
	}

	// the balance may have changed on a screen opened from here
	@Override
	protected void onResume() {
		super.onResume();
		txtbalance.setText(mSharedPreferences.getString("credit", "0"));
	}

	public void onTransferClick(View v) {
		startActivity(new Intent(getApplicationContext(), Transfer.class));
	}

	public void onZajelClick(View v) {
		startActivity(new Intent(getApplicationContext(), zajelcardTransfer.class));
	}

	public void onHistoryClick(View v) {
		startActivity(new Intent(getApplicationContext(), PurchaseHistory.class));
	}

	public void onLastPaymentClick(View v) {
		startActivity(new Intent(getApplicationContext(), AlertDialogActivity.class));
	}
}
