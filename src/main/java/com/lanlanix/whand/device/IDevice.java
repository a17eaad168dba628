/*
 * Contract for a connected hand device. It covers listener registration for readings and link
 * state, and device commands such as laser, angle, interval and Bluetooth name. It also covers
 * NTRIP account and caster settings, with reStartSocket to reconnect.
 */
package com.lanlanix.whand.device;

import com.lanlanix.whand.listener.OnConnectListener;
import com.lanlanix.whand.listener.OnConnectionStateChangeListener;

/**
 * 设备接口
 */
public interface IDevice {

    void setOnConnectListener(OnConnectListener listener);

    void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener);

    void reStartSocket();

    void setAngle(int angle);

    void setInterval(int milliSeconds);

    void disconnect();

    void getAccount();

    void setAccount(String account, String password);

    void setNtripConfig(String host, int port, String mountPoint, String account, String password);

    void showLaser(boolean isOpen);

    void sendBluetoothName(String name);
}
