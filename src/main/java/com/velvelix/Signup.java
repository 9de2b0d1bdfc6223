/*
 * Runs account signup along two paths, a direct email and password form and Facebook authorization
 * followed by a nickname step. Three views take turns being shown: the main form, a waiting view
 * and the Facebook step two. Both paths end in doSignupWithServer, which records type and posts
 * the form on a JSONThread. The reply comes back through httpHandler to handleSignupPost. That
 * method either saves the login and cookies and moves on to Splash, or restores the form that type
 * names and marks the failing field. The nicknameField reference is switched to whichever nickname
 * input was last submitted.
 */
package com.velvelix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Signup extends BaseAccountActivity
{
	/**
	 * These values are sent to the server as mob_type and kept in type for handling the reply.
	 */
	static final int TYPE_AG = 1;
	static final int TYPE_FB = 2;
	
	private EditText emailField;
	private EditText passwordField;
	private EditText password2Field;
	private EditText nicknameField;
	private View signupWrap;
	private View waiting;
	private View fbStep2Wrap;
	
	/**
	 * Records which kind of signup is in flight, so handleSignupPost knows which form to restore
	 * and whether to save the login email.
	 */
	private int type;
	private JSONObject fbObj;
	
	/**
	 * The no-argument Handler binds to the thread that creates the activity, so handleSignupPost
	 * runs there; replies that arrive while isActive is false are logged and dropped.
	 */
	final Handler httpHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
		    if (isActive) {
		        handleSignupPost((JSONObject)msg.obj);
		    } else {
		        Log.i("Signup", "ignoring signup post - parent activity destroyed");
		    }
		}
	};
	
	/**
	 * Downloads the profile picture on a background thread, because network access can't run on
	 * the UI thread, then hands the decoded bitmap to the UI thread. It returns quietly when fbObj
	 * is null or has no nonzero id, and any exception is printed while the image stays unchanged.
	 */
	private void fetchFBImage()
	{
		Thread fbImageFetcher = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (fbObj == null) {
					return;
				}
				
				final int uid = fbObj.optInt("id", 0);
				if (uid == 0) {
					return;
				}
				
				final String picUrl = Utilities.getFBImageUrl(uid);
				
				try {
					URL url = new URL(picUrl);
					URLConnection connection = url.openConnection();
					connection.setUseCaches(true);
					Object response = connection.getContent();
					// When the content is not a stream, bitmap stays null and nothing is shown.
					Bitmap bitmap = (response instanceof InputStream) ? BitmapFactory.decodeStream((InputStream) response) : null;
					if (response instanceof InputStream)
						((InputStream) response).close();
				
					if (bitmap != null) {
						final Bitmap fbBitmap = bitmap;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								ImageView fbPic = (ImageView) findViewById(R.id.fbPic);
								// findViewById returns null when the current layout has no such
								// view, and the bitmap is then dropped.
								if (fbPic != null) {
									fbPic.setImageBitmap(fbBitmap);
								}
							}							
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}				
		});
		
		fbImageFetcher.start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		doLayout();
	}
	
	/**
	 * Returns to the main form from either Facebook state by hiding both the waiting view and step
	 * two, then shows an alert whose button only closes it.
	 */
	private void showFBError()
	{
		this.waiting.setVisibility(View.GONE);
		this.fbStep2Wrap.setVisibility(View.GONE);
		this.signupWrap.setVisibility(View.VISIBLE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.fb_signup_problem_title);
		builder.setMessage(R.string.fb_signup_problem);
		builder.setPositiveButton("Okay", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

        Utilities.showAgDialog(builder);
	}
	
	/**
	 * Runs on the UI thread and needs a non-null profile with a non-empty email; null or
	 * {"email":""} both lead to showFBError. On success it stores fbObj before starting the image
	 * fetch, because the fetch thread reads that field.
	 */
	protected void handleFBResponse(JSONObject json)
	{
		if ((json != null) && json.has("email") && (json.optString("email", "").length() != 0)) {
			fbObj = json;
			fetchFBImage();
			
		    final String email = json.optString("email", "");
		    final String firstName = json.optString("first_name", "");
		    final String lastName = json.optString("last_name", "");
		    
			waiting.setVisibility(View.GONE);
			fbStep2Wrap.setVisibility(View.VISIBLE);
			
			TextView fbHello = (TextView) findViewById(R.id.fbHello);
			fbHello.setText("Hi, " + firstName + "!");
			
			final Facebook facebook = AccountInfo.getFacebook();
			
			Button fbSubmit = (Button)findViewById(R.id.fbSignupButton);
			fbSubmit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
                    // nicknameField is pointed at the step-two input so that validation here and
                    // error marking in handleSignupPost both reach this field.
                    nicknameField = (EditText) Signup.this.findViewById(R.id.fbNickname);
                    if (validateLength(nicknameField, 3, 18, "username")) {
                        try {
                            // A Facebook signup sends an empty password and authenticates with the
                            // session's access token.
                            doSignupWithServer(email, firstName, lastName, "", nicknameField.getText().toString(), Signup.TYPE_FB, facebook.getAccessToken());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Toast.makeText(v.getContext(), R.string.enc_error, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The views switch only after the post has started; if encoding fails,
                        // step two stays visible for another try.
                        fbStep2Wrap.setVisibility(View.GONE);
                        waiting.setVisibility(View.VISIBLE);
                    }
				}
				
			});
		} else {
			showFBError();
		}
	}
	
	private void doLayout()
	{
		setContentView(R.layout.signup);
		
		View jumpToLogin = findViewById(R.id.jumpToLogin);
		jumpToLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// FLAG_ACTIVITY_CLEAR_TOP reuses a Login already in the task and closes the
				// activities above it.
				Intent loginIntent = new Intent(Signup.this, Login.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginIntent);
			}
			
		});
		
        ImageButton fb = (ImageButton) this.findViewById(R.id.fbConnectButton);
        fb.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				final Facebook facebook = AccountInfo.getFacebook();
				// The email permission is requested because handleFBResponse rejects profiles
				// without an email.
				facebook.authorize(Signup.this,
		                new String[] {"email"}, new Facebook.DialogListener()
		                {
							// A cancelled authorization leaves the form untouched.
							@Override
							public void onCancel() {}

							@Override
							public void onComplete(Bundle values)
							{
								// The request for "me" runs on AsyncFacebookRunner's own thread,
								// and FBSignonListener brings the result back to the UI thread.
								signupWrap.setVisibility(View.GONE);
								waiting.setVisibility(View.VISIBLE);
								
								AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
								asyncRunner.request("me", new FBSignonListener());
							}

							@Override
							public void onFacebookError(FacebookError e)
							{
								showFBError();
							}

							@Override
							public void onError(DialogError e)
							{
								showFBError();
							}
                        });
			}
        	
        });
		
		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.password);
		password2Field = (EditText) findViewById(R.id.password2);
		nicknameField = (EditText) findViewById(R.id.nickname);
		signupWrap = findViewById(R.id.signupWrapper);
		waiting = findViewById(R.id.signupWaiting);
		fbStep2Wrap = findViewById(R.id.fbStep2Wrapper);
				
		Button signupButton = (Button) findViewById(R.id.signupButton);
		signupButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{			    
			    // A Facebook submit points nicknameField at its own field; this form reads its own.
			    nicknameField = (EditText) findViewById(R.id.nickname);
			    // The checks short-circuit, so only the first failing field gets an error; email
			    // allows 6 to 128 characters, both passwords 6 to 16, and the nickname 3 to 18.
			    if (validateLength(emailField, 6, 128, "email") && validateLength(passwordField, 6, 16, "password")
                         && validateLength(password2Field, 6, 16, "password confirmation")
                         && validateLength(nicknameField, 3, 18, "username")) {
                    String email = emailField.getText().toString();
                    String password1 = passwordField.getText().toString();
                    String password2 = password2Field.getText().toString();

                    // The check is loose and only needs both characters somewhere: "ab@cd" fails
                    // while "a.b@c" passes.
                    if (!email.contains("@") || !email.contains(".")) {
                        emailField.setError("Please enter a valid email");
                        return;
                    }

                    if (password1.equals(password2) == false) {
                        password2Field.setError("Passwords don't match");
                        return;
                    }

                    // A direct signup sends an empty name and access token, and the password goes
                    // to mob_password.
                    try {
                        doSignupWithServer(emailField.getText().toString(), "", "", passwordField.getText().toString(), nicknameField.getText().toString(), Signup.TYPE_AG, "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(view.getContext(), R.string.enc_error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    signupWrap.setVisibility(View.GONE);
                    waiting.setVisibility(View.VISIBLE);
                }
			}
		});
	}
    	
    /**
     * Builds the URL-encoded signup form and posts it on a JSONThread that reports to httpHandler.
     * AccountInfo.ClearCredsForLogout is called first, and type is stored before sending because
     * handleSignupPost reads it when the reply arrives. UnsupportedEncodingException from building
     * the form entity is passed to the caller, which then keeps its form on screen.
     */
    private void doSignupWithServer(String email, String firstName, String lastName, String password, String nickname, int type, String accessToken) throws UnsupportedEncodingException
	{
		AccountInfo.ClearCredsForLogout(this, false);
		
		this.type = type;
		
		HttpPost post = new HttpPost(AccountInfo.getSignupUrl(this, true));
		
    	List<NameValuePair> vars = new ArrayList<NameValuePair>(3);
    	vars.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
    	vars.add(new BasicNameValuePair("mob_email", email));
    	vars.add(new BasicNameValuePair("mob_password", password));
    	vars.add(new BasicNameValuePair("mob_nick", nickname));
    	vars.add(new BasicNameValuePair("mob_first", firstName));
    	vars.add(new BasicNameValuePair("mob_last", lastName));
    	vars.add(new BasicNameValuePair("mob_type", String.valueOf(type)));
    	vars.add(new BasicNameValuePair("mob_access_token", accessToken));
        vars.add(new BasicNameValuePair("mob_device", "android"));
        vars.add(new BasicNameValuePair("mob_deviceID", Utilities.GetDeviceID(this)));

    	post.setEntity(new UrlEncodedFormEntity(vars));
    	new JSONThread(post, 0, httpHandler).start();
	}
	
	/**
	 * Both bounds are inclusive, so with 3 and 18 "ab" fails while "abc" and an 18-character name
	 * pass. A failure puts the message on the field and returns false.
	 */
	private boolean validateLength(EditText field, int min, int max, String fieldName)
	{
		String input = field.getText().toString();
		
		if (input == null) {
			field.setError("Please enter valid information for " + fieldName);
			return false;
		}
		
		if (input.length() < min || input.length() > max) {
			field.setError("Length of " + fieldName + " must be between " + min + " and " + max);
			return false;
		}
		
		return true;		
	}
		
	/**
	 * Sorts the server reply into three cases. A null reply or a statusCode other than 200 returns
	 * to the main form with a toast. A reply with success true saves the session and opens Splash.
	 * Anything else restores the form for type, marks the named field and shows the message in an
	 * alert.
	 */
	private void handleSignupPost(JSONObject obj)
	{
		if (obj == null || obj.optInt("statusCode", 0) != 200) {
            if (obj == null) {
                Log.e("Signup", "Error creating account - obj null");
            } else {
                Log.e("Signup", "Error creating account - obj status " + obj.optInt("statusCode", 0));
            }

            // This branch shows the direct form for both signup types, since it never reads type.
            this.signupWrap.setVisibility(View.VISIBLE);
			this.waiting.setVisibility(View.GONE);
			Toast.makeText(this, R.string.error_signup, Toast.LENGTH_LONG).show();
			return;
		} 

		if (obj.has("success") && obj.optBoolean("success", false)) {
			if (this.type == Signup.TYPE_AG) {
				// Only direct accounts have a login email to save; both kinds stay signed in
				// through the cookies saved next.
				AccountInfo.SaveLoginInfo(this, emailField.getText().toString(), passwordField.getText().toString());
			}
			AccountInfo.SaveCookies(this, AG.getInstance().getHttpClient());
						
			// CLEAR_TOP closes the activities above an existing Splash, and originalAction and
			// originalExtras are passed on when they are set.
			Intent nextIntent = new Intent(this, Splash.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			if (originalAction != null) {
				nextIntent.setAction(originalAction);
			}
			
			if (originalExtras != null) {
				nextIntent.putExtras(originalExtras);
			}
					
			startActivity(nextIntent);
			finish();
			return;
		}
				
		String errorMsg = "Sorry, an error occured";
		
	    if (obj.has("mobErrMessage")) {
	        errorMsg = obj.optString("mobErrMessage", "");
	        Log.e("AG", "Signup error " + errorMsg);
        }
		
		// Only the form matching the signup type in flight is shown again.
		if (this.type == Signup.TYPE_AG) {
			this.signupWrap.setVisibility(View.VISIBLE);
		} else {
			this.fbStep2Wrap.setVisibility(View.VISIBLE);
		}
		this.waiting.setVisibility(View.GONE);
		
		// errField is matched by substring in the order email, password, nick, and only the first
		// match is marked; "nickname" marks the nickname field, while "email,nick" marks only
		// email.
		if (obj.has("errField")) { 
			String errField = obj.optString("errField", "");
			if (errField.contains("email") && emailField != null) {
				emailField.setError(errorMsg);
			} else if (errField.contains("password") && passwordField != null) {
				passwordField.setError(errorMsg);
			} else if (errField.contains("nick") && nicknameField != null) {
				nicknameField.setError(errorMsg);
			}
		}
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Oops");
		builder.setMessage(errorMsg);
        Utilities.showAgDialog(builder);
	}
	
	/**
	 * AsyncFacebookRunner calls these methods off the UI thread. onComplete therefore moves its
	 * result to the UI thread, and a parse failure reaches handleFBResponse as null, which shows
	 * the error. The other callbacks only log and change no views.
	 */
	class FBSignonListener implements AsyncFacebookRunner.RequestListener
	{
		@Override
		public void onComplete(final String response, final Object state)
		{
			JSONObject json = null;
			
			if (response != null) {
				try {
					json = Util.parseJson(response);
				} catch (FacebookError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
			
			final JSONObject result = json;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					handleFBResponse(result);
				}
				
			});
		}
		
		@Override
		public void onFacebookError(FacebookError e, Object state)
		{
			Log.e("AGSignup", "FacebookError");
			e.printStackTrace();
		}
		
		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state)
		{
			Log.e("AGSignup", "FacebookError");
			e.printStackTrace();
		}
		
		@Override
		public void onIOException(IOException e, Object state)
		{
			Log.e("AGSignup", "FacebookError");
			e.printStackTrace();
		}
		
		@Override
		public void onMalformedURLException(MalformedURLException e, Object state)
		{
			Log.e("AGSignup", "FacebookError");
			e.printStackTrace();
		}		
	}
}
