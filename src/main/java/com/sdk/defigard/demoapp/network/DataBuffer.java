package com.sdk.defigard.demoapp.network;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sdk.defigard.demoapp.models.Information;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * DataBuffer - 데이터 버퍼 관리 클래스
 * 
 * 인터넷 연결이 끊어진 상황에서 생성되는 데이터를 임시로 버퍼에 보관하고,
 * 연결이 복원되면 전송하는 기능을 제공합니다.
 * 
 * 주요 기능:
 * - 연결 끊김 시 데이터 버퍼링
 * - 메모리 기반 + 디스크 백업 하이브리드 버퍼
 * - 우선순위 기반 버퍼 관리
 * - 버퍼 크기 제한 (메모리 오버플로우 방지)
 * - 연결 복원 시 데이터 전송
 * - 높은 우선순위 데이터 우선 처리
 */
public class DataBuffer {
    private static final String TAG = "DataBuffer";
    
    // 버퍼 설정
    private static final int MAX_BUFFER_SIZE = 10000; // 최대 버퍼 아이템 수
    private static final int MAX_FILE_SIZE_MB = 50; // 디스크 백업 파일 최대 크기 (MB)
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This fits in an int before it is widened to long.
     */
    private static final long MAX_BUFFER_AGE_MS = 24 * 60 * 60 * 1000; // 24시간 후 만료
    
    private ConcurrentLinkedQueue<BufferedItem> buffer;
    private AtomicLong totalBufferedItems;
    private AtomicBoolean isBuffering;
    private File bufferFile;
    private Gson gson;
    private DataBufferListener bufferListener;
    
    /**
     * 데이터 버퍼 리스너 인터페이스
     */
    public interface DataBufferListener {
        void onDataBuffered(String dataType, int bufferSize);
        void onBufferFull();
        void onDataSent(String dataType, boolean success);
        void onBufferCleared();
    }
    
    /**
     * 버퍼된 아이템 클래스
     */
    private static class BufferedItem {
        public Information data;
        public long timestamp;
        public int retryCount;
        public Priority priority;
        
        public BufferedItem(Information data, Priority priority) {
            this.data = data;
            this.timestamp = System.currentTimeMillis();
            this.retryCount = 0;
            this.priority = priority;
        }
        
        public boolean isExpired() {
            return (System.currentTimeMillis() - timestamp) > MAX_BUFFER_AGE_MS;
        }
    }
    
    /**
     * 데이터 우선순위 정의 (값이 작을수록 먼저 전송)
     */
    public enum Priority {
        CRITICAL(1),
        HIGH(2),
        MEDIUM(3),
        LOW(4);
        
        private final int level;
        
        Priority(int level) {
            this.level = level;
        }
        
        public int getLevel() {
            return level;
        }
    }
    
    /**
     * 데이터 전송 인터페이스
     */
    public interface NodeServerDataSender {
        boolean sendData(Information information);
    }
    
    /**
     * DataBuffer 생성자
     * @param cacheDir 버퍼 백업 파일을 저장할 디렉터리
     */
    public DataBuffer(File cacheDir) {
        // Items loaded from disk are sent only by a stopBuffering that follows startBuffering,
        // because stopBuffering returns early when not buffering.
        this.buffer = new ConcurrentLinkedQueue<>();
        this.totalBufferedItems = new AtomicLong(0);
        this.isBuffering = new AtomicBoolean(false);
        this.bufferFile = new File(cacheDir, "data_buffer.json");
        this.gson = new Gson();
        
        // 기존 버퍼 파일 로드
        loadBufferFromDisk();
        
        Log.d(TAG, "DataBuffer initialized with " + buffer.size() + " items from disk");
    }
    
    public void setBufferListener(DataBufferListener listener) {
        this.bufferListener = listener;
    }
    
    /**
     * 버퍼링 모드 시작
     * 연결이 끊어졌을 때 호출
     */
    public void startBuffering() {
        if (isBuffering.get()) {
            Log.d(TAG, "Buffering already active");
            return;
        }
        
        Log.d(TAG, "Starting data buffering mode");
        isBuffering.set(true);
        
        // 만료된 아이템 정리
        cleanupExpiredItems();
    }
    
    /**
     * 버퍼링 모드 중단 및 데이터 전송
     * 연결이 복원되었을 때 호출
     */
    public void stopBuffering(NodeServerDataSender dataSender) {
        if (!isBuffering.get()) {
            Log.d(TAG, "Not currently buffering");
            return;
        }
        
        Log.d(TAG, "Stopping buffering mode and sending " + buffer.size() + " buffered items");
        isBuffering.set(false);
        
        // 버퍼된 데이터 전송
        sendBufferedData(dataSender);
    }
    
    /**
     * 데이터를 버퍼에 추가
     * @param data 버퍼할 데이터
     * @param priority 데이터 우선순위
     */
    public void bufferData(Information data, Priority priority) {
        // Data offered outside buffering mode is dropped, not stored.
        if (!isBuffering.get()) {
            // 버퍼링 모드가 아닌 경우 즉시 반환
            return;
        }
        
        // 버퍼 크기 제한 확인
        if (buffer.size() >= MAX_BUFFER_SIZE) {
            // Evicts up to 100 LOW or MEDIUM items, oldest in queue order first. CRITICAL and HIGH
            // are never evicted. The new item is added even if nothing was removed.
            Log.w(TAG, "Buffer full, removing oldest low-priority items");
            removeOldestLowPriorityItems();
            
            if (bufferListener != null) {
                bufferListener.onBufferFull();
            }
        }
        
        // 새 아이템 추가
        BufferedItem item = new BufferedItem(data, priority);
        buffer.offer(item);
        // Counts items ever buffered, not the current size. Loading from disk sets it to the
        // loaded count, and clearBuffer resets it.
        totalBufferedItems.incrementAndGet();
        
        Log.v(TAG, "Buffered " + data.key + " data (priority: " + priority + 
              ", buffer size: " + buffer.size() + ")");
        
        if (bufferListener != null) {
            bufferListener.onDataBuffered(data.key, buffer.size());
        }
        
        // 주기적으로 디스크에 백업 (매 50개 아이템마다)
        if (buffer.size() % 50 == 0) {
            // Reached only when the size is an exact multiple of 50, such as 50, 100 or 150. Items
            // added since the last save exist only in memory until then.
            saveBufferToDisk();
        }
    }
    
    /**
     * 버퍼된 데이터 전송
     * @param dataSender 데이터 전송 인터페이스
     */
    private void sendBufferedData(NodeServerDataSender dataSender) {
        if (buffer.isEmpty()) {
            Log.d(TAG, "No buffered data to send");
            return;
        }
        
        // 우선순위별로 정렬하여 전송
        java.util.List<BufferedItem> sortedItems = new java.util.ArrayList<>(buffer);
        // Only a snapshot copy is sorted; the live queue keeps arrival order. Lower level goes
        // first, then older timestamp. For example, CRITICAL at t=5 is sent before LOW at t=1.
        // Items buffered during this pass wait for the next call.
        Collections.sort(sortedItems, (a, b) -> {
            int priorityCompare = Integer.compare(a.priority.getLevel(), b.priority.getLevel());
            if (priorityCompare != 0) {
                return priorityCompare;
            }
            return Long.compare(a.timestamp, b.timestamp); // 같은 우선순위면 시간순
        });
        
        int sentCount = 0;
        int failedCount = 0;
        
        // Runs on the caller's thread and sleeps 100 ms after each success, so 600 successful
        // sends take at least 60 s.
        for (BufferedItem item : sortedItems) {
            if (item.isExpired()) {
                Log.d(TAG, "Skipping expired buffered item: " + item.data.key);
                // remove matches by equals, which BufferedItem leaves as identity, so only this
                // exact object is removed.
                buffer.remove(item);
                continue;
            }
            
            try {
                boolean success = dataSender.sendData(item.data);
                if (success) {
                    buffer.remove(item);
                    sentCount++;
                    
                    if (bufferListener != null) {
                        bufferListener.onDataSent(item.data.key, true);
                    }
                    
                    // 전송 간 짧은 딜레이
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // The item is sent; the interrupt ends this pass and stays set.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    
                } else {
                    // Each pass tries an item once. An item that returns false is dropped on its
                    // fourth failure, when retryCount reaches 4. Exceptions raise retryCount but
                    // never remove the item.
                    item.retryCount++;
                    failedCount++;
                    
                    if (bufferListener != null) {
                        bufferListener.onDataSent(item.data.key, false);
                    }
                    
                    // 재시도 한계 도달 시 제거
                    if (item.retryCount > 3) {
                        Log.w(TAG, "Removing item after " + item.retryCount + " failed attempts: " + item.data.key);
                        buffer.remove(item);
                    }
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error sending buffered data: " + e.getMessage(), e);
                item.retryCount++;
                failedCount++;
            }
        }
        
        Log.d(TAG, "Buffered data send complete. Sent: " + sentCount + 
              ", Failed: " + failedCount + ", Remaining: " + buffer.size());
        
        // 모든 데이터가 전송되었으면 버퍼 파일 삭제
        if (buffer.isEmpty()) {
            // The file is deleted only when every item has left the queue. Otherwise it is
            // rewritten with the remaining items and their updated retry counts.
            clearBufferFile();
            if (bufferListener != null) {
                bufferListener.onBufferCleared();
            }
        } else {
            // 아직 남은 데이터가 있으면 디스크에 백업
            saveBufferToDisk();
        }
    }
    
    /**
     * 오래된 낮은 우선순위 아이템 제거
     */
    private void removeOldestLowPriorityItems() {
        int removedCount = 0;
        int targetRemoval = 100; // 한 번에 최대 100개 제거
        
        Iterator<BufferedItem> iterator = buffer.iterator();
        while (iterator.hasNext() && removedCount < targetRemoval) {
            BufferedItem item = iterator.next();
            if (item.priority == Priority.LOW || item.priority == Priority.MEDIUM) {
                iterator.remove();
                removedCount++;
            }
        }
        
        Log.d(TAG, "Removed " + removedCount + " low-priority items from buffer");
    }
    
    /**
     * 만료된 아이템 정리
     */
    private void cleanupExpiredItems() {
        // Runs only from startBuffering. Expired items are otherwise skipped during the send pass.
        int removedCount = 0;
        Iterator<BufferedItem> iterator = buffer.iterator();
        
        while (iterator.hasNext()) {
            BufferedItem item = iterator.next();
            if (item.isExpired()) {
                iterator.remove();
                removedCount++;
            }
        }
        
        if (removedCount > 0) {
            Log.d(TAG, "Cleaned up " + removedCount + " expired items from buffer");
        }
    }
    
    /**
     * 버퍼를 디스크에 저장
     */
    private void saveBufferToDisk() {
        try {
            java.util.List<BufferedItem> bufferList = new java.util.ArrayList<>(buffer);
            String json = gson.toJson(bufferList);
            
            // FileWriter truncates on open, and each save overwrites the file with the whole
            // queue.
            try (FileWriter writer = new FileWriter(bufferFile)) {
                writer.write(json);
            }
            
            Log.v(TAG, "Saved " + bufferList.size() + " items to disk buffer");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to save buffer to disk: " + e.getMessage(), e);
        }
    }
    
    /**
     * 디스크에서 버퍼 로드
     */
    private void loadBufferFromDisk() {
        if (!bufferFile.exists()) {
            return;
        }
        
        try {
            StringBuilder json = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(bufferFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks. Gson's default compact output escapes newlines
                    // inside strings, so the joined text parses the same way.
                    json.append(line);
                }
            }
            
            Type listType = new TypeToken<java.util.List<BufferedItem>>(){}.getType();
            java.util.List<BufferedItem> loadedItems = gson.fromJson(json.toString(), listType);
            
            if (loadedItems != null) {
                buffer.addAll(loadedItems);
                totalBufferedItems.set(loadedItems.size());
                Log.d(TAG, "Loaded " + loadedItems.size() + " items from disk buffer");
            }
            
        } catch (Exception e) {
            // Any read or parse failure deletes the file, and its items are lost.
            Log.e(TAG, "Failed to load buffer from disk: " + e.getMessage(), e);
            // 손상된 파일 삭제
            clearBufferFile();
        }
    }
    
    /**
     * 버퍼 파일 삭제
     */
    private void clearBufferFile() {
        if (bufferFile.exists()) {
            bufferFile.delete();
            Log.d(TAG, "Cleared buffer file");
        }
    }
    
    /**
     * 버퍼 상태 정보 반환
     */
    public BufferStatus getBufferStatus() {
        return new BufferStatus(buffer.size(), isBuffering.get(), 
                               totalBufferedItems.get(), bufferFile.exists() ? bufferFile.length() : 0);
    }
    
    /**
     * 버퍼 강제 정리
     */
    public void clearBuffer() {
        // Does not change buffering mode.
        buffer.clear();
        clearBufferFile();
        totalBufferedItems.set(0);
        
        Log.d(TAG, "Buffer cleared");
        
        if (bufferListener != null) {
            bufferListener.onBufferCleared();
        }
    }
    
    /**
     * 버퍼 상태 정보 클래스
     */
    public static class BufferStatus {
        public final int itemCount;
        public final boolean isBuffering;
        public final long totalItemsBuffered;
        public final long fileSizeBytes;
        
        public BufferStatus(int itemCount, boolean isBuffering, long totalItemsBuffered, long fileSizeBytes) {
            this.itemCount = itemCount;
            this.isBuffering = isBuffering;
            this.totalItemsBuffered = totalItemsBuffered;
            this.fileSizeBytes = fileSizeBytes;
        }
    }
    
    /**
     * 리소스 정리
     */
    public void shutdown() {
        // Saves only while buffering. After stopBuffering, the file already matches the last send
        // pass.
        if (isBuffering.get()) {
            saveBufferToDisk();
        }
        isBuffering.set(false);
        Log.d(TAG, "DataBuffer shutdown");
    }
}
