/*
 * Connects a Bluetooth GATT device session with an NTRIP network client and relays data in both
 * directions. Data from the client is split into "$D,"-framed packets and put on the session's
 * write queue. JSON messages from the device are parsed into one shared WHandInfo and reported
 * through the connect listener; the GGA sentence in them either starts the client or is forwarded
 * to it. The configuration methods only store the host, port, mount point and a Base64 credential,
 * and device commands go through writeRaw, which just queues bytes for the writer thread.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.lanlanix.whand.WHandInfo;
import com.lanlanix.whand.device.IDevice;
import com.lanlanix.whand.listener.OnConnectListener;
import com.lanlanix.whand.listener.OnConnectionStateChangeListener;
import com.lanlanix.whand.listener.OnDataChangeListener;

import rtk.sdk.core.util.CommandFrame;
import rtk.sdk.core.util.DebugLog;
import ntrip.client.BleConnection;
import ntrip.client.NtripClient;

import org.json.JSONObject;

/**
 * WHand 设备
 */
public class WHandDevice implements IDevice {

    public static BluetoothGatt gatt;// 蓝牙连接

    /**
     * Holds the gatt handle, the ready flag, the write characteristic and the byte queue that
     * WriteThread drains; every outgoing packet from this class goes through that queue.
     */
    public DeviceSession session = new DeviceSession();
    /**
     * Created on the first device message and then changed in place, so listeners get the same
     * object each time.
     */
    public WHandInfo info;
    public BleConnection connection;
    public OnConnectListener connectListener;
    /**
     * Base64 of "account:password", or null when either part is empty; it is copied into the
     * client's credentials only by the GGA handler.
     */
    public String authorization;


    public WHandDevice() {
        NtripClient client = new NtripClient();
        connection = client;
        //网络连接的回调
        client.setDataListener(new OnDataChangeListener() {
            @Override
            public void onDataChange(String data) {
                DebugLog.log(data);
                byte[] bytes = data.getBytes();
                // Network data that arrives while the session is not ready is dropped, not
                // buffered.
                if (session.gatt != null && session.ready) {
                    //按每包最多 200 字节拆分，格式为 "$D," + 数据 + "\n"
                    int length;
                    for (int offset = 0; offset < bytes.length; offset += length) {
                        // Example: 450 bytes give packets of 200, 200 and 50 bytes; each is 4
                        // bytes longer, 3 for "$D," and 1 for the newline, so the payload is
                        // copied from index 3.
                        length = Math.min(bytes.length - offset, 200);
                        byte[] packet = new byte[length + 4];
                        packet[0] = '$';
                        packet[1] = 'D';
                        packet[2] = ',';
                        packet[packet.length - 1] = '\n';
                        System.arraycopy(bytes, offset, packet, 3, length);
                        session.queue.offer(packet);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (connectListener != null) {
                    connectListener.onError(e);
                }
            }
        });
        //蓝牙连接的回调
        session.setDataListener(new OnDataChangeListener() {
            @Override
            public void onDataChange(String data) {
                DebugLog.log(data);
                if (info == null) {
                    info = new WHandInfo();
                }
                // current is the same object as info, so each setter below changes info at once,
                // even when a later field then fails to parse.
                WHandInfo current = info;
                try {
                    JSONObject json = new JSONObject(data);
                    //PSWD 密码不管
                    String pswd = json.optString("pswd");
                    // A message with pswd ends here without any listener callback.
                    if (!TextUtils.isEmpty(pswd)) return;
                    //btid 蓝牙名
                    String btid = json.optString("btid");
                    // The Bluetooth name is reported on its own, and info is neither updated nor
                    // reported for that message.
                    if (!TextUtils.isEmpty(btid)) {
                        if (connectListener != null) {
                            connectListener.onNameChanged(btid);
                        }
                        return;
                    }
                    //加速度
                    String gcc = json.optString("GCC");
                    if (!TextUtils.isEmpty(gcc)) {
                        // Fields 0 to 2 are always read; the spin values are read only when there
                        // are exactly six fields, otherwise the old spin values stay.
                        String[] split = gcc.split(",");
                        current.setAccelerationX(Long.parseLong(split[0]));
                        current.setAccelerationY(Long.parseLong(split[1]));
                        current.setAccelerationZ(Long.parseLong(split[2]));
                        if (split.length == 6) {
                            current.setSpinX(Long.parseLong(split[3]));
                            current.setSpinY(Long.parseLong(split[4]));
                            current.setSpinZ(Long.parseLong(split[5]));
                        }
                    }
                    //NMEA 返回的数据
                    String NEMA = json.optString("NEMA");
                    //将数据发送给网络
                    if (NEMA.startsWith("$GNGGA")) {
                        // While the client is stopped, a GGA of 50 or more characters starts it
                        // only if its credentials are empty, which setAccount arranges; while it
                        // is running, the sentence is sent unchanged.
                        if (NEMA.length() >= 50) {
                            NtripClient ntripClient = (NtripClient) connection;
                            if (!ntripClient.running) {
                                if (TextUtils.isEmpty(ntripClient.credentials)) {
                                    ntripClient.credentials = authorization;
                                    ntripClient.connect();
                                }
                            } else {
                                ntripClient.sendData(NEMA);
                            }
                        }
                    }
                    // Consecutive empty fields are treated as no fix: the fix type becomes -1 and
                    // the position values become 0.
                    if (NEMA.contains(",,,")) {
                        current.setRtkType(-1);
                        current.setLatitude(0.00);
                        current.setLongitude(0.00);
                        current.setAltitude(0.00);
                        current.setAltitudeErr(0.00);
                    } else if (!TextUtils.isEmpty(NEMA)) {
                        // Fields 2, 4, 6, 9 and 11 are read as latitude, longitude, fix type,
                        // altitude and altitude error; a shorter sentence throws, which skips the
                        // callback below.
                        String[] split = NEMA.split(",");
                        //纬度 经度 信号 海拔 海拔偏差
                        //传过来的是度分
                        current.setLatitude(nmeaToDegrees(Double.parseDouble(split[2])));
                        current.setLongitude(nmeaToDegrees(Double.parseDouble(split[4])));
                        current.setRtkType(Integer.parseInt(split[6]));
                        current.setAltitude(Double.parseDouble(split[9]));
                        current.setAltitudeErr(Double.parseDouble(split[11]));
                    }
                    // status data
                    String STA = json.optString("STA");
                    if (!TextUtils.isEmpty(STA)) {
                        String[] split = STA.split(",");
                        // STA fields 0 to 2 are power, laser distance and laser flag; LOC fields
                        // are satellite count and horizontal and vertical accuracy.
                        current.setPower(Integer.parseInt(split[0]));
                        current.setLaserDistance(Integer.parseInt(split[1]));
                        current.setAccelerationLaser(Integer.parseInt(split[2]));
                    }
                    String LOC = json.optString("LOC");
                    if (!TextUtils.isEmpty(LOC)) {
                        String[] split = LOC.split(",");
                        current.setGpsNum(Integer.parseInt(split[0]));
                        current.setAccuracyFlat(Integer.parseInt(split[1]));
                        current.setAccuracyAlt(Integer.parseInt(split[2]));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse error marks the message as failed, which skips the log line and
                    // the onDeviceChanged call.
                    current = null;
                }
                if (current == null) return;
                info = current;
                DebugLog.log(info.toString());
                if (connectListener != null) {
                    connectListener.onDeviceChanged(info);
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }


    /**
     * Converts an NMEA ddmm.mmmm value to decimal degrees: the integer part of value/100 is the
     * degrees, and the remainder, times 100, is the minutes, which are divided by 60. Example:
     * 3112.5 gives 31 degrees and 12.5 minutes, so 31 + 12.5/60 = 31.2083.
     */
    public static double nmeaToDegrees(double nmea) {
        int degrees = (int) (nmea / 100); // 提取度数部分
        double minutes = (nmea / 100 - degrees) / 60 * 100; // 提取分的部分并换算为度
        return degrees + minutes; // 返回完整的经纬度表示
    }

    @Override
    public void setOnConnectListener(OnConnectListener listener) {
        this.connectListener = listener;
    }

    @Override
    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        session.stateListener = listener;
    }


    @Override
    public void reStartSocket() {
        // Calls connect with whatever host, port, mount point and credentials the client holds.
        if (connection != null) ((NtripClient) connection).connect();
    }

    /**
     * 设置设备采集信息角度
     *
     * @param angle 角度
     */
    @Override
    public void setAngle(int angle) {
        int[] data = new int[]{0xB5, 0x62, 0x06, 0x8A, 0x09, 0x00, 0x00, 0x00, 0x00, 0x00, 0xA4, 0x00, 0x11, 0x20, angle};
        // Only data[7] is changed after the literal, and the angle is the last element.
        data[7] = 0x01;
        writeRaw(CommandFrame.build(data, false));
    }

    /**
     * 定位数据输出频率
     *
     * @param milliSeconds 范围 （1-65535）
     */
    @Override
    public void setInterval(@IntRange(from = 1L, to = 65535L) int milliSeconds) {
        int[] data = new int[]{0xB5, 0x62, 0x06, 0x8A, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x21, 0x30, 0x00, 0x00};
        // The interval is split into two bytes, low byte first: 1000 ms is 0x03E8, giving
        // data[14]=0xE8 and data[15]=0x03; values up to 255 go into data[14] alone.
        if (milliSeconds > 255) {
            data[14] = milliSeconds & 0xFF;
            data[15] = milliSeconds >> 8;
        } else {
            data[14] = milliSeconds;
        }
        data[7] = 0x01;
        writeRaw(CommandFrame.build(data, false));
    }

    @Override
    public void disconnect() {
        if (session.gatt != null) {
            session.gatt.disconnect();
        }
        if (connection != null) {
            ((NtripClient) connection).closeSocket();
        }
    }

    @Override
    public void getAccount() {

    }

    /**
     * 设置差分服务的账号密码并重新连接
     *
     * @param account  账号
     * @param password 密码
     */
    @Override
    public void setAccount(String account, String password) {
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            String s = account + ":" + password;
            authorization = Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
            NtripClient client = (NtripClient) connection;
            client.credentials = "";
            // Clearing the credentials lets the GGA handler copy the new authorization into them
            // while the client is stopped; connect is also called right away.
            client.connect();
        } else {
            authorization = null;
        }
    }

    /**
     * 设置 NTRIP 服务配置
     *
     * @param host        主机地址
     * @param port        端口
     * @param mountPoint  挂载点
     * @param account     账号
     * @param password    密码
     */
    @Override
    public void setNtripConfig(@NonNull String host, int port, String mountPoint, String account, String password) {
        NtripClient client = (NtripClient) connection;
        client.host = host;
        client.port = port;
        client.mountPoint = mountPoint;
        // Only stores the settings; nothing connects until reStartSocket or setAccount is called,
        // or until a GGA arrives while the client is stopped with empty credentials.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            String s = account + ":" + password;
            authorization = Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
        } else {
            authorization = null;
        }
    }


    /**
     * 激光开关（$C,L,1   打开 $C,L,0 关闭）
     *
     * @param isOpen 开关
     */
    @Override
    public void showLaser(boolean isOpen) {
        writeRaw("$C,L," + (isOpen ? 1 : 0) + "\n");
    }


    /**
     * 发送蓝牙名 $C,B,BLE name
     *
     * @param name 蓝牙名
     */
    @Override
    public void sendBluetoothName(String name) {
        writeRaw("$C,B," + name + "\n");
    }

    public final void writeRaw(String data) {
        if (session.gatt != null) {
            // Needs only a gatt, not ready; these bytes share the queue with the network packets
            // and are written in queue order.
            session.queue.offer(data.getBytes());
        }
    }


}
