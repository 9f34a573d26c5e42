package com.sdk.defigard.demoapp.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * InternetConnectionReceiver - 인터넷 연결 상태 변화를 감지하는 BroadcastReceiver
 * 
 * 이 클래스는 Android 시스템의 네트워크 상태 변화 이벤트를 수신하여
 * 리스너에 연결 상태를 알립니다.
 * 
 * 주요 기능:
 * - 네트워크 상태 변화 감지
 * - WiFi, Mobile Data, Ethernet 등 다양한 네트워크 타입 지원
 */
public class InternetConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = "InternetConnectionReceiver";
    
    // 연결 상태 변화 리스너
    private NetworkMonitor.NetworkConnectionListener connectionListener;
    
    /**
     * 연결 상태 변화 리스너 설정
     * @param listener 연결 상태 변화 리스너
     */
    public void setConnectionListener(NetworkMonitor.NetworkConnectionListener listener) {
        this.connectionListener = listener;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on the main thread, as BroadcastReceiver.onReceive does by default.
        String action = intent.getAction();
        
        // 네트워크 연결 변화 이벤트만 처리
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Log.d(TAG, "Connectivity change detected");
            
            // ConnectivityManager를 통해 네트워크 상태 확인
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // If the service is unavailable, nothing is reported for this broadcast.
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // Connected here means only what NetworkInfo reports. No reachability test is
                // done, unlike in NetworkMonitor.
                boolean isConnected = activeNetwork != null && 
                                    activeNetwork.isConnected() && 
                                    activeNetwork.isAvailable();
                
                String networkType = "Unknown";
                if (isConnected && activeNetwork != null) {
                    networkType = getNetworkTypeName(activeNetwork.getType());
                }
                
                Log.d(TAG, "Network status: " + (isConnected ? "Connected" : "Disconnected") + 
                          " (" + networkType + ")");
                
                // 리스너에 연결 상태 변화 알림
                if (connectionListener != null) {
                    // Every matching broadcast notifies the listener, with no deduplication, so
                    // repeated connected events can arrive. Here onNetworkChanged precedes
                    // onInternetConnected, the reverse of NetworkMonitor's order.
                    if (isConnected) {
                        connectionListener.onNetworkChanged(networkType);
                        connectionListener.onInternetConnected();
                    } else {
                        connectionListener.onInternetDisconnected();
                    }
                }
            }
        }
    }
    
    /**
     * 네트워크 타입을 사용자 친화적 이름으로 변환
     * @param networkType 네트워크 타입 상수
     * @return 네트워크 타입 이름
     */
    private String getNetworkTypeName(int networkType) {
        // Types not listed here map to "Unknown".
        switch (networkType) {
            case ConnectivityManager.TYPE_WIFI:
                return "WiFi";
            case ConnectivityManager.TYPE_MOBILE:
                return "Mobile Data";
            case ConnectivityManager.TYPE_ETHERNET:
                return "Ethernet";
            case ConnectivityManager.TYPE_VPN:
                return "VPN";
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "Bluetooth";
            default:
                return "Unknown";
        }
    }
}
