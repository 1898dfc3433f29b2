package com.quamera.vcc.activities;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quamera.vcc.R;
import com.quamera.vcc.fragments.LogInFragment;
import com.quamera.vcc.fragments.LogInv22Fragment;

/**
 * The launcher: hosts the login screens in main_container. The login fragment is added once, on
 * first creation, and is not on the back stack.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState == null) {
            Fragment fragment = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new LogInFragment() : new LogInv22Fragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.main_container, fragment, fragment.getClass().getSimpleName())
                    .commit();
        }
    }
}
