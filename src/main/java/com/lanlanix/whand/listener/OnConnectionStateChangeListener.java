package com.lanlanix.whand.listener;

/**
 * 蓝牙连接状态回调
 */
public interface OnConnectionStateChangeListener {

    /**
     * @param status   BluetoothGatt 状态码
     * @param newState BluetoothProfile.STATE_CONNECTED 或 STATE_DISCONNECTED 等
     */
    void onConnectionStateChange(int status, int newState);
}
