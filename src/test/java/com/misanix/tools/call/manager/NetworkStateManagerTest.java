/*
 * Checks that NetworkStateManager, once TestActivity has started it, tells a new listener the
 * current state and then each capability change, loss and new network, and that stopListening
 * unregisters its callback. The Robolectric ConnectivityManager shadow never fires callbacks
 * itself, so the test first sets the shadow state a real change would leave and then calls every
 * registered callback by hand in that order.
 */
package com.misanix.tools.call.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.misanix.tools.call.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Network state listening started by TestActivity. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateManagerTest {

    /**
     * Every reported network carries the internet capability, so only the transport differs
     * between events.
     */
    private static NetworkCapabilities internetOver(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return caps;
    }

    @Test
    public void reportsTheCurrentStateThenEachChangeUntilStopped() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        // Wi-Fi is set before TestActivity starts listening, so it is the state the listener
        // receives on registration.
        shadowOf(cm).setNetworkCapabilities(network, internetOver(NetworkCapabilities.TRANSPORT_WIFI));
        Robolectric.buildActivity(TestActivity.class).setup();
        // Taken after start-up so the count after stopListening can be compared against it.
        int callbacks = shadowOf(cm).getNetworkCallbacks().size();

        List<String> events = new ArrayList<>();
        // Each report is recorded as type and connected flag, e.g. "2 true".
        NetworkStateManager.NetworkStateListener listener = (type, connected) -> events.add(type + " " + connected);
        NetworkStateManager.getInstance().addListener(listener);

        NetworkCapabilities cellular = internetOver(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(network, cellular);
        // Every registered callback is called, since the shadow may also hold callbacks that do
        // not belong to the manager.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, cellular);
        }
        // The active network info is cleared before onLost so the manager finds no network at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // Setting ethernet network info changes what getActiveNetwork returns, so the new network
        // gets its own capabilities.
        Network ethernet = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(ethernet, internetOver(NetworkCapabilities.TRANSPORT_ETHERNET));
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(ethernet));
        // The initial Wi-Fi state comes first, then cellular, the loss with type -1, and ethernet.
        assertEquals(List.of("1 true", "2 true", "-1 false", "3 true"), events);

        NetworkStateManager.getInstance().stopListening();
        // stopListening must unregister exactly one callback.
        assertEquals(callbacks - 1, shadowOf(cm).getNetworkCallbacks().size());
        // The manager is a singleton, so the listener is removed to keep it out of other tests.
        NetworkStateManager.getInstance().removeListener(listener);
    }
}
