/*
 * Holds the settings and live socket of an NTRIP caster session and offers the calls around it.
 * connect resets any old socket and starts a ReaderThread. That thread opens the socket, stores it
 * and its two streams back on this object, and sends the login request through sendLogin. Each
 * outgoing write runs on its own short-lived executor. Any failure goes through handleError, which
 * spends one retry on a reconnect and always reports to dataListener.
 */
package ntrip.client;

import android.os.Build;
import android.text.TextUtils;

import com.lanlanix.whand.Options;
import com.lanlanix.whand.listener.OnDataChangeListener;

import rtk.sdk.core.util.DebugLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NtripClient implements BleConnection {
    //服务地址
    public String host = "rtk.ntrip.qxwz.com";
    //服务端口
    public int port = 8003;
    //数据流
    public String mountPoint = "RTCM32_GGB";

    //账号&密码
    // 用户名密码的 Base64 编码
    public String credentials;

    //套接字
    public Socket socket;

    public OutputStream outputStream;

    public InputStream inputStream;
    /**
     * Loop flag of the reader thread; closeSocket clears it and connect sets it just before
     * starting a new thread.
     */
    public boolean running;

    //数据回调
    public OnDataChangeListener dataListener;
    //错误重试次数
    public int retryCount = Options.retryTimes;

    public void setDataListener(OnDataChangeListener dataListener) {
        this.dataListener = dataListener;
    }

    public void connect() {
        // Closing first also clears running, so the check below passes even while an old reader is
        // alive; that reader's read then fails on the closed stream and is ignored, because
        // client.socket no longer matches its own socket.
        this.closeSocket();
        if (!running && !TextUtils.isEmpty(credentials)) {
            running = true;
            new ReaderThread(this).start();
        }
    }

    public void closeSocket() {
        DebugLog.log("socketStop:");
        running = false;
        // Streams are closed before the socket; only socket is reset to null, which lets the next
        // ReaderThread pass its already-connected check.
        Closeable[] closeables = {inputStream, outputStream, socket};
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        socket = null;
    }


    public int sendCounter = 0;
    public void sendData(String data) {
        if (socket == null || !socket.isConnected() || TextUtils.isEmpty(data) || socket.isClosed()) {
            return ;
        }
        //每调用5次发送一次
        sendCounter++;
        // Only every fifth call that passes the guard above is sent: calls 1 to 4 return, call 5
        // sends, and call 10 sends next.
        if (sendCounter % 5 != 0) {
            return;
        }
        // A fresh one-thread executor per call keeps the blocking write off the caller's thread;
        // calling shutdown right after lets the queued task finish and then the thread end.
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(() -> {
            try {
                if (outputStream != null && !socket.isOutputShutdown()) {
                    // Each line ends with CRLF; below KITKAT the platform default charset is used
                    // instead of UTF-8.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        outputStream.write((data + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }else {
                        outputStream.write((data + "\r\n").getBytes());
                    }
                    outputStream.flush();
                }
            } catch (Exception e) {
                DebugLog.log("socketSendException:" + e.getMessage());
                handleError(e);
                e.printStackTrace();
            }
        });
        singleThreadExecutor.shutdown();
    }

    public final void sendLogin(String data) {
        if (socket == null || !socket.isConnected()) {
            return ;
        }
        if (TextUtils.isEmpty(data)) return;
        // Requests shorter than 50 characters are dropped without error; the request built by
        // ReaderThread is always longer than that.
        if (data.length() < 50) return;
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(() -> {
            try {
                if (outputStream != null && !socket.isOutputShutdown()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        outputStream.write((data + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }else {
                        outputStream.write((data + "\r\n").getBytes());
                    }
                    outputStream.flush();
                }
            } catch (Exception e) {
                DebugLog.log("socketLoginException:" + e.getMessage());
                handleError(e);
                e.printStackTrace();
            }
        });
        singleThreadExecutor.shutdown();
    }

    /**
     * Send, read and login failures land here. If retryCount starts at 3, the first failure leaves
     * 2 and reconnects, the second leaves 1 and reconnects, and the third leaves 0 and only
     * reports. The listener hears about every failure, after any reconnect has been started.
     */
    public final void handleError(Exception e) {
        retryCount--;
        if (retryCount > 0) {
            if (credentials == null) return;
            connect();
        }
        if (dataListener != null) {
            dataListener.onError(e);
        }
    }
}
