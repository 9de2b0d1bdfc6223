package com.velvelix;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sign-in screen: with email and password, or with Facebook. The reply goes to AG.handleLogin,
 * which opens the main screen, carrying on with the action that first led here. It also sends a
 * password reminder to the email entered.
 */
public class Login extends BaseAccountActivity
{
	/**
	 * Used as the Message what, so replies to the two requests can be told apart.
	 */
	static final int REQUEST_LOGIN = 0;
	static final int REQUEST_REMINDER = 1;

	private EditText emailField;
	private EditText passwordField;
	private View loginWrap;
	private View waiting;

	/**
	 * Receives the JSON replies from JSONThread. Replies that arrive after the activity is no
	 * longer active are dropped.
	 */
	final Handler httpHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (!isActive) {
				Log.i("Login", "ignoring reply - parent activity destroyed");
			} else if (msg.what == REQUEST_REMINDER) {
				handleReminderReply((JSONObject)msg.obj);
			} else {
				// Any other what is a login reply. A failed request arrives here as a null object.
				AG.getInstance().handleLogin(Login.this, originalAction, originalExtras, (JSONObject)msg.obj, true, httpHandler, false);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		doLayout();
	}

	private void doLayout()
	{
		setContentView(R.layout.login);

		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.password);
		loginWrap = findViewById(R.id.loginWrapper);
		waiting = findViewById(R.id.loginWaiting);

		// The last email used is filled in.
		String storedEmail = AccountInfo.GetStoredEmail(this);
		if (storedEmail != null) {
			emailField.setText(storedEmail);
		}

		Button loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The email is trimmed but the password is not, so spaces in it count.
				String email = emailField.getText().toString().trim();
				String password = passwordField.getText().toString();

				if (email.length() == 0) {
					emailField.setError(getString(R.string.need_email));
					return;
				}
				if (password.length() == 0) {
					passwordField.setError(getString(R.string.need_password));
					return;
				}

				// Saved before the server answers, so the details are stored even if the login
				// fails.
				AccountInfo.SaveLoginInfo(Login.this, email, password);
				try {
					// Each value is URL-encoded, so an & or = in the password cannot split the
					// parameters. Example: "a&b" is sent as "a%26b".
					doLoginWithServer("mob_email=" + URLEncoder.encode(email, "UTF-8")
							+ "&mob_password=" + URLEncoder.encode(password, "UTF-8")
							+ "&mob_type=" + Signup.TYPE_AG);
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is supported on every Java platform, so this branch is not expected to
					// run.
					e.printStackTrace();
					Toast.makeText(view.getContext(), R.string.enc_error, Toast.LENGTH_LONG).show();
				}
			}
		});

		// The password label doubles as the "forgot your password?" link.
		View reminder = findViewById(R.id.pwLabel);
		reminder.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The reminder uses what is in the field now, not the stored email.
				String email = emailField.getText().toString().trim();
				if (email.length() == 0) {
					emailField.setError(getString(R.string.need_email));
					return;
				}

				try {
					doReminderWithServer(email);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Toast.makeText(view.getContext(), R.string.enc_error, Toast.LENGTH_LONG).show();
				}
			}
		});

		View jumpToSignup = findViewById(R.id.jumpToSignup);
		jumpToSignup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// CLEAR_TOP reuses an existing Signup activity below this one instead of stacking a
				// new one.
				Intent signupIntent = new Intent(Login.this, Signup.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(signupIntent);
			}
		});

		View fb = findViewById(R.id.fbConnectButton);
		fb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Facebook facebook = AccountInfo.getFacebook();
				// Only the email permission is requested. Cancelling the dialog leaves the form as
				// it was.
				facebook.authorize(Login.this, new String[] {"email"}, new Facebook.DialogListener()
				{
					@Override
					public void onCancel() {}

					@Override
					public void onComplete(Bundle values)
					{
						// The server finds the account linked to this Facebook user.
						try {
							// Only the access token is sent; no email or password is involved.
							doLoginWithServer("mob_type=" + Signup.TYPE_FB
									+ "&mob_access_token=" + URLEncoder.encode(facebook.getAccessToken(), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							Toast.makeText(Login.this, R.string.enc_error, Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFacebookError(FacebookError e)
					{
						Toast.makeText(Login.this, R.string.fb_facebook_error, Toast.LENGTH_LONG).show();
					}

					@Override
					public void onError(DialogError e)
					{
						Toast.makeText(Login.this, R.string.fb_error, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}

	/**
	 * Sends the credentials as query parameters of the login URL, which already ends in "?".
	 */
	private void doLoginWithServer(String params)
	{
		// The form is hidden behind the waiting view from this point until the reply is handled.
		loginWrap.setVisibility(View.GONE);
		waiting.setVisibility(View.VISIBLE);

		// params are appended as they are, so they must already be encoded.
		new JSONThread(AccountInfo.getLoginUrl(this, true) + params, REQUEST_LOGIN, httpHandler, false).start();
	}

	private void doReminderWithServer(String email) throws UnsupportedEncodingException
	{
		HttpPost post = new HttpPost(AccountInfo.getReminderUrl(this));

		List<NameValuePair> vars = new ArrayList<NameValuePair>(2);
		vars.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
		vars.add(new BasicNameValuePair("mob_email", email));

		// The constructor can throw UnsupportedEncodingException, which is passed on to the click
		// handler.
		post.setEntity(new UrlEncodedFormEntity(vars));
		new JSONThread(post, REQUEST_REMINDER, httpHandler).start();
	}

	/**
	 * Shows the server's answer; a missing reply or a status other than 200 is a connection
	 * problem.
	 */
	private void handleReminderReply(JSONObject obj)
	{
		String msg;
		// The checks run in order: connection and status first, then the server's own error text,
		// then the success flag.
		if (obj == null || obj.optInt("statusCode", 0) != 200) {
			msg = getString(R.string.bad_connection);
		} else if (obj.optString("mobErrMessage", "").length() != 0) {
			msg = obj.optString("mobErrMessage", "");
		} else if (obj.optBoolean("success", false)) {
			// The email is read again at reply time, so it shows any edit made since the request
			// was sent.
			msg = "A password reminder has been sent to " + emailField.getText().toString().trim();
		} else {
			msg = "Sorry, an error occured";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Password reminder");
		builder.setMessage(msg);
		builder.setPositiveButton("Okay", null);
		Utilities.showAgDialog(builder);
	}
}
