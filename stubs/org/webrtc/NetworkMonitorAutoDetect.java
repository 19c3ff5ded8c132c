// Stand-in for the WebRTC Android library's NetworkMonitorAutoDetect, written for this project (the real one needs native code).
package org.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.List;

/** Follows the default network through ConnectivityManager and reports it to the observer. */
public class NetworkMonitorAutoDetect implements NetworkChangeDetector {
    private static final String TAG = "NetworkMonitorAutoDetect";

    private final NetworkChangeDetector.Observer observer;
    private final ConnectivityManager connectivityManager;
    /**
     * Only the default network is watched, where the library can also follow every network, so a
     * network that is not the default is never reported connected.
     */
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            observer.onNetworkConnect(information(network));
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            reportType(typeOf(capabilities));
        }

        @Override
        public void onLost(Network network) {
            observer.onNetworkDisconnect(network.getNetworkHandle());
            reportType(ConnectionType.CONNECTION_NONE);
        }
    };
    private ConnectionType lastType;
    private boolean registered;

    public NetworkMonitorAutoDetect(NetworkChangeDetector.Observer observer, Context context) {
        this.observer = observer;
        connectivityManager = context.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            return;
        }
        try {
            connectivityManager.registerDefaultNetworkCallback(callback);
            registered = true;
        } catch (RuntimeException e) {
            // e.g. SecurityException without ACCESS_NETWORK_STATE
            Logging.log(Logging.Severity.LS_WARNING, TAG, "cannot watch the network: " + e.getMessage());
        }
    }

    public void destroy() {
        if (registered) {
            registered = false;
            try {
                connectivityManager.unregisterNetworkCallback(callback);
            } catch (RuntimeException e) {
                Logging.log(Logging.Severity.LS_WARNING, TAG, "unregister failed: " + e.getMessage());
            }
        }
    }

    private synchronized void reportType(ConnectionType type) {
        if (type != lastType) {
            lastType = type;
            observer.onConnectionTypeChanged(type);
        }
    }

    private NetworkInformation information(Network network) {
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        LinkProperties link = connectivityManager.getLinkProperties(network);
        ConnectionType type = typeOf(caps);
        IPAddress[] addresses = new IPAddress[0];
        String name = "";
        if (link != null) {
            name = link.getInterfaceName() == null ? "" : link.getInterfaceName();
            List<LinkAddress> linkAddresses = link.getLinkAddresses();
            addresses = new IPAddress[linkAddresses.size()];
            for (int i = 0; i < addresses.length; i++) {
                addresses[i] = new IPAddress(linkAddresses.get(i).getAddress().getAddress());
            }
        }
        // A VPN's underlying type is always CONNECTION_UNKNOWN here, where the library reports the
        // type of the network beneath the VPN.
        ConnectionType underlying = type == ConnectionType.CONNECTION_VPN
                ? ConnectionType.CONNECTION_UNKNOWN : ConnectionType.CONNECTION_NONE;
        return new NetworkInformation(name, type, underlying, network.getNetworkHandle(), addresses);
    }

    private static ConnectionType typeOf(NetworkCapabilities caps) {
        if (caps == null) {
            return ConnectionType.CONNECTION_UNKNOWN;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return ConnectionType.CONNECTION_VPN;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return ConnectionType.CONNECTION_WIFI;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return ConnectionType.CONNECTION_ETHERNET;
        }
        // Every cellular network maps to this one value, where the library tells 2G to 5G apart by
        // the network subtype.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return ConnectionType.CONNECTION_UNKNOWN_CELLULAR;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return ConnectionType.CONNECTION_BLUETOOTH;
        }
        return ConnectionType.CONNECTION_UNKNOWN;
    }
}
