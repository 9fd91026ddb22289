/*
 * Shows the registration form and turns a tap on send into a registration request through
 * MainActivity's shared API client. The input is checked first, in a fixed order, and only valid
 * input reaches register. The send button stays disabled while a request is pending, and both
 * callbacks enable it again. A successful answer is parsed into a LoginResponse whose data goes to
 * MainActivity.doLogin with "firstLogin". A failed one shows either the server's own text or a
 * generic toast. onResume and onPause adjust MainActivity's static action bar views and the
 * keyboard.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.network.LoginResponse;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;

import org.json.JSONObject;

/**
 * Creates an account. It is opened from the login screen under the tag "RegisterFragment", which
 * MainActivity.doLogin looks up to pop this screen and the login screen before the avatar upload.
 */
public class RegisterFragment extends Fragment {

    private EditText username;
    private EditText email;
    private EditText password;
    private EditText confirmPassword;
    private CheckBox agb;
    private Button send;
    private TextView back;

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        username = (EditText) view.findViewById(R.id.register_username);
        email = (EditText) view.findViewById(R.id.register_email);
        password = (EditText) view.findViewById(R.id.register_password);
        confirmPassword = (EditText) view.findViewById(R.id.register_confirm_password);
        agb = (CheckBox) view.findViewById(R.id.register_agb);
        send = (Button) view.findViewById(R.id.register_send);
        back = (TextView) view.findViewById(R.id.register_back_to_login);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String usernameText = username.getText().toString();
                String emailText = email.getText().toString();
                String passwordText = password.getText().toString();
                String confirmPasswordText = confirmPassword.getText().toString();

                // Checks run in order and only the first failing one shows a toast: with an empty
                // username and differing passwords, only the fill-in toast appears. Lengths are
                // not trimmed, so a single space counts as filled in.
                if (usernameText.length() == 0 || emailText.length() == 0
                        || passwordText.length() == 0 || confirmPasswordText.length() == 0) {
                    Toast.makeText(getActivity(), R.string.register_toast_fill_in_all_fields, Toast.LENGTH_SHORT).show();
                } else if (!passwordText.equals(confirmPasswordText)) {
                    Toast.makeText(getActivity(), R.string.register_toast_pw_not_same, Toast.LENGTH_SHORT).show();
                } else if (!agb.isChecked()) {
                    Toast.makeText(getActivity(), R.string.register_toast_agb, Toast.LENGTH_SHORT).show();
                } else {
                    // agb.isChecked() is always true here, since the branch before catches the
                    // unchecked case.
                    register(usernameText, emailText, passwordText, confirmPasswordText, agb.isChecked());
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen lies below this one on the back stack.
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    private void register(String user, String mail, String pw, String pwRepeat, boolean terms) {
        // Disabled so a second tap cannot send a second request while one is pending; each
        // callback enables it again.
        send.setEnabled(false);
        MainActivity.apiClient.userRegister(user, mail, pw, pwRepeat, terms, new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject response) {
                // Enabled before parsing, so the button comes back even when parsing or doLogin
                // throws.
                send.setEnabled(true);
                try {
                    LoginResponse lResponse = JacksonUtil.fromString(response.toString(), LoginResponse.class);
                    if (lResponse == null) {
                        // A null parse result goes through failed with code 1 and no cause, which
                        // shows the generic failure toast.
                        failed(1, new RuntimeException("LoginResponse is null"), null);
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.login_toast_success, Toast.LENGTH_SHORT).show();
                    // Also false when the fragment has no activity any more, since instanceof on
                    // null is false.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).doLogin(lResponse.getData(), "firstLogin");
                    }
                } catch (Exception e) {
                    // Errors here are only logged; the user sees no toast for them.
                    Log.e("DEALBUNNY:", "ERROR: " + e);
                }
            }

            @Override
            public void failed(int errorCode, Exception e, Object result) {
                send.setEnabled(true);
                Log.e("REGISTER", Log.getStackTraceString(e));
                // The server's error lines come as code 0 with the lines, joined by new lines, as
                // the message; transport failures carry their cause instead.
                String message = e.getMessage();
                // Example: code 0 with a two-line message and no cause shows both lines as the
                // toast. Code 1, a set cause, or an empty or null message shows
                // register_toast_failed instead.
                if (errorCode == 0 && e.getCause() == null && message != null && message.length() > 0) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.register_toast_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the title is set again after another screen
        // changed it.
        MainActivity.action_title.setText(R.string.title_register_fragment);
        MainActivity.action_title.setVisibility(View.VISIBLE);
        MainActivity.action_logo.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.hideKeyboard(getActivity());
    }
}
