/*
 * Receives each raw notification as a string, or an error.
 */
package com.lanlanix.whand.listener;

/**
 * 数据回调
 */
public interface OnDataChangeListener {

    void onDataChange(String data);

    void onError(Exception e);
}
