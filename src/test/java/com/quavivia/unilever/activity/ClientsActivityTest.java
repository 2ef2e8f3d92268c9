package com.quavivia.unilever.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavivia.automatica.R;
import com.quavivia.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class ClientsActivityTest {

    @Test
    public void startShowsClientsScreen() {
        LaunchActivity activity = Start.launch();
        assertTrue(activity.getLastFragment() instanceof ClientsActivity);
        assertEquals(activity.getString(R.string.AutomaticaClients),
                activity.getLastFragment().getActionBar().getTitle());
    }
}
