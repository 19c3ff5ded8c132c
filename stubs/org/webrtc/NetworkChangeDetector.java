// Stand-in for the WebRTC Android library's NetworkChangeDetector, written for this project (the real one needs native code).
package org.webrtc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Declares no methods, unlike the library's interface, which requires getCurrentConnectionType,
 * getActiveNetworkList and destroy.
 */
public interface NetworkChangeDetector {
    enum ConnectionType {
        /**
         * Lacks the library's 2G, 3G, 4G and 5G values.
         */
        CONNECTION_UNKNOWN, CONNECTION_ETHERNET, CONNECTION_WIFI, CONNECTION_UNKNOWN_CELLULAR,
        CONNECTION_BLUETOOTH, CONNECTION_VPN, CONNECTION_NONE
    }

    class IPAddress {
        public final byte[] address;

        public IPAddress(byte[] address) {
            this.address = address;
        }

        @Override
        public String toString() {
            try {
                return InetAddress.getByAddress(address).getHostAddress();
            } catch (UnknownHostException e) {
                return "?";
            }
        }
    }

    class NetworkInformation {
        public final String name;
        public final ConnectionType type;
        public final ConnectionType underlyingTypeForVpn;
        public final long handle;
        public final IPAddress[] ipAddresses;

        public NetworkInformation(String name, ConnectionType type, ConnectionType underlyingTypeForVpn,
                                  long handle, IPAddress[] ipAddresses) {
            this.name = name;
            this.type = type;
            this.underlyingTypeForVpn = underlyingTypeForVpn;
            this.handle = handle;
            this.ipAddresses = ipAddresses;
        }
    }

    interface Observer {
        void onConnectionTypeChanged(ConnectionType newConnectionType);

        void onNetworkConnect(NetworkInformation networkInfo);

        void onNetworkDisconnect(long networkHandle);

        void onNetworkPreference(List<ConnectionType> types, int preference);
    }
}
