/*
 * Streams recorded audio to a speech server over an OkHttp WebSocket and reports what the server
 * sends back to a Listener. start() launches a ConnectThread that arms a 30-second timeout on a
 * dedicated handler thread and then requests the socket. When the socket opens, a single-thread
 * executor sends the JSON request, then audio chunks taken from the input queue, then an audio-end
 * marker. Incoming text messages are dispatched by path to the listener. stop() clears the shared
 * running flag, quits the timeout looper and interrupts the connect and writer threads; error and
 * timeout callbacks call stop() before notifying the listener.
 */
package com.pelrorio.voice.android.sdk.impl.connection;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.util.ByteBufferPool;
import com.pelrorio.voice.core.model.ErrorModel;
import com.pelrorio.voice.core.model.RequestModel;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;
import com.pelrorio.voice.message.BytesMessage;
import com.pelrorio.voice.message.JsonMessage;
import com.pelrorio.voice.message.MessageBuilder;

import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;

public class WebsocketVoiceConnection implements VoiceConnection {
    /**
     * In seconds; used both as the Handler delay (multiplied by 1000 for milliseconds) and as
     * OkHttp's connect timeout.
     */
    private static final long ABSOLUTE_TIMEOUT = 30;

    private final String LOG_TAG = "websocket";

    private final Uri uri;
    private final RequestModel request;
    private final MessageBuilder.AudioType audioType;

    private final Handler handler;
    private final HandlerThread handlerThread;

    /**
     * Filled by the audio producer; buffers come from ByteBufferPool and are released back after
     * sending, and ByteOutput.STOP is matched by identity as the end-of-audio marker.
     */
    private BlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<>();

    private ConnectThread connectThread;
    private Listener listener;

    /**
     * Volatile because it is read from the writer thread, OkHttp callback threads and the timeout
     * handler thread; it gates both the send loop and the error and timeout callbacks.
     */
    private volatile boolean running = false;
    /**
     * Set when the server sends "audio.stop"; the send loop checks it only before each take(), so
     * a loop already blocked ends after the next buffer arrives.
     */
    private volatile boolean audioStopped;
    /**
     * Guards connectThread so start() and stop() do not race on creating and tearing down the
     * thread.
     */
    private final Object threadLock = new Object();

    public WebsocketVoiceConnection(VoiceConnectionConfig config) {
        uri = config.getEndpoint();
        request = config.getRequestInfo();
        audioType = MessageBuilder.AudioType.resolve(config.isCompressAudio());

        // This thread only runs the absolute-timeout runnable posted by ConnectThread.
        handlerThread = new HandlerThread("Websocket Timeout");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public BlockingQueue<ByteBuffer> getAudioDataInputQueue() {
        return inputQueue;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        synchronized (threadLock) {
            Log.d(LOG_TAG, "start()");
            running = true;
            // Each start() creates a new thread and, with it, a new writer executor and socket
            // listener.
            connectThread = new ConnectThread();
            connectThread.start();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void stop() {
        Log.d(LOG_TAG, "stop()");
        running = false;

        // Quitting the looper discards the pending timeout runnable, so callTimeoutListener cannot
        // fire after stop().
        if (handlerThread.getLooper() != null) {
            handlerThread.getLooper().quit();
        }

        // if thread is running, interrupt it
        synchronized (threadLock) {
            // Null before the first start() or after an earlier stop(), in which case there is
            // nothing to interrupt.
            if (connectThread != null) {
                // The send loop checks this thread's interrupt flag between chunks. shutdownNow
                // interrupts the writer, also while it waits in take().
                connectThread.interrupt();
                connectThread.writeExecutor.shutdownNow();
                connectThread = null;
            }
        }
    }

    /**
     * Calls an onConnectionTimeout listener if running (we haven't called stop() yet).
     */
    private void callTimeoutListener() {
        // The running check makes a late timeout a no-op once stop() or an error has already run.
        if (listener != null && running) {
            stop();
            listener.onConnectionTimeout();
        }
    }

    /**
     * Calls an onConnectionError listener if running (we haven't called stop() yet).
     */
    private void callErrorListener(String errorMsg, Throwable throwable) {
        // Reached from onFailure and from a server "error" message; after stop() has run, both are
        // ignored.
        if (listener != null && running) {
            stop();
            listener.onConnectionError(errorMsg, throwable);
        }
    }

    /**
     * run() returns as soon as the socket is requested; the session then lives in OkHttp's
     * callbacks and in writeExecutor, which stop() reaches through this object.
     */
    private class ConnectThread extends Thread {

        private final WebsocketCallbackListener websocketListener = new WebsocketCallbackListener();
        /**
         * One thread keeps the request message ahead of the audio and keeps chunks in queue order.
         */
        private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

        @Override
        public void run() {
            // set an absolute timer on the entire connection
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callTimeoutListener();
                }
            }, ABSOLUTE_TIMEOUT * 1000); // ms

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(ABSOLUTE_TIMEOUT, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(uri.toString())
                    .build();

            // Returns at once; onOpen, onMessage and onFailure then run on OkHttp's threads.
            client.newWebSocket(request, websocketListener);

            // shut down the dispatcher's executor once the socket is requested
            client.dispatcher().executorService().shutdown();
        }

        private void sendRequestInfo(final WebSocket webSocket) throws JSONException {
            // A JSON message with path "request" carrying the request model, always sent before
            // any audio.
            webSocket.send(MessageBuilder.json("request", request).pack());
        }

        private void sendAudioData(final WebSocket webSocket) throws InterruptedException {
            Log.d(LOG_TAG, "Entering sendAudioData()");
            // take() blocks, so a change to running or audioStopped made while it waits is only
            // seen after the next buffer; stop() ends a waiting take() through the interrupt
            // instead.
            while (!isInterrupted() && running && !audioStopped) {
                ByteBuffer data = inputQueue.take();
                if (data == ByteOutput.STOP) {
                    Log.d(LOG_TAG, "sendAudioData() got ByteOutput.STOP");
                    break;
                }
                // The bytes are copied from 0 to limit before the buffer goes back to the pool,
                // where it may be reused at once; for a 512-byte buffer with limit 320, 320 bytes
                // are sent.
                data.rewind();
                webSocket.send(ByteString.of(MessageBuilder.audio(Arrays.copyOfRange(data.array(), 0, data.limit()), audioType).pack()));
                ByteBufferPool.getInstance().releaseBuffer(data);
            }

            Log.d(LOG_TAG, "Sending end of data");
            // Sent on every normal loop exit (STOP, audio.stop, running cleared or interrupt flag
            // seen), but skipped when take() throws InterruptedException.
            webSocket.send(ByteString.of(MessageBuilder.audioEnd(audioType).pack()));
        }

        private class WebsocketCallbackListener extends WebSocketListener {
            /**
             * Set in onOpen and cleared by closeConnection, so each socket is closed at most once
             * through this listener.
             */
            private WebSocket webSocket = null;

            public void setWebSocket(final WebSocket webSocket) {
                this.webSocket = webSocket;
            }

            private void closeConnection() {
                if (webSocket != null) {
                    // 1000 is the WebSocket normal-closure code.
                    webSocket.close(1000, "");
                    webSocket = null;
                }
            }

            @Override
            public void onOpen(final WebSocket webSocket, Response response) {
                this.webSocket = webSocket;
                // Sending runs on the executor because take() blocks and must not hold up OkHttp's
                // callback thread.
                writeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendRequestInfo(webSocket);
                            sendAudioData(webSocket);
                        } catch (InterruptedException e) {
                            if (webSocket != null) {
                                closeConnection();
                            }
                        } catch (Exception e) {
                            // Other failures, such as a JSONException while packing the request,
                            // are only printed; the socket stays open until the server closes it
                            // or the timeout fires.
                            System.err.println("Unable to send messages: " + e.getMessage());
                        }
                    }
                });
                // Its thread ends once the sending is done.
                writeExecutor.shutdown();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    JsonMessage readMessage = JsonMessage.parse(text);
                    Log.d(LOG_TAG, "onMessage() received: " + readMessage);

                    // Paths not listed here are ignored.
                    switch (readMessage.getPath()) {
                        case "voice.transcript":
                            listener.onPartialTranscript(readMessage.getModel(TranscriptModel.class));
                            break;
                        case "audio.stop":
                            listener.onAudioStop();
                            // Set after the callback; the writer leaves its loop once its current
                            // take() returns.
                            audioStopped = true;
                            break;
                        case "voice.result":
                            listener.onResponse(readMessage.getModel(ResponseModel.class), "");
                            // closeConnection does not call stop(), so running and the pending
                            // timeout stay as they are after a result.
                            closeConnection();
                            break;
                        case "error":
                            final String errorMessage = readMessage.getModel(ErrorModel.class).getError();
                            // stop() runs first, so the pending timeout is dropped and the listener
                            // hears nothing more; the socket is then closed.
                            callErrorListener(errorMessage, new ConnectException(errorMessage));
                            // closeConnection still runs when callErrorListener did nothing
                            // because the connection was already stopped.
                            closeConnection();
                            break;
                    }
                } catch (JSONException e) {
                    System.err.println("Unable to receive message: " + e.getMessage());
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary messages are parsed only for logging and are not passed to the listener.
                BytesMessage response = BytesMessage.parse(bytes.toByteArray());
                Log.d(LOG_TAG, "onMessage() received: " + response);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String string) {
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String string) {
                Log.e(LOG_TAG, "onClose() received");
                // Only drops the socket reference here; the listener is not notified of a close.
                closeConnection();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
                Log.e(LOG_TAG, "onFailure", throwable);
                // Covers connect failures and socket errors; routed through callErrorListener so
                // they are dropped once the connection is stopped.
                callErrorListener("WebSocket Error", throwable);
            }
        }

    }
}
