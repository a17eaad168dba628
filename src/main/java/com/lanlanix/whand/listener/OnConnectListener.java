/*
 * Callbacks for what a device reports: errors, a new Bluetooth name and parsed readings.
 */
package com.lanlanix.whand.listener;

import com.lanlanix.whand.WHandInfo;

/**
 * 设备数据回调
 */
public interface OnConnectListener {

    void onError(Exception e);

    void onNameChanged(String name);

    void onDeviceChanged(WHandInfo info);
}
