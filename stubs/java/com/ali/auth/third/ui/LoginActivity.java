// Stand-in for the shopping SDK's sign-in screen (com.ali.auth.third.ui.LoginActivity): a plain
// Activity; the app only tests for it with instanceof.
package com.ali.auth.third.ui;

import android.app.Activity;

public class LoginActivity extends Activity {
}
