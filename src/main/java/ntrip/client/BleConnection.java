package ntrip.client;

/**
 * 差分数据连接，由 NtripClient 实现
 */
public interface BleConnection {
}
