package com.lanbefen.raajje;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginScreenTest extends AppTest {

    @Test
    public void launcherShowsLoginViewAndRequiresUsername() {
        ActivityLogin activity = launch(ActivityLogin.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_view).getVisibility());
        for (int id : new int[]{R.id.register_view, R.id.login_pin, R.id.login_finger, R.id.login_forgot, R.id.login_reset, R.id.login_activate}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Field required", ((EditText) activity.findViewById(R.id.edit_username)).getError().toString());
    }
}
