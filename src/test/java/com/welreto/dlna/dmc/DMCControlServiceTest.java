/*
 * Checks DMCControlService's private rules by reflection: set() writes a private field, and call()
 * invokes a private method by its exact parameter types. The helpers next(), skips() and volume()
 * each write the fields the method under test reads and then call it, so every assertion fixes the
 * state first. Only the Wi-Fi lock test builds the service through Robolectric, so its create and
 * destroy run.
 */
package com.welreto.dlna.dmc;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.welreto.constants.IntentKeys;
import com.welreto.dlna.dmp.ContentItem;
import com.welreto.utils.MediaType;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules playback and volume rest on, read through the service's private members. */
@RunWith(RobolectricTestRunner.class)
public class DMCControlServiceTest {

    /**
     * Made with new, so no lifecycle method runs; the reflection tests need only its fields and
     * methods.
     */
    private final DMCControlService service = new DMCControlService();

    private void set(String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on DMCControlService itself, and a missing
        // name fails with NoSuchFieldException.
        Field field = DMCControlService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(service, value);
    }

    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // The types must match the declaration exactly, with int.class for an int parameter. An
        // exception thrown inside the method arrives wrapped in InvocationTargetException.
        Method method = DMCControlService.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(service, args);
    }

    @SuppressWarnings("unchecked")
    private Pair<ContentItem, Integer> next(PlayMode mode, int position) throws Exception {
        set("currentPlayMode", mode);
        set("currentPlayingItemPosition", position);
        // The result pairs the chosen item with its playlist index.
        return (Pair<ContentItem, Integer>) call("getNextItem", new Class<?>[] {int.class}, position);
    }

    private static ContentItem song(String id) {
        // A music track with one wav resource, which the play modes below treat as playable,
        // unlike the container at index 0.
        Item item = new Item(id, "Music", id, null, new DIDLObject.Class("object.item.audioItem.musicTrack"));
        item.addResource(new Res(new ProtocolInfo("http-get:*:audio/wav:*"), 1L, "http://box/" + id + ".wav"));
        return new ContentItem(item);
    }

    @Test
    public void nextItemFollowsThePlayMode() throws Exception {
        ContentItem folder = new ContentItem(new Container("Music/Old", "Music", "Old", null, new DIDLObject.Class("object.container"), 0));
        ContentItem one = song("one");
        ContentItem two = song("two");
        set("currentPlaylist", new ArrayList<>(Arrays.asList(folder, one, two)));

        assertSame(two, next(PlayMode.NORMAL, 1).first);
        // From the last item, NORMAL gives index 3, one past the end, with a null item.
        assertEquals(Integer.valueOf(3), next(PlayMode.NORMAL, 2).second);
        assertNull(next(PlayMode.NORMAL, 2).first);
        assertSame(one, next(PlayMode.REPEAT_ONE, 1).first);
        assertEquals(Integer.valueOf(1), next(PlayMode.REPEAT_ONE, 1).second);
        assertSame(two, next(PlayMode.REPEAT_ALL, 1).first);
        // the last item wraps to the first playable one, past the folder
        assertEquals(Integer.valueOf(1), next(PlayMode.REPEAT_ALL, 2).second);
        assertSame(one, next(PlayMode.REPEAT_ALL, 2).first);
        // Thirty draws: shuffle must pick index 1 or 2, never the folder at 0, and the item must
        // be the one at that index.
        for (int i = 0; i < 30; i++) {
            Pair<ContentItem, Integer> shuffled = next(PlayMode.SHUFFLE, 2);
            assertTrue(shuffled.second == 1 || shuffled.second == 2);
            assertSame(shuffled.second == 1 ? one : two, shuffled.first);
        }
        set("currentPlaylist", new ArrayList<ContentItem>());
        // An empty playlist gives no Pair at all, not a Pair with a null item.
        assertNull(next(PlayMode.REPEAT_ALL, 0));
        assertNull(next(PlayMode.SHUFFLE, 0));
    }

    private boolean skips(TransportState state, int current, int total, MediaType type) throws Exception {
        set("transportState", state);
        // The state goes into both the field and the argument, so the method sees the same value
        // whichever it reads.
        return (Boolean) call("shouldSkipToNext", new Class<?>[] {int.class, int.class, TransportState.class, MediaType.class},
                current, total, state, type);
    }

    @Test
    public void skipsToNextOnlyWhenASongOrVideoHasEnded() throws Exception {
        // Current position and total, in seconds. One second before the end skips and two seconds
        // before does not; a paused track or an image never skips.
        assertTrue(skips(TransportState.PLAYING, 3, 4, MediaType.MUSIC));
        assertTrue(skips(TransportState.STOPPED, 4, 4, MediaType.VIDEO));
        assertFalse(skips(TransportState.PLAYING, 2, 4, MediaType.MUSIC));
        assertFalse(skips(TransportState.PAUSED_PLAYBACK, 3, 4, MediaType.MUSIC));
        assertFalse(skips(TransportState.PLAYING, 3, 4, MediaType.IMAGE));
        // a track of two seconds or less counts as ended
        assertTrue(skips(TransportState.TRANSITIONING, 0, 2, MediaType.MUSIC));
    }

    private long volume(long current, DMCControlService.SetVolumeCommands command) throws Exception {
        set("currentVolume", (int) current);
        // The field is an int while the method returns a Long, hence the cast above and the
        // unboxing here.
        return (Long) call("getVolumeFromCommand", new Class<?>[] {DMCControlService.SetVolumeCommands.class}, command);
    }

    @Test
    public void volumeCommandsStayWithinTheBoxRange() throws Exception {
        // Steps are 3 and the result stays within 1 to 100: 98 + 3 = 101 gives 100, and 3 - 3 = 0
        // gives 1. MUTE gives 1 rather than 0, and SET returns the current volume unchanged.
        assertEquals(53, volume(50, DMCControlService.SetVolumeCommands.INCREASE));
        assertEquals(100, volume(98, DMCControlService.SetVolumeCommands.INCREASE));
        assertEquals(100, volume(100, DMCControlService.SetVolumeCommands.INCREASE));
        assertEquals(47, volume(50, DMCControlService.SetVolumeCommands.LOWER));
        assertEquals(1, volume(3, DMCControlService.SetVolumeCommands.LOWER));
        assertEquals(1, volume(1, DMCControlService.SetVolumeCommands.LOWER));
        assertEquals(100, volume(50, DMCControlService.SetVolumeCommands.MAX));
        assertEquals(1, volume(50, DMCControlService.SetVolumeCommands.MUTE));
        assertEquals(50, volume(50, DMCControlService.SetVolumeCommands.SET));
        // before any reading nothing is stepped from -1
        assertEquals(-1, volume(-1, DMCControlService.SetVolumeCommands.INCREASE));
        assertEquals(-1, volume(-1, DMCControlService.SetVolumeCommands.LOWER));
    }

    @Test
    public void wifiLockIsHeldFromPlayUntilPauseOrDestroy() throws Exception {
        ServiceController<DMCControlService> controller = Robolectric.buildService(DMCControlService.class).create();
        Field field = DMCControlService.class.getDeclaredField("lock");
        field.setAccessible(true);
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field.get(controller.get());
        // sendBroadcastSync delivers to the registered receivers before it returns, so the lock
        // can be asserted right after each broadcast.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(controller.get());
        Intent played = new Intent(IntentKeys.ON_PLAY_ACTION).putExtra(IntentKeys.IS_ERROR_INTENT, false);
        Intent paused = new Intent(IntentKeys.ON_PAUSE_ACTION).putExtra(IntentKeys.IS_ERROR_INTENT, false);

        // A pause before any play must not fail. Two plays followed by one pause leave the lock
        // released.
        broadcasts.sendBroadcastSync(paused);
        broadcasts.sendBroadcastSync(played);
        broadcasts.sendBroadcastSync(played);
        assertTrue(lock.isHeld());
        broadcasts.sendBroadcastSync(paused);
        assertFalse(lock.isHeld());
        broadcasts.sendBroadcastSync(played);
        // Destroying while playing releases the lock as well.
        controller.destroy();
        assertFalse(lock.isHeld());
    }
}
