package com.ixnenex.remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixnenex.remote.util.TokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {

    @Test
    public void storedTokenGoesStraightToRoomJoin() {
        TokenManager.saveAccessToken(RuntimeEnvironment.getApplication(), "stored-token");

        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoomJoinActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
