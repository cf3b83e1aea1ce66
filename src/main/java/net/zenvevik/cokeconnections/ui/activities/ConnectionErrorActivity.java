/*
 * Shows a retry screen when the device has no connection. Tapping retry switches the view switcher
 * and starts an asynchronous connectivity check. A failed check switches it back so retry can be
 * tapped again; a passing check starts HomeActivity and closes this screen.
 */
package net.zenvevik.cokeconnections.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewSwitcher;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.ui.BaseActivity;
import net.zenvevik.core.functions.Action1;
import net.zenvevik.core.net.Connectivity;
import net.zenvevik.core.utils.Views;

public class ConnectionErrorActivity extends BaseActivity {

	private ViewSwitcher switcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_connection_error);

		switcher = Views.findById(this, R.id.switcher_retry);
		Views.findById(this, R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A ViewSwitcher holds two children, so this showNext and the one on failure
				// toggle to the other child and back again.
				switcher.showNext();
				checkConnection();
			}
		});
	}

	private void checkConnection() {
		// The result arrives through the callback, not as a return value, so nothing after this
		// call may rely on it.
		Connectivity.checkInternetConnectivity(this, new Action1<Boolean>() {
			@Override
			public void run(Boolean hasConnection) {
				if (!hasConnection) {
					switcher.showNext();
				} else {
					// This activity finishes, so back from the new HomeActivity does not return to it.
					startActivity(new Intent(ConnectionErrorActivity.this, HomeActivity.class));
					finish();
				}
			}
		});
	}
}
