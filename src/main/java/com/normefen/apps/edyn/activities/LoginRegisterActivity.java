/*
 * Shows an email and password form in either login or sign-up mode, chosen from the "isRegister"
 * intent extra in onCreate and again in onNewIntent. initUI reshapes the form for that mode. The
 * action button and the keyboard Done key both go through validateForm before the credentials are
 * handed to the app singleton's login or register call. The Facebook login button registers a user
 * from the fetched profile's email, a random password and the session token. Between onStart and
 * onStop the activity listens on EventBus for the gardens-synced notification, which opens the
 * next screen and finishes this one.
 */
package com.normefen.apps.edyn.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.common.RandomStringGenerator;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.User;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

public class LoginRegisterActivity extends BaseActivity {
	private static final String TAG = LoginRegisterActivity.class.getSimpleName() + " [EDYN] ";
	private TextView mTitleV;
	private EditText mEmailEditV;
	private EditText mPwdEditV;
	private EditText mConfirmPwdEditV;
	private Button mSwitchModeButV;
	private Button mResetPwdButV;
	private Button mActionButV;
	private LoginButton mLoginButV;
	
	/**
	 * False means login mode. handleAction, initUI and validateForm all branch on it, so it must
	 * be set before initUI runs.
	 */
	private boolean mIsRegisterMode = false;
	
    /**
     * Created in onCreate. onActivityResult, onPause, onResume and onDestroy forward to it, so it
     * must exist before any of them runs.
     */
    private UiLifecycleHelper mUIHelper;
    
    // a enum to hold the registration type
    public enum RegistrationType {
  	   Regular,
  	    Facebook		   
  	}

	/**
	 * On handling the action button
	 * @param view the clicked view
	 */
	public void handleAction(View view) {
		if (!mIsRegisterMode) {
			doLogin();
		}
		else {
			doRegister();
		}
	}

	/**
	 * Handle the back button
	 * @param v the clicked view
	 */
	public void handleBack(View v) {
		onBackPressed();
	}

	/**
	 * To handle password reset
	 * @param view the clicked view
	 */
	public void handleResetPassword(View view) {
		Log.d(TAG, " [handleResetPassword] ");
		startActivity(new Intent(this, ResetPasswordActivity.class));
	}

	/**
	 * Switch modes between register and login
	 * @param view the clicked view
	 */
	public void handleSwitchMode(View view) {
		Log.d(TAG, " [handleSwitchMode] ");
		
		if (!mIsRegisterMode) {
			// Reopens this same activity with the flag set. If an existing instance receives the
			// intent, onNewIntent rereads the flag and reruns initUI; otherwise a fresh onCreate
			// reads it.
			startActivity((new Intent(this, LoginRegisterActivity.class)).putExtra("isRegister", true));
		}
		else {
			// With no extra, getBooleanExtra falls back to false, so the target opens in login
			// mode.
			startActivity(new Intent(this, LoginRegisterActivity.class));
		}
		
	}
	
	/**
	 * Login with the email and password
	 * We sync the devices next
	 */
	private void doLogin() {
		Log.d(TAG, " [doLogin] ");
		
		if (validateForm()) {
			// No result comes back from this call, and nothing in this method waits for one.
			EdynApp.getInstance().doLoginWithEmail(this, mEmailEditV.getText().toString(), mPwdEditV.getText().toString(), false);
		}
	}
	
	/**
	 * Register as a user 
	 */
	private void doRegister() {
		Log.d(TAG, " [doRegister] ");
		
		if (validateForm()) {
			// The confirmation field is not passed on; validateForm has already checked that it
			// matches.
			User user = new User(mEmailEditV.getText().toString(), mPwdEditV.getText().toString());
			EdynApp.getInstance().doRegisterUser(user, this, RegistrationType.Regular);
		}
	}

	/**
	 * Init the form
	 */
	private void initUI() {
		Log.d(TAG, " [initUI] ");
		if (mIsRegisterMode) {
			mConfirmPwdEditV.setVisibility(View.VISIBLE);
			mSwitchModeButV.setText(R.string.already_signed_up_log_in);
			mActionButV.setText(R.string.sign_up);
			findViewById(R.id.confirmPwdEditSepV).setVisibility(View.VISIBLE);
			mTitleV.setText(R.string.create_an_account);
			// In sign-up mode the password field's keyboard action no longer submits. Submitting
			// instead goes through the confirm field's listener below.
			mPwdEditV.setImeOptions(EditorInfo.IME_NULL);
			
			mConfirmPwdEditV.setOnEditorActionListener(new TextView.OnEditorActionListener() {      
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        	boolean handled = false;
		            // The listener returns true only for Done; any other action returns false and
		            // keeps its default handling.
		            if (actionId == EditorInfo.IME_ACTION_DONE) {
		                Util.hideKeyboard(mConfirmPwdEditV);
		                doRegister();
		                handled = true;
		            }
		            return handled;
		        }
		    });
		}
		else {
			mConfirmPwdEditV.setVisibility(View.GONE);
			mSwitchModeButV.setText(R.string.dont_have_an_account_sign_up);
			mActionButV.setText(R.string.log_in);
			findViewById(R.id.confirmPwdEditSepV).setVisibility(View.GONE);
			mTitleV.setText(R.string.log_in);
			// In login mode the password field is the last field, so its Done key submits the
			// login.
			mPwdEditV.setImeOptions(EditorInfo.IME_ACTION_DONE);
			
			mPwdEditV.setOnEditorActionListener(new TextView.OnEditorActionListener() {      
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        	boolean handled = false;
		            if (actionId == EditorInfo.IME_ACTION_DONE) {
		                Util.hideKeyboard(mPwdEditV);
		                doLogin();
		                handled = true;
		            }
		            return handled;
		        }
		    });
		}
	}
	
	/**
	 * Event of the session change
	 * @param session
	 * @param state
	 * @param exception
	 */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    }
    
    /**
     * Built as a field initializer, so it already exists when onCreate passes it to
     * UiLifecycleHelper. It only forwards to onSessionStateChange.
     */
    private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    /**
     * Handed to UiLifecycleHelper in onActivityResult for Facebook dialog results; both branches
     * only log.
     */
    private com.facebook.widget.FacebookDialog.Callback mFacebookDialogCallback = new com.facebook.widget.FacebookDialog.Callback() {
        @Override
        public void onComplete(com.facebook.widget.FacebookDialog.PendingCall pendingCall, Bundle data) {
            Log.d(TAG, "Success!");
        }

        @Override
        public void onError(com.facebook.widget.FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Log.d(TAG, String.format("Error: %s", error.toString()));
        }
    };
    
    /**
     * EventBus delivers to this onEvent method while the activity is registered. Only the
     * gardens-synced name is handled; others are ignored. The handler unregisters itself so a
     * later sync does not start a second navigation.
     */
    public void onEvent(NotificationName event) {
    	// the gardens have been synced
    	if (event.getName() == NotificationName.Name.kNotificationGardensManagerSynced) {
    		onSyncComplete();
    		EventBus.getDefault().unregister(this);
    	}
    }

	/**
	 * On sync complete
	 */
	private void onSyncComplete() {
		Log.d(TAG, " [onSyncComplete] ");
		// With at least one garden the user goes to the dashboard; with none, to device selection,
		// with an extra flag set.
		if (EdynApp.getInstance().hasAtleastOneGarden()) {
			Log.d(TAG, " [start DashboardActivity] ");
			startActivity(new Intent(this, DashboardActivity.class));
		}
		else {
			Log.d(TAG, " [start ChooseDeviceActivity] ");
			startActivity(new Intent(this, ChooseDeviceActivity.class).putExtra("login_Activity", true));
		}
		
		// don't show the login progress dialog anymore
		EdynApp.getInstance().hideLoginProgressDialog();
		// Finishing removes this screen from the back stack, so Back from the next screen does not
		// return to the form.
		finish();
	}
	
	/**
	 * Validate the form
	 * @return true if the form is valid, else false
	 */
	private boolean validateForm() {
		// Checks run in order, the first failure wins and only one alert is shown. Email must be
		// non-empty and valid, and both modes need a password. In sign-up mode the length and match
		// checks follow, so "abc12" (5 chars) fails with pwd_min_length.
		Log.d(TAG, " [validateForm] ");
		// Stays null when every check passes; a non-null value means the form is rejected.
		String alertMessage = null;
    	
    	if (TextUtils.isEmpty(mEmailEditV.getText()) || !Util.validateEmail(mEmailEditV.getText().toString())) {
    		alertMessage = getResources().getString(R.string.failure_invalid_email);
    	}
    	else if (TextUtils.isEmpty(mPwdEditV.getText())) {
    		alertMessage = getResources().getString(R.string.pwd_provide);
    	}
    	else if (!TextUtils.isEmpty(mPwdEditV.getText()) && mPwdEditV.getText().length() < 6 && mIsRegisterMode) {
    		alertMessage = getResources().getString(R.string.pwd_min_length);
    	}
    	else if (mIsRegisterMode && !TextUtils.isEmpty(mPwdEditV.getText()) && !mPwdEditV.getText().toString().equals((mConfirmPwdEditV.getText() == null) ? null : mConfirmPwdEditV.getText().toString())) {
    		alertMessage = getResources().getString(R.string.pwd_no_match);
    	}
    
    	// TextUtils.isEmpty treats null as empty, so a null message falls through to return true.
    	if (!TextUtils.isEmpty(alertMessage)) {
    		AlertDialog.Builder alertView = new AlertDialog.Builder(this);
			alertView.setTitle(getResources().getString(R.string.failure_invalid_input)).setMessage(alertMessage)
			.setNeutralButton(R.string.OK, null).show();
			return false;
    	}
    	return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the Facebook SDK finish a login or dialog that it started
		// from this activity.
		mUIHelper.onActivityResult(requestCode, resultCode, data, mFacebookDialogCallback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, " [onCreate] ");
		
		setContentView(R.layout.activity_login_register);
		
		mUIHelper = new UiLifecycleHelper(this, mStatusCallback);
        mUIHelper.onCreate(savedInstanceState);
		
        mIsRegisterMode = getIntent().getBooleanExtra("isRegister", false);
        
		// hide the close button
		findViewById(R.id.closeButV).setVisibility(View.INVISIBLE);
		
		mEmailEditV = (EditText)findViewById(R.id.emailEditV);
		mPwdEditV = (EditText)findViewById(R.id.pwdEditV);
		mConfirmPwdEditV = (EditText)findViewById(R.id.confirmPwdEditV);
		mResetPwdButV = (Button)findViewById(R.id.resetPwdButV);
		mSwitchModeButV = (Button)findViewById(R.id.switchModeButV);
		mActionButV = (Button)findViewById(R.id.actionButV);

		mLoginButV = (LoginButton)findViewById(R.id.fbkButV);
		
		mTitleV = (TextView)findViewById(R.id.titleV);
		TextView orTxtV = (TextView)findViewById(R.id.orTxtV);
		 // Must run after the findViewById calls above, because initUI uses those fields.
		 initUI();
		
		BlurBuilder.applyBackgroundBlur((ImageView)findViewById(R.id.backgroundV));
		
		View wrapperV = findViewById(R.id.mainWrapper);
		
		wrapperV.requestFocus();
		
		/// setup the FB button
		mLoginButV.setReadPermissions(Arrays.asList("email"));
		mLoginButV.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {

			@Override
			public void onUserInfoFetched(GraphUser user) {
				// The callback can deliver a null user; nothing happens in that case.
				if (user != null) {
					try {
						// we generate a random register password
						String pwd = RandomStringGenerator.generateRandomString(8, RandomStringGenerator.Mode.ALPHA);
						User theUser = new User((String)user.getProperty("email"), pwd);
						// If there is no active session, this throws and the catch below logs it.
						// Registration only goes ahead when the token is non-empty.
						theUser.setAccessToken(Session.getActiveSession().getAccessToken());
						
						if (!TextUtils.isEmpty(theUser.getAccessToken())) {
							EdynApp.getInstance().doRegisterUser(theUser, LoginRegisterActivity.this, RegistrationType.Facebook);
						}
					} catch (Exception e) {
						Log.d(TAG, e.getMessage(), e);
					}
				}
			}
		});
		
		((Button)findViewById(R.id.backButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
		mTitleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
		
		Typeface tf = EdynApp.getInstance().getTypeFaceProximaNovaCondRegular();
		mEmailEditV.setTypeface(tf);
		mPwdEditV.setTypeface(tf);
		mConfirmPwdEditV.setTypeface(tf);
		mSwitchModeButV.setTypeface(tf);
		mResetPwdButV.setTypeface(tf);
		mActionButV.setTypeface(tf);
		mLoginButV.setTypeface(tf);
		orTxtV.setTypeface(tf);
	}

	@Override
	protected void onDestroy() {
		// Hides the login progress dialog before teardown so it does not outlive this activity.
		EdynApp.getInstance().hideLoginProgressDialog();
		super.onDestroy();
		mUIHelper.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent without the extra switches the form back to login mode.
		mIsRegisterMode = intent.getBooleanExtra("isRegister", false);
		initUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUIHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUIHelper.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while the activity is started; onStop unregisters it, and onEvent may
		// already have done so.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
}
