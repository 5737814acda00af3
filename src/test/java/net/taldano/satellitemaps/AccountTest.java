/*
 * Robolectric tests of signing in and out through the AGConnectAuth singleton. Its signed-in state
 * outlives a test, so each test starts signed out. The screens' click handlers are called
 * directly.
 */
package net.taldano.satellitemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.huawei.agconnect.auth.AGConnectAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void signedOut() {
        // Clears any user left by an earlier test in this run.
        AGConnectAuth.getInstance().signOut();
    }

    @Test
    public void signInNeedsPhoneAndPassword() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13800001234");
        // The click handlers ignore their View argument, so null is enough here.
        activity.onLoginClick(null);
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
        assertNull(AGConnectAuth.getInstance().getCurrentUser());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.et_password)).setText("secret");
        // With both fields filled, the user is set as soon as the call returns and the screen is
        // finishing.
        activity.onLoginClick(null);
        assertEquals("13800001234", AGConnectAuth.getInstance().getCurrentUser().getPhone());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userPageShowsTheUserAndSignsOut() {
        // The returned value is what the name field must show, since a user signed in this way has
        // no display name.
        String phone = TestSupport.signIn();
        UserActivity activity = Robolectric.setupActivity(UserActivity.class);
        assertEquals(phone, ((TextView) activity.findViewById(R.id.tv_nick_name)).getText().toString());
        activity.onLogoutClick(null);
        assertNull(AGConnectAuth.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
    }
}
