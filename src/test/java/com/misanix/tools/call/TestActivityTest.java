/*
 * Checks that TestActivity, once taken through setup, shows each of its eight call and permission
 * buttons with a non-empty label, and that its onCreate leaves CallModuleConfig.callTimeout at
 * 60000000.
 */
package com.misanix.tools.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.misanix.tools.call.helper.CallModuleConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void startsWithItsEightButtons() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        int[] ids = {R.id.btnVideoCallIn, R.id.btnVideoCallOut, R.id.btnVoiceCallIn, R.id.btnVoiceCallOut,
                R.id.btnWakeupVoiceCallIn, R.id.btnHasOverlayPermission, R.id.btnVoiceLongPublish, R.id.btnVideoLongPublish};
        for (int id : ids) {
            Button button = activity.findViewById(id);
            // isShown requires the button and every ancestor to be visible and attached, so a
            // hidden container would also fail this check.
            assertTrue(button.isShown());
            assertTrue(button.getText().length() > 0);
        }
        // The second init in onCreate wins.
        assertEquals(60000000, CallModuleConfig.callTimeout);
    }
}
