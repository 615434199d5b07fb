/*
 * Lets a user ask for a password reset by email and then waits on a Firebase node for the outcome.
 * handleSend checks the address with validateForm, shows a progress dialog and posts {"email":
 * ...} as JSON. A success reply that carries "name" passes that id to waitForSuccess, which
 * listens on workers/password_reset/<id>. That listener either shows the node's error text under
 * the field or swaps in ResetPasswordSuccessFragment through addFragment. Every dialog shown is
 * added to mDialogs so onDestroy can dismiss it, and onDestroy also detaches the Firebase
 * listener.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.firebase.FirebaseManager;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ResetPasswordFragment extends Fragment {

    private static final String RESET_PATH = "workers/password_reset";
    private static final String RESET_PATH_JSON = "workers/password_reset.json";
    private EditText mEmailEditV;
    private TextView mErrorLbl;
    /**
     * Holds the progress dialog from the latest handleSend; it stays open through the HTTP call
     * and the Firebase wait until resetUi dismisses it.
     */
    private Dialog mProgressDialog;
    /**
     * Set together with mPwdResetListener by waitForSuccess, and both stay null until a reset id
     * arrives; onDestroy uses them to detach.
     */
    private Firebase mPwdResetNode;
    private ValueEventListener mPwdResetListener;

    /**
     * Alerts and progress dialogs pile up here across sends, and the list is emptied only by
     * safeDismissDialog.
     */
    private List<Dialog> mDialogs = new ArrayList<>();
    public static Fragment newInstance(int layoutId) {
        return new ResetPasswordFragment();
    }

    public ResetPasswordFragment() {
    }

    public void handleSend(View v) {
        Timber.d( " [handleSend]");
        // An invalid address stops here; validateForm has already shown its own alert.
        if ( ! validateForm())
            return;
        // Hides an error from an earlier attempt before the new request starts.
        mErrorLbl.setVisibility(View.GONE);
        mProgressDialog = showProgressDialog(getActivity(), null, "Resetting password");
        mDialogs.add(mProgressDialog);
        try {

            JSONObject resetParams = new JSONObject();
            resetParams.put("email", mEmailEditV.getText().toString());
            StringEntity stringEntity = new StringEntity(resetParams.toString(), "UTF-8");
            Header[] headers = {new BasicHeader("Content-Type", "application/json")};
            EdynRestClient.getInstance().postFullUrl( "https://reset-service.example/workers/password_reset.json",
                    headers,
                    stringEntity,
                    "application/json",
                    new JsonHttpResponseHandler(){
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Timber.e(throwable, "PWD Reset Failed. Response=%s", responseString);
                            // Replies can arrive after the fragment has left its activity; the
                            // steps below need the activity for dialogs and resources.
                            if (getActivity()== null || getActivity().isFinishing()) return;
                            mProgressDialog.dismiss();
                            resetUi();
                            AlertDialog ad =
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getResources().getString(R.string.ERROR))
                                            .setMessage( throwable.getLocalizedMessage())
                                            .setPositiveButton(R.string.OK, null)
                                            .show();
                            mDialogs.add(ad);
                        }

                        // No body, or a JSON one, comes here: it is handled as above.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Timber.i("PWD Reset OK. Response=%s", response);
                            // Leaves nothing on screen when the activity is gone or finishing.
                            if (getActivity()== null || getActivity().isFinishing()) return;
                            // A reply such as {"name":"abc"} starts a listener on
                            // workers/password_reset/abc. The progress dialog stays open because
                            // the outcome is only known once that node changes.
                            if ( response != null && response.has("name") ) {
                                try {
                                    waitForSuccess(response.getString("name"));
                                } catch (JSONException e) {
                                    // If "name" cannot be read as a string, this log entry is the
                                    // only effect and no listener is attached.
                                    Timber.e(e ,"" ) ;
                                }
                            } else {
                                // A success status without "name" is shown to the user as a failed
                                // request.
                                resetUi();
                                // Handle this like above and display error
                                Timber.d(getResources().getString(R.string.failure_unable_to_process_request));
                                AlertDialog ad =
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(getResources().getString(R.string.ERROR))
                                                .setMessage(getResources().getString(R.string.failure_unable_to_process_request))
                                                .setPositiveButton("OK", null)
                                                .show();
                                mDialogs.add(ad);
                            }

                        }
                    }
            );
        } catch (Exception e ) {
            // Errors while building the body or starting the request are only logged.
            Timber.e(e, "") ;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_reset_pwd, container, false);
        TextView titleV = (TextView) rootView.findViewById(R.id.titleV);
        Button sendButV = (Button) rootView.findViewById(R.id.sendButV);
        mEmailEditV = (EditText) rootView.findViewById(R.id.emailEditV);
        mErrorLbl = (TextView) rootView.findViewById(R.id.errorV);
        sendButV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSend(v);
            }
        });
        mEmailEditV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard hides it and sends, like the button. Returning true
                // consumes the action, and any other action returns false so default handling goes
                // on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Util.hideKeyboard(mEmailEditV);
                    handleSend(v);
                    return true;
                }
                return false;
            }
        });
        titleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        mEmailEditV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        sendButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        return rootView;
    }

    public boolean validateForm() {

        String errorMsg = null;

        // An empty field gets the mandatory-field message, and only a non-empty one is checked as
        // an email address.
        if (TextUtils.isEmpty(mEmailEditV.getText()))  { errorMsg = getResources().getString(R.string.madatory_field);
        } else if (!Util.validateEmail(mEmailEditV.getText().toString())) {
            errorMsg = getResources().getString(R.string.failure_invalid_email);
        }
        if( ! TextUtils.isEmpty(errorMsg)) {

            AlertDialog ad =
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.failure_invalid_input)
                            .setMessage(errorMsg)
                            .setPositiveButton(R.string.OK, null)
                            .show();
            // The alert is tracked so onDestroy can dismiss it if the fragment goes away while it
            // is showing.
            mDialogs.add(ad);
            return false;
        }
        return true;
    }

    private void addFragment(Activity a, Fragment f) {
        try {
            // Hides this fragment and replaces whatever R.id.fragmentBloc holds with f. No
            // back-stack entry is added, so Back does not reverse the swap.
            // commitAllowingStateLoss avoids the exception that a plain commit throws once the
            // activity has saved its state, which can happen when this runs from the Firebase
            // callback.
            a.getFragmentManager()
                    .beginTransaction()
                    .hide(this)
                    .replace(R.id.fragmentBloc, f, null)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            Timber.e(e, "Adding Fragment %s Failed", f);
        }
    }

    private Dialog showProgressDialog(Context context, String title, String message) {
        Dialog pdLocal;
        pdLocal = android.app.ProgressDialog.show(context,
                title, message);
        // A tap outside closes the dialog, but the request or listener behind it keeps running.
        pdLocal.setCanceledOnTouchOutside(true);
        return pdLocal;

    }

    /**
     * Listens on RESET_PATH/resetId. The listener stays attached until the node holds "error" or
     * "success", or the fragment is destroyed. A null value, or one with neither key, just waits
     * for the next change.
     */
    private void waitForSuccess( final String resetId ) {
        Firebase baseFb = FirebaseManager.getInstance().getBaseFirebase();
        // With no shared base reference, a Firebase root is built from the server address passed
        // through EdynRestClient.toServer.
        if (baseFb == null) {
            baseFb = new Firebase(EdynRestClient.toServer( "https://reset-service.example/" ));
        }
        final Firebase pwdResetNode = baseFb.child( RESET_PATH ).child(resetId);
        // Kept in fields so onDestroy can remove the listener if no final value ever arrives.
        mPwdResetNode = pwdResetNode;
        mPwdResetListener = pwdResetNode.addValueEventListener(new ValueEventListener() {
            /**
             * This method will be called with a snapshot of the data at this location. It will also be called
             * each time that data changes.
             *
             * @param snapshot The current data at the location
             */
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Timber.i("Reset PWD data %s", snapshot);
                Activity a = getActivity();
                // The listener detaches itself when the screen is gone, so later changes do
                // nothing.
                if (a== null || a.isFinishing()) {
                    pwdResetNode.removeEventListener(this);
                    return;
                }
                // The node is read as a key/value object, and only the "error" and "success" keys
                // matter here.
                Map<String, Object> pass = (Map<String, Object>) snapshot.getValue();
                if (pass != null) {
                    Object err = pass.get("error");
                    Object suc = pass.get("success");
                    // "error" is checked first, so a node holding both keys is shown as an error.
                    if (err != null) {
                        pwdResetNode.removeEventListener(this);
                        resetUi();
                        // The server's error text appears under the field, and the typed address
                        // is recoloured. The user stays on this screen to try again.
                        mErrorLbl.setText(err.toString());
                        mErrorLbl.setVisibility(View.VISIBLE);
                        mEmailEditV.setTextColor(Color.parseColor("#F05423"));
                    } else if (suc != null) {
                        pwdResetNode.removeEventListener(this);
                        resetUi();
                        // On success this screen is replaced by the confirmation fragment in the
                        // same container.
                        Fragment f = ResetPasswordSuccessFragment.newInstance();
                        addFragment(a, f);
                    }
                }
            }

            /**
             * This method will be triggered in the event that this listener either failed at the server, or is
             * removed as a result of the security and Firebase rules.
             *
             * @param error A description of the error that occurred
             */
            @Override
            public void onCancelled(FirebaseError error) {
                Timber.e(error.toException(), "");
                // The progress dialog is closed, but no error text is shown to the user.
                if (getActivity()== null || getActivity().isFinishing()) return;
                resetUi();
            }
        });
    }

    protected void resetUi() {
        // Closes only the progress dialog, while alerts stay until the user or onDestroy closes
        // them.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void safeDismissDialog() {
        // Dismisses each tracked dialog, even ones already closed, then empties the list so none
        // is dismissed twice.
        for ( Dialog d : mDialogs)
            d.dismiss();
        mDialogs.clear();
    }

    @Override
    public void onDestroy() {
        safeDismissDialog();
        // Removes the listener that waitForSuccess attached, so node changes stop reaching a
        // destroyed fragment.
        if (mPwdResetListener != null) {
            mPwdResetNode.removeEventListener(mPwdResetListener);
        }
        super.onDestroy();
    }
}
