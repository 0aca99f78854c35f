/*
 * Checks that the discovery list keeps a single selection when rows are recycled. Thirty jUPnP
 * remote devices fill a RecyclerView inside a 300-pixel-high Robolectric activity, and the first
 * row's check box is ticked. The list then scrolls to the end and back, so row 0 is bound to a
 * different view. Ticking row 1 must then clear row 0, and the adapter must report device 1 as
 * selected.
 */
package com.welreto.ui.adapters;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.welreto.R;
import com.welreto.dlna.dmp.DeviceItem;

import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryAdapterTest {

    private RecyclerView list;

    /**
     * Reads the check box of whichever holder is bound at that position now;
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
     * scroll there first.
     */
    private CheckBox box(int position) {
        return (CheckBox) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.discovery_element_check_box);
    }

    private void scrollTo(int position) {
        // scrollToPosition only asks for a layout, and idling the main looper runs it, so the
        // holders read next are the ones actually on screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewSelectionUnchecksTheOldOneAfterItsRowWasRecycled() throws Exception {
        List<DeviceItem> devices = new ArrayList<>();
        // Thirty rows are meant to overflow the 300-pixel list so row 0's view is reused
        // elsewhere, and assertNotSame below checks that this happened.
        for (int i = 0; i < 30; i++) {
            devices.add(new DeviceItem(new RemoteDevice(new RemoteDeviceIdentity(new UDN("box-" + i), 1800,
                    new URL("http://10.77.0.2/"), null, null)), "Box " + i));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        DiscoveryAdapter adapter = new DiscoveryAdapter(devices);
        list.setAdapter(adapter);
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        scrollTo(0);

        CheckBox first = box(0);
        first.performClick();
        scrollTo(29);
        scrollTo(0);
        // Row 0 now has a new view, so its checked state can only come from what the adapter
        // remembers, not from the clicked view.
        assertNotSame(first, box(0));
        assertTrue(box(0).isChecked());

        box(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box(0).isChecked());
        assertTrue(box(1).isChecked());
        // An identity check: the adapter must hand back the very DeviceItem object it was given.
        assertTrue(adapter.getItemSelected() == devices.get(1));
    }
}
