/*
 * Checks that the main screen opens with an action bar backed by the toolbar, a navigation drawer
 * with more than two items, a visible bottom navigation bar and a visible alert button.
 */
package app.iggy.panicbutton2FreeVersion;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {

    @Test
    public void mainScreenOpensWithToolbarDrawerBottomBarAndAlertButton() {
        MainActivityWithNavDrawer activity = Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertTrue(toolbar.isShown());
        assertNotNull((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().size() > 2);
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        assertTrue(bottom.isShown());
        FloatingActionButton fab = activity.findViewById(R.id.fab_alert);
        assertTrue(fab.isShown());
    }
}
