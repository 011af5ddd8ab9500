/*
 * A support-contact screen that takes an email and a message and posts them as a UTF-8 URL-encoded
 * form on a background thread. A progress dialog shows meanwhile, and a confirmation or an error
 * alert follows on the UI thread. Acknowledging the confirmation finishes with result 12, and the
 * cancel button finishes with result 1.
 */
package com.telrozo.PVRShell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.digitalillusions.ObbeDex.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class TechSupport extends Activity {

	private EditText emailField;
	private EditText messageField;
	public static boolean debug = false;
	private String deviceHash;

	/**
	 * The same hex MD5 helper as the wallpaper's, made static. Each byte becomes two lowercase hex
	 * digits, and it returns null if MD5 is unavailable.
	 */
	public static String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(message.getBytes());
			byte[] resultBytes = md.digest();
			int len = resultBytes.length;
			StringBuilder result = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				result.append(Character.forDigit((resultBytes[i] & 0x0f0) >> 4,
						16));
				result.append(Character.forDigit(resultBytes[i] & 0x00f, 16));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void finishWithResult(int result, Intent returnIntent) {
		setResult(result, returnIntent);
		finish();
	}

	/**
	 * The dialog has a single Ok button that only dismisses it.
	 */
	private void showAlert(String title, String message) {
		new AlertDialog.Builder(this).setPositiveButton("Ok", null)
				.setTitle(title).setMessage(message).create().show();
	}

	/**
	 * The request runs off the UI thread, and the connection attempt is limited to 15 seconds. Any
	 * exception, including a timeout, ends in the error alert.
	 */
	private void sendSupportRequest(final String email, final String message,
			final boolean crash) {

		new Thread() {
			public void run() {
				// The dialogs are shown on the UI thread, so this thread ends once the request is
				// done.
				DefaultHttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
				try {

					HttpPost post = new HttpPost(
							"http://contact.example/scgi-bin/android-contact.cgi");
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					pairs.add(new BasicNameValuePair("email", email));
					pairs.add(new BasicNameValuePair("text", message));

					// A fixed third field goes with every request.
					pairs.add(new BasicNameValuePair("fish", "SA7"));

					post.setHeader("Content-Type",
							"application/x-www-form-urlencoded");

					post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));

					HttpResponse r = client.execute(post);
					HttpEntity entity = r.getEntity();
					// The body is read fully and discarded, which consumes the response before the
					// connection manager shuts down.
					EntityUtils.toByteArray(entity);

					progressDialog.dismiss();
					runOnUiThread(new Runnable() {
						public void run() {
							showSentConfirmation();
						}
					});

				} catch (Exception e) {
					progressDialog.dismiss();
					runOnUiThread(new Runnable() {
						public void run() {
							showAlert("Error",
									"Couldn't establish a connection");
						}
					});
				}
				// This runs after both the success and the error paths, because the catch takes
				// every Exception.
				client.getConnectionManager().shutdown();
			}

		}.start();
	}

	/**
	 * Result code 12 is set only once the user acknowledges the confirmation.
	 */
	void showSentConfirmation() {
		new AlertDialog.Builder(this).setMessage("Your message has been sent.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						setResult(12);
						finish();
					}

				}).create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ts);

		progressDialog = new ProgressDialog(TechSupport.this);
		progressDialog.setMessage("Please wait...");
		progressDialog.setIndeterminate(true);

		// Being cancelable lets the user dismiss the dialog with back, but the request thread
		// keeps running.
		progressDialog.setCancelable(true);

		// The email field is the view with id username, and the message field is the view with id
		// password.
		emailField = (EditText) findViewById(R.id.username);

		messageField = (EditText) findViewById(R.id.password);

		String androidId = Settings.System.getString(getContentResolver(),
				Settings.System.ANDROID_ID);
		// Guards the hash, since md5Hex would fail on a null id.
		deviceHash = androidId == null ? null : md5Hex(androidId);

		messageField.setText("");
		emailField.setText("");

		Button okButton = (Button) findViewById(R.id.okbutton);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An empty message shows an alert and sends nothing. The email is not checked, so
				// it may be empty.
				int messageLen = messageField.getText().length();
				if (messageLen > 0) {
					progressDialog.show();
					String email = emailField.getText().toString();
					String message = messageField.getText().toString();
					sendSupportRequest(email, message, false);
				} else
					showAlert("Error",
							"Please enter your message.");
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancelbutton);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finishWithResult(1, null);
			}
		});

	}

	/**
	 * Created in onCreate and dismissed from the request thread, so it must exist before any send.
	 */
	public ProgressDialog progressDialog;
}
