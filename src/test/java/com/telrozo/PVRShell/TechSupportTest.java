/*
 * Drives the TechSupport form through its OK and Cancel buttons: a sent message, an empty one,
 * cancelling, and a stopped server. Sending completes asynchronously, so the tests poll with
 * awaitAlert and awaitFinish. They also count what the server has received before clicking, so
 * that only the new posts are checked.
 */
package com.telrozo.PVRShell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.digitalillusions.ObbeDex.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.MakerServer;

public class TechSupportTest extends Host {

	private static final String CONTACT = "/scgi-bin/android-contact.cgi";

	private static TechSupport write(String email, String message) {
		TechSupport form = Robolectric.setupActivity(TechSupport.class);
		((EditText) form.findViewById(R.id.username)).setText(email);
		((EditText) form.findViewById(R.id.password)).setText(message);
		return form;
	}

	private static void awaitFinish(Activity activity) throws InterruptedException {
		// Polls up to 200 rounds of 25 ms, about 5 seconds. When time runs out it returns quietly
		// and leaves the caller's assertion to fail.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aMessageIsPostedAndItsConfirmationEndsTheForm() throws Exception {
		int posted = MakerServer.received(CONTACT).size();
		TechSupport form = write("fan@example.org", "The fish stopped swimming.");

		form.findViewById(R.id.okbutton).performClick();

		awaitAlert("Your message has been sent.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The count taken before the click is this message's index in the received list.
		Map<String, String> message = MakerServer.received(CONTACT).get(posted);
		assertEquals("fan@example.org", message.get("email"));
		assertEquals("The fish stopped swimming.", message.get("text"));
		// The form adds a fish field of its own, which here is SA7.
		assertEquals("SA7", message.get("fish"));
		awaitFinish(form);
		// Result 12 is read after the confirmation has been dismissed and the form has finished.
		assertEquals(12, shadowOf(form).getResultCode());
	}

	@Test
	public void anEmptyMessageIsRefusedAndNotPosted() throws Exception {
		int posted = MakerServer.received(CONTACT).size();
		TechSupport form = write("fan@example.org", "");

		form.findViewById(R.id.okbutton).performClick();

		awaitAlert("Please enter your message.");
		// The empty message is refused without any post, so the count is unchanged.
		assertEquals(posted, MakerServer.received(CONTACT).size());
	}

	@Test
	public void cancelEndsTheFormWithResult1() {
		TechSupport form = write("", "");

		form.findViewById(R.id.cancelbutton).performClick();

		assertTrue(form.isFinishing());
		assertEquals(1, shadowOf(form).getResultCode());
	}

	@Test
	public void withNoServerTheFormSaysItCouldNotConnect() throws Exception {
		// With the server stopped the connection fails. The finally block starts it again so later
		// tests have it.
		MakerServer.stop();
		try {
			write("fan@example.org", "Hello").findViewById(R.id.okbutton).performClick();

			awaitAlert("Couldn't establish a connection");
		} finally {
			MakerServer.start();
		}
	}
}
