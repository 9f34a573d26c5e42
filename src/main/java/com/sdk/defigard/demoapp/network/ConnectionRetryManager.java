package com.sdk.defigard.demoapp.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ConnectionRetryManager - 연결 재시도 관리자
 * 
 * 이 클래스는 연결 실패 시 자동 재시도 로직을 담당합니다.
 * 
 * 재시도 정책:
 * - 최대 시도 횟수: 50회
 * - 재시도 간격: 1초, 2초, 5초, 10초, 30초, 60초, 이후 5분
 * - 로그 메시지에 현재 시도 횟수 표시
 * - 연결 성공 시 즉시 중단
 * - 최대 시도 횟수 도달 시 중단하고 콜백 호출
 */
public class ConnectionRetryManager {
    private static final String TAG = "ConnectionRetryManager";
    
    // 재시도 간격 (시도 횟수가 배열 길이를 넘으면 마지막 값 사용)
    private static final int[] RETRY_DELAYS = {1000, 2000, 5000, 10000, 30000, 60000, 300000};
    
    // 최대 재시도 횟수: 50회
    private static final int MAX_RETRY_ATTEMPTS = 50;

    /**
     * Bound to the main looper, so every delayed attempt, including attemptReconnection, runs on
     * the main thread. Its duration holds up that thread.
     */
    private Handler handler;
    private Runnable currentRetryRunnable;
    private AtomicInteger currentAttempt;
    private AtomicBoolean isRetrying;
    private ConnectionRetryListener retryListener;

    /**
     * 재시도 상태를 알리는 리스너 인터페이스
     */
    public interface ConnectionRetryListener {
        void onRetryAttempt(int attemptNumber, int maxAttempts);
        void onRetrySuccess();
        void onRetryFailed(String error);
        void onMaxRetriesReached();
        boolean attemptReconnection(); // true if successful, false if failed
    }

    public ConnectionRetryManager() {
        this.handler = new Handler(Looper.getMainLooper());
        this.currentAttempt = new AtomicInteger(0);
        this.isRetrying = new AtomicBoolean(false);
    }

    public void setRetryListener(ConnectionRetryListener listener) {
        this.retryListener = listener;
    }

    /**
     * 재연결 재시도 시작
     */
    public void startRetrying(String reason) {
        // A second start while running is ignored and does not reset the attempt count.
        if (isRetrying.get()) {
            Log.d(TAG, "Retry already in progress, ignoring new retry request");
            return;
        }

        Log.d(TAG, "Starting connection retry sequence. Reason: " + reason);
        isRetrying.set(true);
        currentAttempt.set(0);

        scheduleNextRetry();
    }

    /**
     * 재시도 중단
     */
    public void stopRetrying() {
        if (!isRetrying.get()) {
            return;
        }

        Log.d(TAG, "Stopping connection retry sequence");
        isRetrying.set(false);
        
        if (currentRetryRunnable != null) {
            handler.removeCallbacks(currentRetryRunnable);
            currentRetryRunnable = null;
        }
        
        currentAttempt.set(0);
    }

    /**
     * 연결 성공 시 호출
     */
    public void onConnectionSuccessful() {
        // Does nothing outside a retry sequence, so onRetrySuccess is not reported then.
        if (isRetrying.get()) {
            Log.d(TAG, "Connection successful after " + currentAttempt.get() + " attempts");
            stopRetrying();
            
            if (retryListener != null) {
                retryListener.onRetrySuccess();
            }
        }
    }

    /**
     * 현재 재시도 시도 번호 반환
     */
    public int getCurrentAttemptNumber() {
        return currentAttempt.get();
    }

    /**
     * 현재 재시도 중인지 확인
     */
    public boolean isCurrentlyRetrying() {
        return isRetrying.get();
    }

    /**
     * 시도 번호에 따른 지연 시간 계산
     */
    private int getRetryDelay(int attemptNumber) {
        // Any attempt index past the table reuses its last entry of 300000 ms.
        if (attemptNumber >= RETRY_DELAYS.length) {
            return RETRY_DELAYS[RETRY_DELAYS.length - 1];
        }
        return RETRY_DELAYS[attemptNumber];
    }

    /**
     * 다음 재시도 일정 설정 (최대 50회 후 중단)
     */
    private void scheduleNextRetry() {
        if (!isRetrying.get()) {
            return;
        }

        // Attempt numbers are 1-based: attempt 1 waits RETRY_DELAYS[0] = 1 s, and attempts 7 to 50
        // each wait 300 s. Worst case before giving up is 1+2+5+10+30+60 = 108 s plus 44 × 300 s,
        // about 3.7 hours.
        int attemptNumber = currentAttempt.incrementAndGet();
        
        // Check if we've reached the maximum retry attempts
        if (attemptNumber > MAX_RETRY_ATTEMPTS) {
            Log.w(TAG, "Maximum retry attempts reached (" + MAX_RETRY_ATTEMPTS + ")");
            // The flag is cleared directly instead of through stopRetrying, so currentAttempt
            // stays at 51 until the next startRetrying. A new startRetrying is accepted after
            // this.
            isRetrying.set(false);
            
            if (retryListener != null) {
                retryListener.onMaxRetriesReached();
            }
            return;
        }

        int delay = getRetryDelay(attemptNumber - 1);
        
        Log.d(TAG, "Scheduling retry attempt " + attemptNumber + "/" + MAX_RETRY_ATTEMPTS + " in " + (delay / 1000) + " seconds");
        
        if (retryListener != null) {
            // Fired when an attempt is scheduled, before its delay elapses, not when the attempt
            // runs.
            retryListener.onRetryAttempt(attemptNumber, MAX_RETRY_ATTEMPTS);
        }

        currentRetryRunnable = new Runnable() {
            @Override
            public void run() {
                // Re-checked at run time so that a sequence stopped after this was posted makes no
                // further attempt.
                if (!isRetrying.get()) {
                    return;
                }

                Log.d(TAG, "Executing retry attempt " + attemptNumber);
                
                try {
                    if (retryListener != null) {
                        boolean success = retryListener.attemptReconnection();
                        if (success) {
                            // Stops the sequence first and then reports onRetrySuccess.
                            onConnectionSuccessful();
                        } else {
                            // 재시도 실패, 다음 재시도 예약
                            scheduleNextRetry();
                        }
                    } else {
                        Log.w(TAG, "No retry listener set, stopping retry sequence");
                        stopRetrying();
                    }
                } catch (Exception e) {
                    // onRetryFailed is reported only for exceptions. A plain false from
                    // attemptReconnection schedules the next attempt silently.
                    Log.e(TAG, "Exception during retry attempt " + attemptNumber + ": " + e.getMessage(), e);
                    
                    if (retryListener != null) {
                        retryListener.onRetryFailed(e.getMessage());
                    }
                    
                    // 다음 재시도 예약
                    scheduleNextRetry();
                }
            }
        };

        handler.postDelayed(currentRetryRunnable, delay);
    }

    /**
     * 재시도 상태 정보 제공
     */
    public String getRetryStatus() {
        if (!isRetrying.get()) {
            return "Not retrying";
        }
        
        int attempt = currentAttempt.get();
        if (attempt == 0) {
            return "Preparing to retry...";
        }
        return "Retry attempt " + attempt + "/" + MAX_RETRY_ATTEMPTS;
    }

    /**
     * 리소스 정리
     */
    public void shutdown() {
        stopRetrying();
    }
}
