package com.dorverix.safevault;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dorverix.safevault.settings.Passcode_Setup_Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    @Test
    public void freshInstallOpensPasscodeSetup() {
        Navigation_Activity activity = Robolectric.buildActivity(Navigation_Activity.class).setup().get();
        assertEquals(Passcode_Setup_Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
