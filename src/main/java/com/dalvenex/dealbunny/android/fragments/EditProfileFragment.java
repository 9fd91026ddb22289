/*
 * Fills a form with the stored user's display name and sends the nickname and passwords through
 * the API client's userEdit. On success it replaces the locally stored user with the one in the
 * response, refreshes the activity's login header and clears both password fields. The send button
 * is disabled while a request runs and re-enabled at the start of both callbacks. Logout is handed
 * to the hosting MainActivity. Resume sets the toolbar title and hides the logo, and pause hides
 * the keyboard.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.User;
import com.dalvenex.dealbunny.android.network.LoginResponse;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Changes the nickname and the password of the logged-in user, and logs out. Opened from the
 * profile.
 */
public class EditProfileFragment extends Fragment {

    private EditText nickname;
    private EditText password;
    private EditText confirmPassword;
    private Button send;
    private Button logout;

    public EditProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editprofile, container, false);

        nickname = (EditText) view.findViewById(R.id.editprofile_username);
        password = (EditText) view.findViewById(R.id.editprofile_password);
        confirmPassword = (EditText) view.findViewById(R.id.editprofile_confirm_password);
        send = (Button) view.findViewById(R.id.editprofile_send);
        logout = (Button) view.findViewById(R.id.editprofile_logout);

        // Only the first row is read; with an empty table the nickname field stays blank.
        List<User> users = MainActivity.userDao.loadAll();
        if (users.size() > 0) {
            nickname.setText(users.get(0).getDisplay_name());
        }

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPassword = password.getText().toString();
                String newPasswordRepeat = confirmPassword.getText().toString();
                // Both fields empty keeps the old password: userEdit then sends none.
                if (newPassword.length() == 0 && newPasswordRepeat.length() == 0) {
                    newPassword = null;
                    newPasswordRepeat = null;
                }
                // The nickname is always sent, even when the user left it unchanged.
                edit(nickname.getText().toString(), newPassword, newPasswordRepeat);
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // instanceof is also false when the fragment is detached and getActivity returns
                // null, so a late tap does nothing.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).logout();
                }
            }
        });

        return view;
    }

    private void edit(String newNickname, String newPassword, String newPasswordRepeat) {
        // Blocks a second tap from starting another request until one of the callbacks turns the
        // button back on.
        send.setEnabled(false);
        MainActivity.apiClient.userEdit(newNickname, newPassword, newPasswordRepeat, new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject response) {
                send.setEnabled(true);
                try {
                    LoginResponse lResponse = JacksonUtil.fromString(response.toString(), LoginResponse.class);
                    if (lResponse == null) {
                        // A null parse goes through failed with code 1, so the check for code 0
                        // there fails and the generic failure toast is shown.
                        failed(1, new RuntimeException("LoginResponse is null"), null);
                        return;
                    }
                    // Keeps the single user row and the menu header in step with the server.
                    User user = lResponse.getData();
                    // Deleting first leaves exactly one user row, whatever id the response's user
                    // has.
                    MainActivity.userDao.deleteAll();
                    MainActivity.userDao.insertOrReplace(user);
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).setLogin(user);
                    }
                    password.setText("");
                    confirmPassword.setText("");
                    Toast.makeText(getActivity(), R.string.toast_done, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // A parse or storage error is only logged: no toast appears and the password
                    // fields keep their text.
                    Log.e("DEALBUNNY:", "ERROR: " + e);
                }
            }

            @Override
            public void failed(int errorCode, Exception e, Object result) {
                send.setEnabled(true);
                Log.e("EDITPROFILE", Log.getStackTraceString(e));
                // The local check of the two passwords fails with code 0 and a message meant for
                // the user; transport failures carry their cause instead.
                if (errorCode == 0 && e.getCause() == null && e.getMessage() != null) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.editprofile_toast_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.action_title.setText(R.string.title_editprofile_fragment);
        MainActivity.action_title.setVisibility(View.VISIBLE);
        MainActivity.action_logo.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard left open by the form's text fields when the screen goes away.
        MainActivity.hideKeyboard(getActivity());
    }
}
