/*
 * Robolectric checks of Main's first screen and of the generated view-binding classes. A freshly
 * built Main has an action bar and its switch off, and it shows the not-running status and the
 * version text. Each binding inflates its layout and exposes the views the app uses.
 */
package com.calnorex.himp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.calnorex.himp.databinding.MainBinding;
import com.calnorex.himp.databinding.PrefContainerBinding;
import com.calnorex.himp.databinding.SendLogDialogBinding;
import com.calnorex.himp.databinding.ViewLogBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void launchesMainScreen() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(main.getSupportActionBar());
        SwitchCompat status = main.findViewById(R.id.status);
        assertFalse(status.isChecked());
        assertEquals("HIMP is not running", ((TextView) main.findViewById(R.id.himp_status_info)).getText().toString());
        // The version is compared literally, so this line must change with every version change.
        assertEquals("v1.6.0", ((TextView) main.findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    public void bindingsBindTheirLayouts() {
        Activity activity = Robolectric.buildActivity(Main.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        MainBinding main = MainBinding.inflate(inflater);
        // The root and the main field are the same view, so the layout's root element carries the
        // id main.
        assertSame(main.getRoot(), main.main);
        assertNotNull(main.toolbar);
        assertNotNull(PrefContainerBinding.inflate(inflater).prefs);
        ViewLogBinding log = ViewLogBinding.inflate(inflater);
        assertSame(log.getRoot(), log.main);
        assertNotNull(SendLogDialogBinding.inflate(inflater).enterCode);
    }
}
