/*
 * Shows a login dialog that sends the entered username and password to the server and, on success,
 * stores the returned authentication token and the username in AppPreferences. onCreateDialog
 * wires the fields and buttons and fills the username field's suggestions from saved credentials.
 * attemptLogin validates the input, locks the buttons, spins a progress indicator and starts a
 * LoginRequest whose callbacks unlock the UI and either show an error or finish the login. After a
 * successful login the credentials are saved through LoginCredentialsDAO so they appear as
 * suggestions next time. onAttach keeps the host activity as listener when it implements
 * LoginDialogListener.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.config.SettingRecord;
import com.beardedhen.formhatcher.db.LoginCredentialsDAO;
import com.beardedhen.formhatcher.server.requests.login.BaseLoginResponse;
import com.beardedhen.formhatcher.server.requests.login.LoginRequest;
import com.formsonmobile.lite.custom.R;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LoginDialog extends DialogFragment {

    /**
     * To be implemented by any parent container which requires notification of events
     */
    public interface LoginDialogListener {
        /**
         * Called after the token and username have been stored; the dialog then dismisses itself.
         */
        public void onLoginSucceeded();
        public void onLoginDismissed();
    }

    private static final String dialogTag = "DIALOG_LOGON";
    /**
     * Response header whose presence on a 400 reply makes the failure path show the
     * bad-credentials message.
     */
    private static final String authenticateHeader = "Www-Authenticate";
    /**
     * Null unless the host activity implements LoginDialogListener; when null, a successful login
     * still stores the token but the dialog is not dismissed.
     */
    private LoginDialogListener listener;
    /**
     * These views are looked up in onCreateDialog and used by attemptLogin and the request
     * callbacks, so those run only after the dialog has been created.
     */
    private AutoCompleteTextView usernameField;
    private EditText passwordField;
    private TextView errorText;
    private ImageView progressIndicator;
    private Button cancelButton;
    private Button loginButton;

    /**
     * Committing with commitAllowingStateLoss means a call made after the activity has saved its
     * state does not throw IllegalStateException, though the dialog may then not be restored.
     */
    public static void show(FragmentActivity fm) {
        LoginDialog newFragment = LoginDialog.newInstance();
        FragmentTransaction transaction = fm.getSupportFragmentManager().beginTransaction();
        transaction.add(newFragment, dialogTag);
        transaction.commitAllowingStateLoss();
    }

    public static LoginDialog newInstance() {
        return new LoginDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof LoginDialogListener) {
            listener = (LoginDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.login_dialog);

        // Back press or an outside touch can close the dialog.
        setCancelable(true);

        usernameField = (AutoCompleteTextView) dialog.findViewById(R.id.login_username);
        passwordField = (EditText) dialog.findViewById(R.id.login_password);

        LoginCredentialsDAO dao = new LoginCredentialsDAO(getActivity());

        // Loads every saved credential record for the username drop-down; if the query fails the
        // error is logged and the dialog opens without suggestions.
        try {
            List<SettingRecord> allCredentials = dao.getAll();
            LoginCredentialsAdapter adapter = new LoginCredentialsAdapter(getActivity(), R.layout.dropdown_cell, allCredentials);
            usernameField.setAdapter(adapter);
        } catch (SQLException e) {
            Log.e("FormsOnMobile", "Failed to get saved login credentials", e);
        }

        errorText = (TextView) dialog.findViewById(R.id.login_error);
        progressIndicator = (ImageView) dialog.findViewById(R.id.login_progress_indicator);

        cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        loginButton = (Button) dialog.findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        return dialog;
    }

    /**
     * Reads both fields; if either is empty it only shows the enter-credentials message and sends
     * nothing. Otherwise it hides the old error, disables both buttons and starts the spinner so
     * the user cannot cancel or resend while the request runs; each callback below undoes those
     * steps first.
     */
    private void attemptLogin() {

        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

            errorText.setVisibility(View.GONE);
            loginButton.setEnabled(false);
            cancelButton.setEnabled(false);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_animation);
            progressIndicator.startAnimation(animation);
            progressIndicator.setVisibility(View.VISIBLE);

            // clear any previous token before logging in
            AppPreferences.setAuthenticationToken(getActivity(), null);

            // A successful result is cast to BaseLoginResponse in responseSuccess, so this request
            // has to deliver that type.
            LoginRequest request = new LoginRequest(getActivity(), username, password);
            new RemoteRequestHandler<>().processRequest(getActivity(), request, new RemoteResponseListener() {

                @Override
                public void responseSuccess(Object result) {
                    handleResponse((BaseLoginResponse) result);
                }

                public void handleResponse(BaseLoginResponse response) {

                    progressIndicator.clearAnimation();
                    progressIndicator.setVisibility(View.GONE);
                    loginButton.setEnabled(true);
                    cancelButton.setEnabled(true);

                    // a null response or missing token is shown as a server error
                    if (response != null && !TextUtils.isEmpty(response.getAuthenticationToken())) {
                        // Token and username are stored only here; the token was cleared before
                        // the request, so a rejected or failed login leaves no token stored.
                        AppPreferences.setAuthenticationToken(getActivity(), response.getAuthenticationToken());
                        AppPreferences.setCurrentUsername(getActivity(), username);
                    } else {
                        showError(R.string.login_error_server_error);
                        return;
                    }

                    // Dismissal depends on a listener being present, but saveCredentials runs
                    // either way, always after the token has been stored.
                    if (listener != null) {
                        listener.onLoginSucceeded();
                        dismiss();
                    }

                    saveCredentials();
                }

                @Override
                public void responseFailure(RemoteRequestFailureParams params) {
                    // Restores the UI as handleResponse does, then shows the generic server error
                    // as a default that the checks below may overwrite.
                    progressIndicator.clearAnimation();
                    progressIndicator.setVisibility(View.GONE);
                    loginButton.setEnabled(true);
                    cancelButton.setEnabled(true);
                    showError(R.string.login_error_server_error);

                    // Checks run in order: connection error, then authentication error, then a 400
                    // status. A 400 reply carrying the authenticate header shows bad credentials,
                    // while a 400 without it, or a 500, keeps the server-error text.
                    if (params != null) {

                        if (params.isConnectionError()) {
                            // show timeout description
                            showError(R.string.login_error_server_timeout);
                        } else if (params.isAuthenticationError()) {
                            showError(R.string.login_error_bad_credentials);
                        } else if (params.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                            if (params.getResponseHeaders() != null && params.getResponseHeaders().containsKey(authenticateHeader)) {
                                showError(R.string.login_error_bad_credentials);
                            }
                        }
                    }
                }
            }, new JSONSerialiser(), true, true);

        } else {
            errorText.setText(R.string.login_error_enter_credentials);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces whatever message was shown, so the last call wins; the failure path relies on this
     * to narrow its default error.
     */
    private void showError(int messageRes) {
        errorText.setText(messageRes);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the fields again instead of reusing the values sent, and saves only when both are
     * non-empty. A write failure is logged and otherwise ignored, so it does not affect the
     * completed login.
     */
    private void saveCredentials() {

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

            // The username becomes the record key, which the drop-down shows and filters on.
            SettingRecord credentials = new SettingRecord(username, password);
            LoginCredentialsDAO dao = new LoginCredentialsDAO(getActivity());

            try {
                dao.add(credentials);
            } catch (SQLException e) {
                Log.e("FormsOnMobile", "Failed to save loging credentials", e);
            }
        }
    }

    private void forgetCredentials() {

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

            SettingRecord credentials = new SettingRecord(username, password);
            LoginCredentialsDAO dao = new LoginCredentialsDAO(getActivity());

            try {
                dao.delete(credentials);
            } catch (SQLException e) {
                Log.e("FormsOnMobile", "Failed to forget loging credentials", e);
            }
        }
    }

    /**
     * Drop-down adapter for the username field that keeps every saved record in allCredentials and
     * exposes only those matching the typed prefix. No list is handed to super, so the adapter's
     * own items start empty until publishResults fills them; getView reads the cell text from
     * filteredCredentials at the same position.
     */
    private static class LoginCredentialsAdapter extends ArrayAdapter<SettingRecord> {

        private List<SettingRecord> allCredentials;
        private List<SettingRecord> filteredCredentials;
        /**
         * Layout for each drop-down cell; its root must be a TextView because getView casts the
         * inflated view to one.
         */
        private int layoutResId;

        public LoginCredentialsAdapter(Context context,
                                       int textViewResourceId,
                                       List<SettingRecord> allPersistedCredentials) {

            super(context, textViewResourceId);
            this.allCredentials = allPersistedCredentials;
            this.layoutResId = textViewResourceId;
            this.filteredCredentials = new ArrayList<>();
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as is; otherwise a new one is inflated with no parent.
            View v = convertView;
            TextView cellText = (TextView) v;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutResId, null);
                cellText = (TextView) v;
            }

            // Only the record key, the username, is shown in the cell.
            cellText.setText(filteredCredentials.get(position).getKey());

            return v;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Returned by getFilter; the Filter base class runs performFiltering on a worker thread
         * and publishResults on the UI thread.
         */
        Filter filter = new Filter() {

            /**
             * Convert the filtered object back to a string (i.e just the username)
             */
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a suggestion puts only the username into the field, not the whole
                // record.
                return toDisplayString(resultValue);
            }

            public String toDisplayString(Object resultValue) {
                return (resultValue != null) ? ((SettingRecord) resultValue).getKey() : null;
            }

            /**
             * Find all credentials whose username starts with the entered string
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults;

                // With nothing to filter on, empty results are returned
                if (constraint != null) {

                    ArrayList<SettingRecord> retval = new ArrayList<>();
                    for (SettingRecord settingRecord : allCredentials) {

                        // Case-insensitive prefix test on the key: typing "Ad" matches keys
                        // "admin" and "ADA" but not "load".
                        if (settingRecord.getKey().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            retval.add(settingRecord);
                        }
                    }

                    filterResults = new FilterResults();
                    filterResults.values = retval;
                    // count mirrors the list size so publishResults can tell whether anything
                    // matched.
                    filterResults.count = retval.size();
                } else {
                    filterResults = new FilterResults();
                }

                return filterResults;
            }


            /**
             * Update adapter with filtered credentials
             */
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence contraint, FilterResults filterResults) {

                filteredCredentials = (ArrayList<SettingRecord>) filterResults.values;

                // Only a non-empty result clears and refills the adapter's items before the
                // drop-down is told to refresh.
                if (filterResults != null && filterResults.count > 0) {
                    clear();

                    for (SettingRecord filteredCredential : filteredCredentials) {
                        add(filteredCredential);
                    }

                    notifyDataSetChanged();
                }
            }
        };
    }
}
