package com.sdk.defigard.demoapp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * NetworkMonitor - 인터넷 연결 상태 모니터링 클래스
 * 
 * 이 클래스는 실제 인터넷 연결 상태를 확인합니다.
 * 
 * 주요 기능:
 * - ConnectivityManager를 사용한 실시간 네트워크 상태 감지
 * - 호스트 도달 테스트를 통한 실제 인터넷 연결 확인
 * - 네트워크 타입 변화 감지 (WiFi ↔ Mobile Data)
 */
public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";
    
    // 인터넷 연결 확인을 위한 테스트 서버들
    private static final String[] TEST_HOSTS = {
        "8.8.8.8",          // Google DNS
        "1.1.1.1",          // Cloudflare DNS
        "api.example"       // 앱 서버
    };
    
    private Context context;
    private ConnectivityManager connectivityManager;
    private NetworkCallback networkCallback;
    private ExecutorService executorService;
    private NetworkConnectionListener connectionListener;
    
    // 현재 연결 상태 추적
    // volatile: the callback thread and the executor thread both set it.
    private volatile boolean isConnected = false;
    private boolean isMonitoring = false;
    
    /**
     * 네트워크 연결 상태 변화를 알리는 리스너 인터페이스
     */
    public interface NetworkConnectionListener {
        void onInternetConnected();
        void onInternetDisconnected();
        void onNetworkChanged(String networkType);
    }
    
    /**
     * NetworkCallback 구현 클래스
     */
    private class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            // The 1 s sleep runs on the single executor thread, holding up any checks queued
            // behind it. checkInternetConnectivity then queues the reachability test after them.
            Log.d(TAG, "Network became available: " + network);
            // 네트워크가 사용 가능해지면 약간의 지연 후 인터넷 연결 확인
            executorService.execute(() -> {
                try {
                    Thread.sleep(1000); // 1초 대기 후 확인
                    checkInternetConnectivity();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        
        @Override
        public void onLost(Network network) {
            Log.d(TAG, "Network lost: " + network);
            // Notifies only on a transition, so repeated losses give one disconnect.
            if (isConnected) {
                isConnected = false;
                Log.d(TAG, "Internet connectivity lost");
                if (connectionListener != null) {
                    connectionListener.onInternetDisconnected();
                }
            }
            // Another network (such as mobile data after WiFi) may still carry the internet: its
            // reachability is checked, and a pass reports connected again.
            Network active = connectivityManager.getActiveNetwork();
            if (active != null && !active.equals(network)) {
                checkInternetConnectivity();
            }
        }
        
        @Override
        public void onCapabilitiesChanged(Network network, 
                                        NetworkCapabilities networkCapabilities) {
            Log.d(TAG, "Network capabilities changed: " + network);
            // Even with both capabilities, connected is reported only after the reachability test
            // passes. Losing either capability reports a disconnect at once if the state was
            // connected.
            boolean hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            
            if (hasInternet) {
                checkInternetConnectivity();
            } else if (isConnected) {
                isConnected = false;
                Log.d(TAG, "Network lost internet capability");
                if (connectionListener != null) {
                    connectionListener.onInternetDisconnected();
                }
            }
        }
    }
    
    public NetworkMonitor(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A single thread runs checks one at a time in submission order.
        this.executorService = Executors.newSingleThreadExecutor();
        this.networkCallback = new NetworkCallback();
    }
    
    /**
     * 연결 상태 변화 리스너 설정
     * @param listener 연결 상태 변화를 받을 리스너
     */
    public void setConnectionListener(NetworkConnectionListener listener) {
        this.connectionListener = listener;
    }
    
    /**
     * 네트워크 모니터링 시작
     */
    public void startMonitoring() {
        if (isMonitoring) {
            Log.d(TAG, "Network monitoring already started");
            return;
        }
        
        Log.d(TAG, "Starting network connectivity monitoring");
        isMonitoring = true;
        
        if (networkCallback != null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // Callbacks arrive only for networks with both INTERNET and VALIDATED capabilities.
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            Log.d(TAG, "NetworkCallback registered for real-time monitoring");
        }
        
        // 초기 상태 확인
        checkInternetConnectivity();
    }
    
    /**
     * 네트워크 모니터링 중지
     */
    public void stopMonitoring() {
        if (!isMonitoring) {
            return;
        }
        
        Log.d(TAG, "Stopping network connectivity monitoring");
        isMonitoring = false;
        
        if (networkCallback != null) {
            try {
                // A failure is only logged; isMonitoring is already false.
                connectivityManager.unregisterNetworkCallback(networkCallback);
                Log.d(TAG, "NetworkCallback unregistered");
            } catch (Exception e) {
                Log.w(TAG, "Failed to unregister NetworkCallback: " + e.getMessage());
            }
        }
    }
    
    /**
     * 현재 인터넷 연결 상태 반환
     * @return 인터넷 연결 상태 (true: 연결됨, false: 연결 안됨)
     */
    public boolean isInternetAvailable() {
        return isConnected;
    }
    
    /**
     * 현재 활성 네트워크 타입 문자열 반환
     * @return 네트워크 타입 (WiFi, Mobile Data, Unknown 등)
     */
    public String getCurrentNetworkType() {
        // VPN and Bluetooth transports give "Unknown" here, unlike the receiver's naming.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "WiFi";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return "Mobile Data";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return "Ethernet";
                }
            }
        }
        return "Unknown";
    }
    
    /**
     * 백그라운드에서 인터넷 연결 상태를 확인합니다.
     * 호스트 도달 테스트를 수행하여 인터넷 연결 상태를 판단합니다.
     */
    private void checkInternetConnectivity() {
        executorService.execute(() -> {
            boolean hasInternet = testInternetConnectivity();
            
            // 상태가 변경된 경우에만 리스너 호출
            if (hasInternet != isConnected) {
                isConnected = hasInternet;
                Log.d(TAG, "Internet connectivity changed: " + (hasInternet ? "Connected" : "Disconnected"));
                
                if (connectionListener != null) {
                    if (hasInternet) {
                        connectionListener.onInternetConnected();
                        connectionListener.onNetworkChanged(getCurrentNetworkType());
                    } else {
                        connectionListener.onInternetDisconnected();
                    }
                }
            }
        });
    }
    
    /**
     * 실제 네트워크 연결 테스트를 수행합니다.
     * @return 인터넷 연결 가능 여부
     */
    private boolean testInternetConnectivity() {
        // Hosts are tried in order and the first reachable one wins. With a 3 s timeout each,
        // reporting no connectivity takes at least about 9 s, plus name lookup for the non-literal
        // host.
        for (String host : TEST_HOSTS) {
            try {
                // IP literals are parsed without a DNS lookup. The host name needs one.
                InetAddress address = InetAddress.getByName(host);
                if (address.isReachable(3000)) { // 3초 타임아웃
                    Log.d(TAG, "Internet connectivity confirmed via " + host);
                    return true;
                }
            } catch (Exception e) {
                Log.v(TAG, "Failed to reach " + host + ": " + e.getMessage());
            }
        }
        Log.w(TAG, "No internet connectivity detected");
        return false;
    }
    
    /**
     * 현재 네트워크 상태를 강제로 다시 확인합니다.
     */
    public void forceConnectivityCheck() {
        Log.d(TAG, "Force checking internet connectivity");
        checkInternetConnectivity();
    }
    
    /**
     * 리소스 정리
     */
    public void shutdown() {
        stopMonitoring();
        if (executorService != null) {
            // Checks already queued still run and may notify the listener. Later checks, including
            // forceConnectivityCheck, are rejected by the executor.
            executorService.shutdown();
        }
    }
}
