/*
 * Device.server() runs once before the tests of the class, and the Device rule's launch() returns
 * the activity that the launcher opens. The test checks that the Application has already built its
 * static API client, its job manager and a SyncStats record, and that the landing screen shows the
 * phone field and the sign-up button.
 */
package com.alrerel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.Device;
import com.alrerel.android.R;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.common.SyncStats;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @org.junit.Rule
    public final Device d = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    @Test
    public void launcherShowsTheSignUpForm() throws Exception {
        Activity landing = d.launch();
        // the Application from the manifest, with its REST client, job manager and database
        assertNotNull(AlrerelApp.getApi());
        assertNotNull(AlrerelApp.getJobManager());
        // DBHelper.getById must find a SyncStats with id 1 right after launch, so that record has
        // to be made during startup.
        assertNotNull(DBHelper.getById(1, SyncStats.class));
        assertTrue(landing instanceof LandingActivity);
        EditText phone = landing.findViewById(R.id.phone_number);
        Button signUp = landing.findViewById(R.id.signup_user);
        assertTrue(phone.isShown());
        assertTrue(signUp.isShown());
        // The label is compared in English, so this depends on the strings of the default locale.
        assertEquals("Sign up", signUp.getText().toString());
    }
}
