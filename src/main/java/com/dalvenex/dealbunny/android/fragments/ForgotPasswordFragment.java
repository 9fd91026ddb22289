/*
 * Shows a form that takes the user's email and asks the shared API client on MainActivity for a
 * password reset. The send button checks only that the field is not empty, then
 * startLostPasswordRequest calls userLostPassword and reports the result in a toast. The back link
 * passes control to the activity's own back handling. onResume puts this screen's title into
 * MainActivity's shared title view, and onPause hides the soft keyboard.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;

import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment {

    private EditText email;

    private Button send;
    private TextView back;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        email = (EditText) rootView.findViewById(R.id.forgotpassword_email);
        send = (Button) rootView.findViewById(R.id.forgotpassword_send);
        back = (TextView) rootView.findViewById(R.id.forgottpassword_back);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any text at all passes this check, even a single space, because no format check
                // is made here; the server's answer decides whether the address is accepted.
                if (email.getText().toString().length() > 0) {
                    // start lost password
                    startLostPasswordRequest(email.getText().toString());
                } else {
                    Toast.makeText(getActivity(), R.string.forgotPassword_toast_fill_in_all_fields, Toast.LENGTH_SHORT).show();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // action_title is a static view on MainActivity that other screens can also set, so the
        // title is written on every resume rather than once at creation.
        MainActivity.action_title.setText(R.string.title_forgotPassword_fragment);
    }

    @Override
    public void onPause() {
        super.onPause();

        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // getCurrentFocus returns null when nothing in the window has focus; then there is no
        // window token to pass, so the keyboard is left alone.
        View currentView = getActivity().getCurrentFocus();
        if (currentView != null) {
            inputManager.hideSoftInputFromWindow(currentView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * The reply decides the message: success true shows the server's own result.message text.
     * Success false, or a missing key or wrong type that throws, shows the generic not-correct
     * text. failed covers errors reported by the client with a separate toast.
     */
    private void startLostPasswordRequest(String email) {

        MainActivity.apiClient.userLostPassword(email, new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject jsonObject) {
                try {
                    if (jsonObject.getBoolean("success")) {
                        Toast.makeText(getActivity(), jsonObject.getJSONObject("result").getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.forgotPassword_error_not_correct, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("DEALBUNNY:", "ERROR: " + e);
                    Toast.makeText(getActivity(), R.string.forgotPassword_error_not_correct, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failed(int errorCode, Exception e, Object result) {
                Log.e("DEALBUNNY:", "ERROR: " + errorCode + " Exception:" + Log.getStackTraceString(e));
                Toast.makeText(getActivity(), R.string.forgotPassword_toast_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
