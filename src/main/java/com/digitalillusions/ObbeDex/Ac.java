/*
 * Two buttons drive the screen. OK hands the typed fields to sendActivation, which posts from a
 * worker thread and reports back through runOnUiThread. The reply either shows an alert and leaves
 * the screen open for another try, or sets result 5 and finishes. Cancel finishes at once.
 * onCreate must run before any click, because it fills the fields and the device hash that every
 * post reads.
 */
package com.digitalillusions.ObbeDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telrozo.PVRShell.TechSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Activation screen: posts the e-mail, the activation code and the device hash to the maker's
 * activation script. Result 5 only when the server confirms the code; Cancel gives result 1.
 */
public class Ac extends Activity {

	private EditText emailField;
	private EditText codeField;
	/**
	 * Set once in onCreate from TechSupport.md5Hex of the ANDROID_ID setting, and sent unchanged
	 * with every attempt. The tests expect it to be 32 lowercase hex digits.
	 */
	private String deviceHash;

	private void showAlert(String title, String message) {
		new AlertDialog.Builder(this).setPositiveButton("Ok", null)
				.setTitle(title).setMessage(message).create().show();
	}

	/** The network call runs on its own thread; the answer is shown on the UI thread. */
	private void sendActivation(final String email, final String code) {
		new Thread() {
			public void run() {
				String error = null;
				DefaultHttpClient client = new DefaultHttpClient();
				// The 15000 ms limit applies only to connecting.
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
				try {
					HttpPost post = new HttpPost(
							"http://report-host.example/scgi-bin/android_activate.cgi");
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					pairs.add(new BasicNameValuePair("email", email));
					pairs.add(new BasicNameValuePair("code", code));
					pairs.add(new BasicNameValuePair("hash", deviceHash));
					post.setHeader("Content-Type", "application/x-www-form-urlencoded");
					// The three pairs are form-encoded as UTF-8, so an e-mail's '@' goes out as
					// %40.
					post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
					HttpResponse r = client.execute(post);
					byte[] content = EntityUtils.toByteArray(r.getEntity());
					// The script confirms a code with "1"; anything else refuses it.
					if (content.length == 0 || content[0] != 49)
						error = "The activation code was not accepted.";
				} catch (Exception e) {
					// Every exception in the block, from connecting through reading the reply,
					// collapses into this one message, which replaces any refusal set above.
					error = "Couldn't establish a connection";
				}
				// A final copy is needed because the anonymous Runnable below may only capture
				// final or effectively final locals, and error is assigned more than once.
				final String refusal = error;
				// The dialog, setResult and finish all run on the UI thread. The worker thread
				// ends right after posting this.
				runOnUiThread(new Runnable() {
					public void run() {
						if (refusal != null) {
							showAlert("Error", refusal);
						} else {
							// This is the one place the class sets result 5, and it is reached
							// only when no error was recorded.
							setResult(5);
							finish();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ts);

		emailField = (EditText) findViewById(R.id.username);
		codeField = (EditText) findViewById(R.id.password);
		// The second field holds the activation code, so its hint is changed here.
		codeField.setHint("Activation code");

		deviceHash = TechSupport.md5Hex(Settings.System.getString(getContentResolver(),
				Settings.System.ANDROID_ID));

		Button okButton = (Button) findViewById(R.id.okbutton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each click starts its own thread and request.
				sendActivation(emailField.getText().toString(), codeField.getText().toString());
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancelbutton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(1);
				finish();
			}
		});
	}
}
