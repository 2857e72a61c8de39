package com.callatix.smartfurniture.reader;

import com.callatix.smartfurniture.app.manager.UartConnector;
import com.callatix.smartfurniture.app.manager.UartService;
import com.callatix.smartfurniture.util.HexUtil;
import com.callatix.smartfurniture.util.Logger;

import java.util.Locale;

/**
 * 读卡器数据包：App 发出的指令和读卡器的回复用同一格式。
 * <pre>
 * [0]     command   指令 (102, 97, 96, 34, 35, 36)
 * [1]     type      分包类型 0..255 (97 指令: 1 开始, 2 数据, 3 结束)
 * [2..3]  status    状态码 4 位十六进制, "9000" -> 0x90 0x00; 0x00 0x00 = 无状态码 (statusCode 为 null)
 * [4]     keyIndex  密钥序号, 有符号字节 -128..127
 * [5..6]  len       数据长度, 大端 0..65535; 0 = 无数据 (data 为 null)
 * [7..]   data      len 个字节
 * </pre>
 * 长度不符的包读回为 null。
 */
public class CardReader {
    /** 包头长度 */
    private static final int HEADER_LENGTH = 7;

    public int type;
    public Byte command;
    public byte[] data;
    public String statusCode;
    public int keyIndex;

    /**
     * 通过 UART 服务向读卡器发送本包
     */
    public void send() {
        UartService service = UartConnector.uartService;
        if (service == null) {
            Logger.log("读卡器", "服务未连接，指令未发送:" + command);
            return;
        }
        service.writeRXCharacteristic(toBytes());
    }

    /**
     * 按包格式写出
     */
    public byte[] toBytes() {
        if (command == null) {
            throw new IllegalStateException("command is null");
        }
        if (type < 0 || type > 0xff) {
            throw new IllegalStateException("type out of range: " + type);
        }
        if (keyIndex < Byte.MIN_VALUE || keyIndex > Byte.MAX_VALUE) {
            throw new IllegalStateException("keyIndex out of range: " + keyIndex);
        }
        int length = data == null ? 0 : data.length;
        if (length > 0xffff) {
            throw new IllegalStateException("data too long: " + length);
        }
        byte[] status = statusBytes(statusCode);

        byte[] packet = new byte[HEADER_LENGTH + length];
        packet[0] = command.byteValue();
        packet[1] = (byte) type;
        packet[2] = status[0];
        packet[3] = status[1];
        packet[4] = (byte) keyIndex;
        packet[5] = (byte) (length >> 8);
        packet[6] = (byte) length;
        if (length > 0) {
            System.arraycopy(data, 0, packet, HEADER_LENGTH, length);
        }
        return packet;
    }

    /**
     * 读回一个包；包为空、短于包头或长度与 len 不符时返回 null
     */
    public static CardReader parse(byte[] packet) {
        if (packet == null || packet.length < HEADER_LENGTH) {
            return null;
        }
        int length = ((packet[5] & 0xff) << 8) | (packet[6] & 0xff);
        if (packet.length != HEADER_LENGTH + length) {
            return null;
        }
        CardReader reader = new CardReader();
        reader.command = Byte.valueOf(packet[0]);
        reader.type = packet[1] & 0xff;
        if (packet[2] != 0 || packet[3] != 0) {
            reader.statusCode = HexUtil.toHexString(new byte[] {packet[2], packet[3]})
                    .toUpperCase(Locale.ROOT);
        }
        reader.keyIndex = packet[4];
        if (length > 0) {
            reader.data = new byte[length];
            System.arraycopy(packet, HEADER_LENGTH, reader.data, 0, length);
        }
        return reader;
    }

    /**
     * 状态码 "9000" -> {0x90, 0x00}；null 或空为 {0, 0}
     */
    private static byte[] statusBytes(String code) {
        if (code == null || code.isEmpty()) {
            return new byte[2];
        }
        if (!code.matches("[0-9a-fA-F]{4}")) {
            throw new IllegalStateException("statusCode must be 4 hex digits: " + code);
        }
        return HexUtil.toBytes(code);
    }
}
