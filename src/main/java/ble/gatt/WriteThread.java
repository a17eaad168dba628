/*
 * Drains the session's byte queue on its own thread: after a 1 s start delay, it writes each
 * non-empty array to the session characteristic, pausing 100 ms between writes, for as long as
 * ready stays true.
 */
package ble.gatt;

/**
 * 写入线程
 */
public class WriteThread extends Thread {

    public final DeviceSession session;

    public WriteThread(DeviceSession s) {
        session = s;
    }

    @Override
    public void run() {
        super.run();
        try {
            sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //会话就绪期间持续写入队列中的数据
        while (session.ready) {
            try {
                byte[] data = session.queue.take();
                //空数组只用于唤醒线程，不写入
                if (data.length != 0) {
                    session.characteristic.setValue(data);
                    session.gatt.writeCharacteristic(session.characteristic);
                    sleep(100);
                }
            } catch (Exception e) {
                // Any failure clears ready, which ends the loop, and queues an empty array, which
                // is taken only to wake the thread and is never written.
                session.ready = false;
                session.queue.offer(new byte[0]);
                e.printStackTrace();
            }
        }
    }
}
