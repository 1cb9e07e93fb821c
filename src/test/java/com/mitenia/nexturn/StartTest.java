package com.mitenia.nexturn;

import static org.junit.Assert.assertEquals;

import com.mitenia.nexturn.fragments.LoginFragment;
import com.mitenia.nexturn.fragments.MonitorFragment;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startsIntoSignInThenHome() {
        startApp();
        waitFor(LoginFragment.class);
        account("ann@example.com", "secret1");
        signIn("ann@example.com", "secret1");
        assertEquals(MonitorFragment.class, screen().getClass());
    }
}
