/*
 * Wraps a UBX frame as a text passthrough command, hex-encoding every byte and optionally
 * appending the two checksum bytes.
 */
package rtk.sdk.core.util;

/**
 * 设备指令帧
 */
public class CommandFrame {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * 把 UBX 帧转为透传指令 "$D," + 十六进制 + "\n"
     *
     * @param frame       B5 62, class, id, length, payload (and checksum)
     * @param hasChecksum false appends CK_A, CK_B over class, id, length and payload
     */
    public static String build(int[] frame, boolean hasChecksum) {
        StringBuilder hex = new StringBuilder("$D,");
        int ckA = 0;
        int ckB = 0;
        for (int i = 0; i < frame.length; i++) {
            appendHex(hex, frame[i]);
            // The sync bytes B5 62 are left out, so the sums start at the class byte. For class 06
            // and id 8A: ckA=0x06, ckB=0x06, then ckA=0x90, ckB=0x96.
            if (i >= 2) {
                ckA = (ckA + frame[i]) & 0xFF;
                ckB = (ckB + ckA) & 0xFF;
            }
        }
        // When true, the sums are computed but discarded, and the frame's own trailing bytes
        // stand.
        if (!hasChecksum) {
            appendHex(hex, ckA);
            appendHex(hex, ckB);
        }
        return hex.append('\n').toString();
    }

    private static void appendHex(StringBuilder hex, int b) {
        // Only the low eight bits are encoded, so a value above 255 loses its high bits.
        hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
    }
}
