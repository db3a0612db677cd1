/*
 * Keeps a process-wide cache of heap ByteBuffers whose capacities are rounded up to powers of two,
 * at least 256 bytes. getBuffer reuses an idle buffer of the rounded size or allocates a new one,
 * and releaseBuffer clears a buffer and keeps it if its list holds fewer than five. totalSize
 * counts only idle pooled bytes, and when it passes MAX_SIZE, evictEldest drops idle buffers
 * starting from the earliest-created size list. Both public methods are synchronized on the single
 * instance.
 */
package com.pelrorio.voice.android.sdk.util;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class ByteBufferPool {
    private static final int MAX_SIZE = 1024000;
    private static final int MIN_BUFF_CAPACITY = 256;
    private static final int MAX_BUFF_PER_SIZE = 5;

    private static ByteBufferPool instance;

    private int totalSize = 0;
    private final LinkedHashMap<Integer, LinkedList<ByteBuffer>> pool = new LinkedHashMap<>();
    private final int minBufferSize;
    private final int maxNumPerSize;

    public static synchronized ByteBufferPool getInstance(){
        if(instance == null){
            instance = new ByteBufferPool(MIN_BUFF_CAPACITY, MAX_BUFF_PER_SIZE);
        }
        return instance;
    }

    private ByteBufferPool(int minBufferSize, int maxNumPerSize){
        this.minBufferSize = minBufferSize;
        this.maxNumPerSize = maxNumPerSize;
    }

    /**
     * Smears the highest set bit of size-1 into every lower bit, then adds one: 300 gives 299,
     * which smears to 511, giving 512, while 256 stays 256.
     */
    private int nextPow2(int iSize){
        int iCapacity = iSize - 1;
        for(int iShift=1;iShift<32;iShift <<= 1)
            iCapacity |= iCapacity >> iShift;
        return iCapacity + 1;
    }

    public synchronized ByteBuffer getBuffer(int capacity){
        capacity = nextPow2(capacity);
        if(capacity < minBufferSize){
            capacity = minBufferSize;
        }

        LinkedList<ByteBuffer> buffers = pool.get(capacity);
        if(buffers == null){
            buffers = new LinkedList<>();
            pool.put(capacity, buffers);
        }

        ByteBuffer buffer;
        if(buffers.size() > 0){
            buffer = buffers.removeFirst();
            // totalSize tracks only idle buffers, so a handed-out buffer leaves the count and a
            // freshly allocated one never enters it.
            totalSize -= capacity;
        }else{
            buffer = ByteBuffer.allocate(capacity);
        }

        return buffer;
    }

    public synchronized void releaseBuffer(ByteBuffer buffer){
        int capacity = buffer.capacity();
        // only power-of-two capacities are pooled
        if(((capacity-1) & capacity) == 0){
            buffer.clear();
            LinkedList<ByteBuffer> buffers = pool.get(capacity);
            if(buffers == null){
                buffers = new LinkedList<>();
                pool.put(capacity, buffers);
            }

            // A buffer arriving when its size list is already full (five) is dropped and not
            // counted.
            if(buffers.size() < maxNumPerSize){
                buffers.add(buffer);
                totalSize += capacity;
                if(totalSize > MAX_SIZE){
                    evictEldest();
                }
            }
        }
    }

    private void evictEldest(){
        // LinkedHashMap iterates in key insertion order, so lists for the first sizes requested
        // are emptied first until the total is back at or under MAX_SIZE.
        for(Integer key : pool.keySet()){
            final LinkedList<ByteBuffer> list = pool.get(key);
            if(list != null){
                while(totalSize > MAX_SIZE && !list.isEmpty()){
                    list.removeFirst();
                    totalSize -= key;
                }
            }

            if(totalSize <= MAX_SIZE){
                break;
            }
        }
    }

}
