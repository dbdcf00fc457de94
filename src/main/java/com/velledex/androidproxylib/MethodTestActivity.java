/*
 * Lets a tester choose one proxy-setting strategy by button, then enable, disable or read the
 * proxy through it, with each outcome shown as a toast. Each strategy button stores a fresh
 * ProxyMethod subclass in the shared method field and writes a label into textMethod. The enable,
 * disable and show buttons then call that instance, passing this activity as the Context. Until a
 * strategy is chosen, those three buttons only toast the default Reason of a new ProxyResult. The
 * reassociate button ignores the chosen strategy and calls the Wi-Fi service directly.
 */
package com.velledex.androidproxylib;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MethodTestActivity extends Activity {

	public static final String TAG = "ProxyTest";
	/**
	 * Currently selected strategy. It is null until a strategy button is pressed, and it lives
	 * only in this instance, so a recreated activity starts with none selected.
	 */
	ProxyMethod method;
	private TextView editAddress;
	private TextView editPort;
	private TextView editExclusion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_method_test);

		// These fields are read afresh on each enable call and passed on as plain text, with no
		// checks here.
		editAddress = (TextView) findViewById(R.id.editAddress);
		editPort = (TextView) findViewById(R.id.editPort);
		editExclusion = (TextView) findViewById(R.id.editExclusion);

		findViewById(R.id.btnEnable).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						enableProxy();
					}
				});

		findViewById(R.id.btnDisable).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						disableProxy();
					}
				});

		findViewById(R.id.btnShow).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showProxy();
					}
				});

		findViewById(R.id.btnReassociate).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reassociate();
					}
				});

		// Every strategy button follows this pattern: it replaces method with a new instance,
		// dropping any previous one, and shows a name in textMethod.
		findViewById(R.id.btnWifiConfig2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						method = new EditWifiConfig2_3();
						TextView t =(TextView) findViewById(R.id.textMethod);
						t.setText("EditWifiConfiguration2_3");
					}
				});

		findViewById(R.id.btnWifiConfig3).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						method = new EditWifiConfig3_0();
						TextView t =(TextView) findViewById(R.id.textMethod);
						t.setText("EditWifiConfig3_0");
					}
				});

		findViewById(R.id.btnConnMan).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						method = new EditGlobalProxy();
						TextView t =(TextView) findViewById(R.id.textMethod);
						t.setText("EditConnectivityManager");
					}
				});
		findViewById(R.id.btnSecure).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						method = new WriteSecureSettings();
						TextView t =(TextView) findViewById(R.id.textMethod);
						t.setText("WriteSecureSettings");
					}
				});

		findViewById(R.id.btnApk).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						method = new WriteSettingsApk();
						TextView t =(TextView) findViewById(R.id.textMethod);
						t.setText("WriteSecureSettings");
					}
				});

		findViewById(R.id.btnGlobal).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						method = new WriteGlobalSettings();
						TextView t =(TextView) findViewById(R.id.textMethod);
						t.setText("WriteGlobalSettings");
					}
				});

		findViewById(R.id.btnSQLite).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						method = new SQLite();
						TextView t =(TextView) findViewById(R.id.textMethod);
						t.setText("SQLite");
					}
				});

		findViewById(R.id.btnProperties).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						method = new WriteSystemProperties();
						TextView t =(TextView) findViewById(R.id.textMethod);
						t.setText("System");
					}
				});

		findViewById(R.id.btnHTCOne).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						method = new SQLiteCDMA();
						TextView t =(TextView) findViewById(R.id.textMethod);
						t.setText("SQLite HTC One");
					}
				});
	}

	/**
	 * Starts from a failing default result, so a toast still appears when no strategy is chosen or
	 * an exception is thrown. Otherwise the strategy's own result replaces it.
	 */
	final void enableProxy() {
		ProxyResult result = new ProxyResult();
		if (method != null) {
			try {
				// The port text goes through Integer.parseInt, so an empty or non-numeric port
				// throws NumberFormatException before the strategy runs, and the catch below
				// handles it.
				result = method.enableProxy(this,
						editAddress.getText().toString(),
						Integer.parseInt(editPort.getText().toString()),
						editExclusion.getText().toString());
			} catch (Exception x) {
				// Success stays false from the default result; only Reason is replaced, by the
				// exception message.
				result.Reason = x.getMessage();
			}
		}
		// Only Reason is shown and Success is never checked, so success and failure differ only in
		// their text.
		Toast.makeText(this, result.Reason, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same flow as enableProxy, but it reads no input fields.
	 */
	final void disableProxy() {
		ProxyResult result = new ProxyResult();
		if (method != null) {
			try {
				result = method.disableProxy(this);
			} catch (Exception x) {
				result.Reason = x.getMessage();
			}
		}
		Toast.makeText(this, result.Reason, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same flow again; the toast shows the Reason from the strategy's getProxy.
	 */
	final void showProxy() {
		ProxyResult result = new ProxyResult();
		if (method != null) {
			try {
				result = method.getProxy(this);
			} catch (Exception x) {
				result.Reason = x.getMessage();
			}
		}
		Toast.makeText(this, result.Reason, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks the Wi-Fi service to reassociate. Both failure paths only log under TAG and show the
	 * user nothing.
	 */
	final void reassociate() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (manager == null) {
			Log.e(TAG, "Wifimanager null");
			return;
		}
		if (!manager.reassociate()) {
			Log.e(TAG, "Can't reassociate");
			return;
		}
	}

}
