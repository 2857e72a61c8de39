/*
 * Encodes and decodes the packets exchanged with the reader, each with a seven-byte header.
 * toBytes lays out command, type, status, key index and a big-endian length ahead of the data, and
 * parse checks that the declared length matches before rebuilding the fields. send writes the
 * encoded packet through the static UartConnector.uartService.
 */
package com.callatix.smartfurniture.reader;

import com.callatix.smartfurniture.app.manager.UartConnector;
import com.callatix.smartfurniture.app.manager.UartService;
import com.callatix.smartfurniture.util.HexUtil;

import java.util.Arrays;

/**
 * 读卡器数据包，App 的指令和读卡器的回复同一格式：
 * [0] 指令, [1] 分包类型 (97: 1 开始, 2 数据, 3 结束), [2..3] 状态码 ("9000" -> 0x90 0x00, 0x00 0x00 为无),
 * [4] 密钥序号, [5..6] 数据长度 (大端), [7..] 数据。长度不符的包读回为 null。
 */
public class CardReader {
    public int type;
    public Byte command;
    public byte[] data;
    public String statusCode;
    public int keyIndex;

    public void send() {
        // 界面关闭后服务已释放（LicenseSendThread 可能还在发送）
        UartService service = UartConnector.uartService;
        if (service != null) {
            service.writeRXCharacteristic(toBytes());
        }
    }

    public byte[] toBytes() {
        // Example: 258 data bytes give length bytes 0x01 0x02 and a 265-byte packet.
        int length = data == null ? 0 : data.length;
        byte[] packet = new byte[7 + length];
        packet[0] = command;
        packet[1] = (byte) type;
        if (statusCode != null) {
            // Only the first two converted bytes are copied, and a null status leaves bytes 2 and
            // 3 at zero.
            System.arraycopy(HexUtil.toBytes(statusCode), 0, packet, 2, 2);
        }
        packet[4] = (byte) keyIndex;
        packet[5] = (byte) (length >> 8);
        packet[6] = (byte) length;
        if (length > 0) {
            System.arraycopy(data, 0, packet, 7, length);
        }
        return packet;
    }

    public static CardReader parse(byte[] packet) {
        // Example: a 9-byte packet whose bytes 5 and 6 are 0 and 2 passes, while a 9-byte packet
        // declaring 3 returns null.
        if (packet.length < 7 || packet.length != 7 + ((packet[5] & 0xff) << 8 | packet[6] & 0xff)) {
            return null;
        }
        CardReader reader = new CardReader();
        reader.command = packet[0];
        reader.type = packet[1] & 0xff;
        // An all-zero status means none, so statusCode stays null, which mirrors toBytes.
        if (packet[2] != 0 || packet[3] != 0) {
            reader.statusCode = HexUtil.toHexString(Arrays.copyOfRange(packet, 2, 4)).toUpperCase();
        }
        // Key index is read as a signed byte, unlike type, which is masked to 0..255.
        reader.keyIndex = packet[4];
        if (packet.length > 7) {
            reader.data = Arrays.copyOfRange(packet, 7, packet.length);
        }
        return reader;
    }
}
