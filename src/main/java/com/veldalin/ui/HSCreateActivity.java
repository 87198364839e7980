/*
 * Collects an email and password for a new account and hands them on to the import screen. The
 * layout is set in onPrepareCheck and the listeners are wired in onCheckFinished, so the views
 * exist before initUI looks them up. Validation runs only when the create button is pressed; the
 * text watchers only clear an error once a field has content. A valid submission hides the
 * keyboard, starts HSImportActivity with the trimmed email and the password as typed, and records
 * a click metric.
 */
package com.veldalin.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.veldalin.R;
import com.veldalin.util.metrics.Metrics;

public class HSCreateActivity extends BaseActivity
{
    private static final String TAG = "MIGRATE/CREATE";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareCheck(Bundle savedInstanceState)
    {
        setContentView(R.layout.hs_create);
    }

    @Override
    public void onCheckFinished(Bundle savedInstanceState, boolean found)
    {
        // The view is counted only on a fresh start, not when the activity is recreated from saved
        // state.
        if(savedInstanceState==null)
        {
            Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
        }
        initUI();
    }

    private void initUI()
    {
        final EditText editEmail = (EditText)findViewById(R.id.edit_email);
        editEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                String email = editEmail.getText().toString();
                // Because of the trim check, whitespace-only input such as "   " counts as empty
                // and keeps the error.
                if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(email.trim()))
                {
                    editEmail.setError(null);
                }
            }
        });
        
        final EditText editPass = (EditText)findViewById(R.id.edit_pass);
        editPass.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                String pass = editPass.getText().toString();
                // Passwords are not trimmed, so even a single space clears the error.
                if(!TextUtils.isEmpty(pass))
                {
                    editPass.setError(null);
                }
            }
        });

        View button = findViewById(R.id.btn_create);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String email = editEmail.getText().toString();
                // Checks run in order: email, then an empty password, then password length. They
                // stop at the first failure, so only one field shows an error and takes focus.
                if(TextUtils.isEmpty(email) || TextUtils.isEmpty(email.trim()))
                {
                    editEmail.setError(getText(R.string.hs_error_empty));
                    editEmail.requestFocus();
                    return;
                }
                else
                {
                    String pass = editPass.getText().toString();
                    if(TextUtils.isEmpty(pass))
                    {
                        editPass.setError(getText(R.string.hs_error_empty));
                        editPass.requestFocus();
                        return;
                    }
                    else
                    {
                        int passLen = pass.length();
                        // Bounds are inclusive: lengths 4 to 32 pass, so a 3-character or a
                        // 33-character password is rejected.
                        if(passLen < 4 || passLen > 32)
                        {
                            editPass.setError(getText(R.string.hs_error_pass_len));
                            editPass.requestFocus();
                            return;
                        }
                        else
                        {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden through the email field's window token, which
                            // works for either field since both share the window.
                            imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
                            
                            Intent iImport = new Intent(HSCreateActivity.this, HSImportActivity.class);
                            // Only the email is trimmed; the password is passed exactly as
                            // entered.
                            iImport.putExtra(HSImportActivity.EXTRA_EMAIL, email.trim());
                            iImport.putExtra(HSImportActivity.EXTRA_PASS, pass);
                            startActivity(iImport);
                            Metrics.getInstance(getApplicationContext()).trackUIEvent(Metrics.UIAction.CLICK, "HS.CREATE_SIGNUP");
                        }
                    }
                }
            }
        });
    }
}
