/*
 * Sends a license to the card reader as four CardReader packets that share one command byte, in
 * the order part1, part2, part3. The constructor only stores the three arrays and the command, so
 * callers must pass them in that order. Calling start runs the sends off the caller's thread.
 */
package com.callatix.smartfurniture.app.manager;

import com.callatix.smartfurniture.reader.CardReader;

class LicenseSendThread extends Thread {
    private byte[] part1;
    private byte[] part2;
    private byte[] part3;
    private Byte command;

    LicenseSendThread(byte[] part1, byte[] part2, byte[] part3, Byte cmd) {
        super();
        this.part1 = part1;
        this.part2 = part2;
        this.part3 = part3;
        this.command = cmd;
    }

    @Override
    public void run() {
        super.run();
        // Four packets, one second apart: type 1 without data, type 2 with each half, type 3 with the key
        for (int i=0; i<4; i++) {
            // A new CardReader is built for each packet, so data never carries over between
            // packets; the first packet leaves data unset.
            CardReader cardReader = new CardReader();
            if (i==0) {
                cardReader.type = 1;
            } else if (i==1) {
                cardReader.type = 2;
                cardReader.data = this.part1;
            } else if (i==2) {
                cardReader.type = 2;
                cardReader.data = this.part2;
            } else if (i==3) {
                cardReader.type = 3;
                cardReader.data = this.part3;
            }
            cardReader.command = this.command;
            cardReader.send();

            try {
                // The sleep also follows the last packet, so run ends about four seconds after
                // start. An interrupt is only printed and the loop continues.
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
