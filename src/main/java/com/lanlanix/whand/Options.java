package com.lanlanix.whand;

/**
 * SDK 配置
 */
public class Options {
    //NTRIP 错误重试次数
    public static int retryTimes = 3;
}
