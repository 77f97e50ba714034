/*
 * Launches the app with no stored user by passing null to app.launch, then checks that the screen
 * reached is LoginActivity and that it shows the text "English".
 */
package com.cynovia.commercial.sales.cvp.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cynovia.commercial.sales.cvp.AppRunner;
import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.ui.login.LoginActivity;

import org.junit.Test;

import java.util.List;

public class StartTest extends BackendTest {

    @Test
    public void startWithNoStoredUserReachesTheLoginScreen() {
        Activity screen = app.launch(null);

        assertEquals(LoginActivity.class, screen.getClass());
        List<String> texts = AppRunner.visibleTexts(screen);
        // texts.toString() is the failure message, so a failing run prints every visible text.
        assertTrue(texts.toString(), texts.contains("English"));
    }
}
