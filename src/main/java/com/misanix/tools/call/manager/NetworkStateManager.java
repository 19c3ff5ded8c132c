/*
 * Tracks device connectivity and pushes changes to registered listeners. init caches the
 * application context and ConnectivityManager and must come before startListening, which registers
 * a NetworkCallback on Android 7.0 and later or a CONNECTIVITY_ACTION broadcast receiver on older
 * versions. Both paths re-query the current type through getNetworkType and availability through
 * isNetworkAvailable, then fan the result out via dispatchNetworkChange. Listeners are held
 * weakly, so one no longer referenced elsewhere is dropped, and adding, removing and dispatching
 * are synchronized on the instance. A newly added listener immediately receives the current state.
 */
package com.misanix.tools.call.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.misanix.tools.call.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkStateManager {

    private abstract static class NetworkStateManagerHolder {
        private static final NetworkStateManager INSTANCE = new NetworkStateManager();
    }

    public static NetworkStateManager getInstance() {
        return NetworkStateManagerHolder.INSTANCE;
    }

    private NetworkStateManager() {
    }

    public interface NetworkStateListener {
        /**
         * networkType uses the codes returned by getNetworkType, with -1 meaning no network.
         */
        void onNetworkChanged(int networkType, boolean isConnected);
    }

    /**
     * Weak references mean the manager never keeps a listener alive; callers must hold their own
     * strong reference or the listener is cleared and silently skipped.
     */
    private final List<WeakReference<NetworkStateListener>> listeners = new ArrayList<>();
    private Context context;
    private ConnectivityManager connectivityManager;
    private ConnectivityReceiver receiver;
    // 兼容7.0+的新API
    private NetworkChangeCallback networkCallback;
    /**
     * Prevents double registration of the callback or receiver; it is read and written without
     * synchronization.
     */
    private boolean listening = false;

    /**
     * A null context throws immediately; until this runs, getNetworkType returns -1 and
     * isNetworkAvailable returns false.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Duplicates are not filtered, so a listener added twice receives every event twice. The
     * current state is delivered synchronously on the caller's thread while the lock is held.
     */
    public synchronized void addListener(NetworkStateListener listener) {
        if (listener == null) {
            return;
        }
        removeClearedListeners();
        listeners.add(new WeakReference<>(listener));
        notifyCurrentState(listener);
    }

    public synchronized void removeListener(NetworkStateListener listener) {
        if (listener == null) {
            return;
        }
        Iterator<WeakReference<NetworkStateListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            NetworkStateListener target = iterator.next().get();
            // Cleared entries on the way are removed too. Only the first matching entry is
            // removed, so a listener added twice keeps one registration.
            if (target == null || target == listener) {
                iterator.remove();
                if (target == listener) {
                    break;
                }
            }
        }
    }

    public void startListening() {
        // Called before init, this does nothing and leaves listening false, so a later call after
        // init still registers.
        if (listening || context == null) {
            return;
        }
        listening = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerNetworkCallback();
        } else {
            registerBroadcastReceiver();
        }

        Logger.debug("NetworkStateManager", "开始监听网络状态");
    }

    public void stopListening() {
        if (!listening || context == null) {
            return;
        }
        listening = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unregisterNetworkCallback();
        } else {
            unregisterBroadcastReceiver();
        }

        Logger.debug("NetworkStateManager", "停止监听网络状态");
    }

    /**
     * 返回值：-1 无网络，1 WiFi，2 移动网络，3 以太网，4 VPN，5 其他
     */
    public int getNetworkType() {
        if (connectivityManager == null) {
            return -1;
        }
        // 检查是否已连接网络
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                // 如果网络不可用，返回无网络
                return -1;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) {
                return -1;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return 1;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return 2;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return 3;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return 4;
            }
            return 5;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                // 如果网络不可用，返回无网络
                return -1;
            }
            int type = networkInfo.getType();
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    return 1;
                case ConnectivityManager.TYPE_MOBILE:
                    return 2;
                case ConnectivityManager.TYPE_ETHERNET:
                    return 3;
                case ConnectivityManager.TYPE_VPN:
                    return 4;
                default:
                    return 5;
            }
        }
    }

    public boolean isNetworkAvailable() {
        if (connectivityManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // Requires the INTERNET capability, which getNetworkType does not check, so a network
            // without it can report type 1 while this returns false.
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    private void registerBroadcastReceiver() {
        if (context == null) {
            return;
        }
        receiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    private void registerNetworkCallback() {
        if (connectivityManager == null) {
            return;
        }
        // Only networks offering the INTERNET capability trigger the callbacks below.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        networkCallback = new NetworkChangeCallback();
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    private void unregisterBroadcastReceiver() {
        if (context == null || receiver == null) {
            return;
        }
        // Unregistering something not registered throws; the error is logged and the field is
        // cleared either way, so a later start registers afresh.
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger.error("NetworkStateManager", "注销 BroadcastReceiver 失败: " + e.getMessage());
        }
        receiver = null;
    }

    private void unregisterNetworkCallback() {
        if (connectivityManager == null || networkCallback == null) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
            Logger.error("NetworkStateManager", "注销 NetworkCallback 失败: " + e.getMessage());
        }
        networkCallback = null;
    }

    private void notifyCurrentState(NetworkStateListener listener) {
        if (listener == null) {
            return;
        }
        int type = getNetworkType();
        boolean connected = isNetworkAvailable();
        listener.onNetworkChanged(type, connected);
    }

    private void removeClearedListeners() {
        Iterator<WeakReference<NetworkStateListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
    }

    // Synchronized with add and remove: this runs on the connectivity thread.
    private synchronized void dispatchNetworkChange(int type, boolean connected) {
        removeClearedListeners();
        // Listeners run while the lock is held, on whichever thread delivered the connectivity
        // event.
        for (WeakReference<NetworkStateListener> reference : listeners) {
            NetworkStateListener listener = reference.get();
            if (listener != null) {
                listener.onNetworkChanged(type, connected);
            }
        }
    }

    private class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Logger.debug("NetworkStateManager", "网络可用: " + network);
            int type = getNetworkType();
            dispatchNetworkChange(type, true);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            Logger.debug("NetworkStateManager", "网络能力变化: " + networkCapabilities);
            int type = getNetworkType();
            dispatchNetworkChange(type, true);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Logger.debug("NetworkStateManager", "网络丢失: " + network);
            // Losing one network does not mean going offline: if WiFi is lost while cellular
            // remains active, this reports type 2 with connected true.
            boolean connected = isNetworkAvailable();
            int type = connected ? getNetworkType() : -1;
            dispatchNetworkChange(type, connected);
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any other action that reaches this receiver.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                int type = getNetworkType();
                boolean connected = isNetworkAvailable();
                Logger.debug("NetworkStateManager", "网络状态变化: type=" + type + ", connected=" + connected);
                dispatchNetworkChange(type, connected);
            }
        }
    }
}
