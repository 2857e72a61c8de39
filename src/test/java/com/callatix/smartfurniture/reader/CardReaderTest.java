/*
 * Round-trips CardReader packets through toBytes and parse, and checks that truncated or malformed
 * bytes parse to null.
 */
package com.callatix.smartfurniture.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class CardReaderTest {

    @Test
    public void packetReadsBackAsWrittenAndMalformedAsNull() {
        CardReader sent = new CardReader();
        sent.command = (byte) 97;
        sent.type = 2;
        sent.statusCode = "6A82";
        sent.keyIndex = -3;
        // 300 data bytes with the last one set check that a body longer than 255 bytes, and its
        // final byte, both survive.
        sent.data = new byte[300];
        sent.data[299] = 7;
        byte[] packet = sent.toBytes();
        CardReader back = CardReader.parse(packet);
        assertEquals(sent.command, back.command);
        assertEquals(2, back.type);
        assertEquals("6A82", back.statusCode);
        assertEquals(-3, back.keyIndex);
        assertArrayEquals(sent.data, back.data);

        CardReader bare = new CardReader();
        bare.command = (byte) 34;
        // A packet holding only a command reads back with null status and null data, not empty
        // values.
        back = CardReader.parse(bare.toBytes());
        assertNull(back.statusCode);
        assertNull(back.data);

        // A valid packet missing its last byte must be rejected, as must the hand-built four-byte
        // array below.
        assertNull(CardReader.parse(Arrays.copyOf(packet, packet.length - 1)));
        assertNull(CardReader.parse(new byte[] {34, 0, (byte) 0x90, 0}));
    }
}
