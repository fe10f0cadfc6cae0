package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import billing.BillingService;

/**
 * Pays an order (payment) through the billing service and hands its state back to the page.
 */
public class PaymentActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle xBundle = getIntent().getExtras();
		// The state returned by pay goes back to the page as BUNDLE_WEBVIEW_PARAMETER with the
		// home page "payment". The result is RESULT_OK whatever the state.
		String state = BillingService.pay(this, xBundle.getString("PAYMENT_ORDER"), xBundle.getString("PAYMENT_SUBJECT"),
				xBundle.getString("PAYMENT_BODY"), xBundle.getString("PAYMENT_PRICE"));
		Intent result = new Intent();
		result.putExtra("BUNDLE_WEBVIEW_HOMEPAGE", "payment");
		result.putExtra("BUNDLE_WEBVIEW_PARAMETER", state);
		setResult(RESULT_OK, result);
		finish();
	}
}
