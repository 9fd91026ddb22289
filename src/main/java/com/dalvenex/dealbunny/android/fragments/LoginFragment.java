/*
 * Lets a user sign in with a username and password or through Facebook, and offers static helpers
 * that other screens call to demand a login or a guest name. Password login goes straight to
 * MainActivity.apiClient.userLogin, while Facebook login runs the SDK LoginButton, then a Graph
 * "me" request for id, name and email, then apiClient.userFacebookLogin. Both server paths parse
 * the JSON reply into a LoginResponse, call userDao.deleteAll and hand the data to
 * MainActivity.doLogin. The CallbackManager made in onCreate must receive this fragment's
 * onActivityResult for the Facebook callback to fire. The register and vergessen links replace
 * this fragment through the activity's DealbunnyFragmentManager.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.dalvenex.dealbunny.android.DealbunnyFragmentManager;
import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.network.LoginResponse;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    /**
     * Used by the server failure callbacks, while TAG is used when the Graph reply cannot be read.
     */
    final String LOGTAG = "LOGIN";

    /**
     * Tag passed with each LoginFragment transaction started from the static dialogs below.
     */
    public static final String FRAGMENT_TAG = "LoginFragment";
    private static final String TAG = LoginFragment.class.getSimpleName();

    private EditText username;
    private EditText password;
    private Button loginButton;
    private TextView vergessen;
    private TextView register;
    private RelativeLayout fbLoginContainer;
    private LoginButton fbLogin;
    private ProgressBar progressBar;
    /**
     * Created in onCreate so it exists before onCreateView registers the Facebook callback on it;
     * onActivityResult feeds it the login result.
     */
    private CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        username = (EditText) view.findViewById(R.id.login_username);
        password = (EditText) view.findViewById(R.id.login_passwort);
        loginButton = (Button) view.findViewById(R.id.login_login);
        vergessen = (TextView) view.findViewById(R.id.login_vergessen);
        register = (TextView) view.findViewById(R.id.login_registrieren);
        fbLoginContainer = (RelativeLayout) view.findViewById(R.id.login_fb_container);
        fbLogin = (LoginButton) view.findViewById(R.id.login_fb_icon);
        // The custom background replaces the SDK button's look, and clearing the compound
        // drawables removes its built-in icon so only that image shows.
        fbLogin.setBackgroundResource(R.drawable.facebook_100);
        fbLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        progressBar = (ProgressBar) view.findViewById(R.id.login_progressBar);
        progressBar.setVisibility(View.GONE);

        // The email permission is needed because the Graph callback reads the "email" field, which
        // getString cannot find if the permission was not granted.
        fbLogin.setReadPermissions("email");
        // Binding the button to this fragment makes the Facebook login result arrive in this
        // fragment's onActivityResult.
        fbLogin.setFragment(this);
        fbLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                requestFacebookProfileAndLogin(loginResult);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });
        // Taps anywhere on the surrounding container are forwarded to the LoginButton, so they
        // start the same Facebook flow.
        fbLoginContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fbLogin.performClick();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both fields must be non-empty; text made only of spaces counts as non-empty and
                // is sent unchanged.
                if (username.getText().toString().length() > 0 && password.getText().toString().length() > 0) {
                    login(username.getText().toString(), password.getText().toString());
                } else {
                    Toast.makeText(getActivity(), R.string.login_toast_please_enter_name_and_pw, Toast.LENGTH_SHORT).show();
                }
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The instanceof check guards the cast; if the host activity does not implement
                // the interface, the click does nothing.
                if(getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager){
                    DealbunnyFragmentManager.FragmentTransactionSettings settings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                    settings.setAddToBackStack(true);
                    // Register gets the fixed tag "RegisterFragment", while the transaction
                    // opening ForgotPasswordFragment sets no tag.
                    settings.setFragmentTag("RegisterFragment");
                    ((DealbunnyFragmentManager.IDealbunnyFragmentManager) getActivity()).getDealbunnyFragmentManager()
                            .replaceFragment(new RegisterFragment(), settings);
                }

            }
        });

        vergessen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() instanceof DealbunnyFragmentManager.IDealbunnyFragmentManager){
                    DealbunnyFragmentManager.FragmentTransactionSettings settings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                    settings.setAddToBackStack(true);
                    ((DealbunnyFragmentManager.IDealbunnyFragmentManager) getActivity()).getDealbunnyFragmentManager()
                            .replaceFragment(new ForgotPasswordFragment(), settings);
                }

            }
        });

        return view;
    }

    /**
     * Sends the credentials to MainActivity.apiClient and handles the asynchronous reply in the
     * two callbacks below; it is public, so it can also be called without going through the
     * button's empty-field check.
     */
    public void login(String user, String pw) {
        if(loginButton != null){
            // Disabled while a request is pending so repeated taps send no second request; every
            // path through success and failed re-enables it.
            loginButton.setEnabled(false);
        }
        // Kept final so both callbacks can cancel this toast once a reply arrives.
        final Toast sendingToast = Toast.makeText(getActivity(), R.string.try_to_login, Toast.LENGTH_SHORT);
        sendingToast.show();
        MainActivity.apiClient.userLogin(user, pw, new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject response) {
                try {
                    LoginResponse lResponse = JacksonUtil.fromString(response.toString(), LoginResponse.class);
                    // A reply that parses to null goes to failed with code 1, which cancels the
                    // toast and re-enables the button; the return keeps doLogin from running with
                    // null data.
                    if (lResponse == null) {
                        failed(1, new RuntimeException("LoginResponse is null"), null);
                        return;
                    }
                    // deleteAll runs before doLogin receives the new user data.
                    MainActivity.userDao.deleteAll();
                    sendingToast.cancel();
                    Toast.makeText(getActivity(), R.string.login_toast_success, Toast.LENGTH_SHORT).show();
                    // If the host is not MainActivity, the success toast still shows but doLogin
                    // is never called.
                    if (getActivity() instanceof MainActivity){
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.doLogin(lResponse.getData(),"login");
                    }
                } catch (Exception e) {
                    // Any exception from parsing or doLogin ends here with a failure toast, and
                    // the button is still re-enabled after the catch.
                    Log.e("DEALBUNNY:", "ERROR: " + e);
                    Toast.makeText(getActivity(), R.string.login_toast_failed, Toast.LENGTH_SHORT).show();
                }
                if(loginButton != null){
                    loginButton.setEnabled(true);
                }
            }

            @Override
            public void failed(int errorCode, Exception e, Object result) {
                sendingToast.cancel();
                Toast.makeText(getActivity(), R.string.login_toast_failed, Toast.LENGTH_SHORT).show();
                Log.e(LOGTAG, e.getLocalizedMessage());
                if(loginButton != null) {
                    loginButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Fetches the Facebook profile with the access token from the finished SDK login, then passes
     * id, email and name to loginWithFacebook.
     */
    private void requestFacebookProfileAndLogin(LoginResult loginResult) {
        {
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    try {
                        // getString throws JSONException when a field is absent, for example email
                        // when it was not granted; the catch below only logs it, so
                        // loginWithFacebook is not called and no toast appears.
                        String userId = object.getString("id");
                        String name = object.getString("name");
                        String email = object.getString("email");
                        loginWithFacebook(userId, email, name);
                    } catch (JSONException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            });
            Bundle parameters = new Bundle();
            // Limits the "me" request to the three fields read in onCompleted.
            parameters.putString("fields", "id,name,email");
            request.setParameters(parameters);
            // Returns at once; onCompleted runs later, when the Graph reply arrives.
            request.executeAsync();
        }
    }

    /**
     * Shows the progress bar instead of disabling a button; both callbacks hide it again, and a
     * null parse result goes through failed, which hides it before the return.
     */
    private void loginWithFacebook(final String userId, final String email, final String realName) {
        progressBar.setVisibility(View.VISIBLE);
        MainActivity.apiClient.userFacebookLogin(userId, email, realName, new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject response) {
                try {
                    LoginResponse lResponse = JacksonUtil.fromString(response.toString(), LoginResponse.class);
                    if (lResponse == null) {
                        failed(1, new RuntimeException("LoginResponse is null"), null);
                        return;
                    }
                    MainActivity.userDao.deleteAll();
                    Toast.makeText(getActivity(), R.string.login_toast_success, Toast.LENGTH_SHORT).show();
                    if (getActivity() instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.doLogin(lResponse.getData(), "login");
                    }
                } catch (Exception e) {
                    // On an exception only this log entry is written; the progress bar is still
                    // hidden after the catch.
                    Log.e("DEALBUNNY:", "ERROR: " + e);
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void failed(int errorCode, Exception e, Object result) {
                Toast.makeText(getActivity(), R.string.login_toast_failed, Toast.LENGTH_SHORT).show();
                Log.e(LOGTAG, e.getLocalizedMessage());
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // action_title is a static view on MainActivity that several screens share, so the title
        // is set again on each resume.
        MainActivity.action_title.setText(R.string.title_login_fragment);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the fragment leaves the foreground so it does not stay open
        // over the next screen.
        InputMethodManager inputManager =
                (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentFocusedView = getActivity().getCurrentFocus();
        // With no focused view there is no window token to pass, so there is nothing to hide.
        if (currentFocusedView == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(
                currentFocusedView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to the CallbackManager is what triggers the FacebookCallback registered in
        // onCreateView.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when a user is logged in or a non-empty guest name is stored; otherwise it
     * shows the choice dialog and returns false at once, because the dialog does not block, so the
     * caller should stop and let the user try again. A stored guest name of "" counts as none.
     */
    public static boolean requestLoginOrGuestName(final MainActivity context) {
        boolean userLoggedIn = MainActivity.apiClient.isUserLoggedIn();
        String guestName = MainActivity.apiClient.getGuestName();
        boolean guestNameExists = guestName != null && !guestName.isEmpty();
        if(userLoggedIn || guestNameExists){
            return true;
        }
        showLoginOrGuestDialog(context);
        return false;
    }

    /**
     * Same as requestLoginOrGuestName, but a guest name is not enough: only a logged-in user
     * returns true.
     */
    public static boolean requestLogin(final MainActivity context) {
        boolean userLoggedIn = MainActivity.apiClient.isUserLoggedIn();
        if(userLoggedIn){
            return true;
        }
        showLoginDialog(context);
        return false;
    }

    /**
     * Item meaning follows the order of the login_or_guest_dialog_actions array: index 0 opens
     * LoginFragment on the back stack, index 1 opens the guest-name dialog, and any other index
     * does nothing.
     */
    public static AlertDialog showLoginOrGuestDialog(final MainActivity context) {
        String[] loginOrGuestItems = context.getResources().getStringArray(R.array.login_or_guest_dialog_actions);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.login_or_guest_dialog_title)
                .setItems(loginOrGuestItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Fragment loginFragment = new LoginFragment();
                                DealbunnyFragmentManager.FragmentTransactionSettings settings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                                settings.setFragmentTag(FRAGMENT_TAG);
                                settings.setAddToBackStack(true);
                                context.getDealbunnyFragmentManager().replaceFragment(loginFragment, settings);
                                break;
                            case 1:
                                showGuestNameDialog(context);
                                break;
                        }
                    }
                });
        return builder.show();
    }

    /**
     * Uses the same title as the login-or-guest dialog; only item 0, which opens LoginFragment,
     * triggers an action.
     */
    public static AlertDialog showLoginDialog(final MainActivity context) {
        String[] loginItems = context.getResources().getStringArray(R.array.login_dialog_actions);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.login_or_guest_dialog_title)
                .setItems(loginItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Fragment loginFragment = new LoginFragment();
                            DealbunnyFragmentManager.FragmentTransactionSettings settings = new DealbunnyFragmentManager.FragmentTransactionSettings();
                            settings.setFragmentTag(FRAGMENT_TAG);
                            settings.setAddToBackStack(true);
                            context.getDealbunnyFragmentManager().replaceFragment(loginFragment, settings);
                        }
                    }
                });
        return builder.show();
    }

    /**
     * Needs only a Context, so it can be shown from any screen; the negative button has no
     * listener and just closes the dialog.
     */
    public static AlertDialog showGuestNameDialog(final Context context) {
        final AppCompatEditText editText = new AppCompatEditText(context);
        editText.setHint(R.string.guestname_dialog_hint);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.guestname_dialog_title)
                .setView(editText)
                .setNegativeButton(R.string.guestname_dialog_negative, null)
                .setPositiveButton(R.string.guestname_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed before it is stored: "  abc  " becomes "abc", and text made only
                        // of spaces becomes "", which requestLoginOrGuestName then treats as no
                        // guest name.
                        String guestName = editText.getText().toString().trim();
                        MainActivity.apiClient.setGuestName(guestName);
                    }
                });
        return builder.show();
    }

}
