/*
 * Runs one connection attempt of an NtripClient on its own thread. It opens the socket, stores it
 * and its streams on the client, sends the GET request with Basic authorization, then reads until
 * running is cleared or the stream fails. Chunks read before a 200 are checked for the caster's
 * answer, and every other chunk goes to the client's dataListener as hex text. Failures go back
 * through client.handleError, which may start a further ReaderThread.
 */
package ntrip.client;

import android.text.TextUtils;

import com.lanlanix.whand.Options;

import rtk.sdk.core.util.CommandFrame;
import rtk.sdk.core.util.DebugLog;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class ReaderThread extends Thread {
    // 持有主类
    public final NtripClient client;

    public ReaderThread(NtripClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        super.run();

        // 已连接则不重复连接
        if (client.socket != null && client.socket.isConnected()) {
            return;
        }

        // 本线程服务的连接
        Socket socket = null;
        try {
            // 创建 Socket
            client.socket = socket = new Socket(client.host, client.port);
            // A read that blocks for 10 seconds throws SocketTimeoutException, an IOException, so
            // a silent caster counts as a failure in the catch below.
            client.socket.setSoTimeout(10 * 1000);

            if (!client.socket.isConnected()) return;

            // 获取输入输出流
            client.outputStream = client.socket.getOutputStream();
            client.inputStream = client.socket.getInputStream();
            if (client.outputStream == null || client.inputStream == null) return;
            if (!TextUtils.isEmpty(client.credentials)) {
                // 请求头
                String request = "GET /" + client.mountPoint + " HTTP/1.0\r\n"
                        + "User-Agent: NTRIP GNSSInternetRadio/1.4.10\r\n"
                        + "Accept: */*\r\n"
                        + "Connection: close\r\n"
                        + "Authorization: Basic " + client.credentials + "\r\n"
                        + "\r\n";

                // 发送请求
                client.sendLogin(request);
            }

            // 读取数据
            int bytesAvailable;
            // 收到应答前读到的才是状态
            boolean replied = false;
            while (client.running) {
                if (client.inputStream == null) {
                    client.running = false;
                    return;
                }
                // 等待数据可读：无数据时 read 阻塞至超时，流结束时返回 -1
                bytesAvailable = Math.max(client.inputStream.available(), 1024);
                byte[] buffer = new byte[bytesAvailable];
                int bytesRead = client.inputStream.read(buffer, 0, bytesAvailable);
                if (bytesRead != -1) {
                    String data = new String(buffer, 0, bytesRead);
                    // Any chunk containing 401 before the reply ends this thread; with retryCount
                    // at 0, handleError reports the failure but does not reconnect.
                    if (!replied && data.contains("401")) {
                        client.retryCount = 0; // 用户名密码错误, 不需要重连了
                        client.closeSocket();
                        // 连接失败
                        client.handleError(new Exception("连接失败，错误码:401"));
                        DebugLog.logData("socketData:" + data);
                        return;
                    } else if (!replied && data.contains("200")) {
                        // From here on every chunk, even one containing 200 or 401, is treated as
                        // stream data.
                        replied = true;
                        client.retryCount = Options.retryTimes;
                        DebugLog.logData("socketData:OK");
                        // 连接成功
                    } else {
                        if (client.dataListener != null) {
                            StringBuilder hex = new StringBuilder();
                            for (int i=0; i<bytesRead; i++) {
                                // Example: byte 0xD3 is -45 as a signed byte; -45 >> 4 is -3, and
                                // masking with 0x0F gives 13, while -45 & 0x0F gives 3. So the
                                // HEX_DIGITS entries at 13 and 3 are appended, and the mask keeps
                                // sign extension out of the index.
                                int b = buffer[i];
                                String s = CommandFrame.HEX_DIGITS[(b >> 4) & 0x0F] + "" +
                                        CommandFrame.HEX_DIGITS[b & 0x0F];
                                hex.append(s);
                            }
                            client.dataListener.onDataChange(hex.toString());
                        }
                    }
                } else {
                    // End of stream becomes an IOException, so it takes the same error path as a
                    // timeout or reset.
                    throw new EOFException("连接已被服务器关闭");
                }
            }
        } catch (IOException e) {
            DebugLog.log("socketException:" + e.getMessage());
            // 连接被主动关闭（running 先置 false）或已被新连接替换时不算失败
            if (client.running && client.socket == socket) client.handleError(e);
            e.printStackTrace();
        }
    }
}
