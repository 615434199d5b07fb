/*
 * Checks that signing in with the right password stores the user and selects the first garden, and
 * that logging a message with a percent sign does not throw.
 */
package com.normefen.apps.edyn;

import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LoginTest extends AppTest {

    @Test
    public void theRightPasswordSavesTheUserSyncsAndOpensTheDashboard() throws Exception {
        DashboardActivity dashboard = signIn();
        User user = User.currentUser(RuntimeEnvironment.getApplication());
        assertEquals("u-001", user.getUid());
        assertEquals("garden123", user.getPassword());
        assertNotNull(user.getFirebaseAuthToken());
        assertNotNull(EdynApp.getInstance().getCurrentGarden());
        assertEquals("g-001", EdynApp.getInstance().getCurrentGarden().getGid());
    }

    @Test
    public void aLogLineWithAPercentSignIsSentWithoutFailing() {
        // No assertion follows: the test passes if neither call throws with a percent sign in the
        // message and no format arguments.
        Timber.w("Moisture at 100%");
        Timber.e(new Exception("dry"), "Moisture at 0%");
    }
}
