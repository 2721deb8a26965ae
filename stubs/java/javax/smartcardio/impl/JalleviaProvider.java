/*
 * Stand-in for the javax.smartcardio provider that the device's app ships beside
 * javax.smartcardio.impl.sharedata (not served by any registry): a TerminalFactory, registered by
 * java.security beside it and made the default by surefire's argLine, that lists one terminal,
 * "JALLEVIA DE-620 CONTACTLESS 0", playing the Jallevia reader with the cards in the folder named
 * by stubs.input:
 *   card.mifare  the memory of a MIFARE Classic card in the field (16 bytes a block), reached by the
 *                FD frames: 2F load key (P2 the key number, the key as data), 35 authenticate the
 *                block's sector with a loaded key (P1 61 key B, else key A; P2 the key number) and
 *                read the block, 37 authenticate the same way and write the block;
 *   card.atr, card.apdu  the ISO 7816 card (ContactCard): FE 61 passes an APDU to it in the field,
 *                FE C0 / FE 82 power it in the slot, FE C9 passes an APDU to it there.
 * Each answer is a status byte (0 or a com.jallevia.reader.ResponseCode), its data and 90 00.
 * A DIRECT connection reaches the reader without a card; its control codes are the reader's IOCTL
 * codes (IC power on / off / command, bypass of a whole frame), framed with a two-byte length.
 * Writes go to the card's memory for the life of the process, not back to the file.
 */
package javax.smartcardio.impl;

import com.zalrafen.stubs.readers.ContactCard;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

/**
 * The provider of the "Jallevia" TerminalFactory.
 */
public final class JalleviaProvider extends Provider {

    /** The one terminal's name. */
    public static final String NAME = "JALLEVIA DE-620 CONTACTLESS 0";

    private static final byte[][] keys = new byte[256][];
    private static boolean powered;
    private static String folder;
    private static byte[] mifare;

    /**
     * Registers the factory.
     */
    public JalleviaProvider() {
        super("Jallevia", "1.0", "Jallevia DE-620 reader stand-in");
        put("TerminalFactory.Jallevia", Factory.class.getName());
    }

    /**
     * The factory behind TerminalFactory.getDefault().
     */
    public static final class Factory extends TerminalFactorySpi {
        /**
         * Built by the provider framework; params are unused.
         */
        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) throws CardException {
                    List<CardTerminal> list = new ArrayList<>();
                    // CARD_INSERTION and CARD_REMOVAL always give an empty list here.
                    if (state == State.ALL || state == (present() ? State.CARD_PRESENT : State.CARD_ABSENT)) {
                        list.add(new Terminal());
                    }
                    return list;
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // Always throws here, unlike javax.smartcardio, where it blocks until a card
                    // state changes or the timeout ends.
                    throw new UnsupportedOperationException("not in this stand-in");
                }
            };
        }
    }

    private static final class Terminal extends CardTerminal {
        @Override
        public String getName() {
            return NAME;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            // Any protocol but DIRECT opens as T=1 here; javax.smartcardio rejects an unknown one
            // with IllegalArgumentException.
            boolean direct = protocol.equals("DIRECT");
            if (!direct && !present()) {
                throw new CardNotPresentException("No card present");
            }
            return new Connected(direct ? "DIRECT" : "T=1");
        }

        @Override
        public boolean isCardPresent() {
            return present();
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            return waitFor(true, timeout);
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            return waitFor(false, timeout);
        }

        private boolean waitFor(boolean present, long timeout) throws CardException {
            // A negative timeout is not rejected here, unlike javax.smartcardio; it answers false
            // at once when the state differs.
            long end = System.currentTimeMillis() + timeout;
            while (present() != present) {
                if (timeout != 0 && System.currentTimeMillis() >= end) {
                    return false;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new CardException(e);
                }
            }
            return true;
        }
    }

    private static final class Connected extends Card {
        private final String protocol;
        private final Channel channel = new Channel(this);
        private boolean connected = true;

        Connected(String protocol) {
            this.protocol = protocol;
        }

        @Override
        public ATR getATR() {
            byte[] atr = ContactCard.atr();
            byte[] m = memory();
            if (atr == null && m != null) {
                // PC/SC part 3: a storage card, MIFARE Classic 1K (01) or 4K (02)
                atr = new byte[]{0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00,
                        0x03, 0x06, 0x03, 0x00, (byte) (m.length > 1024 ? 2 : 1), 0x00, 0x00, 0x00, 0x00, 0x00};
                for (int i = 1; i < atr.length - 1; i++) {
                    atr[atr.length - 1] ^= atr[i];
                }
            }
            return new ATR(atr == null ? new byte[0] : atr);
        }

        @Override
        public String getProtocol() {
            return protocol;
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("not in this stand-in");
        }

        /**
         * Does nothing here, unlike javax.smartcardio, which holds the card for this connection
         * alone.
         */
        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int code, byte[] command) throws CardException {
            byte[] data = Arrays.copyOfRange(command, 2, command.length);
            byte[] answer;
            switch (code) {
                case 2305: // IOCTL_IC_POWER_ON, the data as FE C0's
                    answer = ic(0xC0, data);
                    break;
                case 2306: // IOCTL_IC_POWER_OFF
                    answer = ic(0x82, data);
                    break;
                case 2307: // IOCTL_IC_COMMAND, the data as FE C9's
                    answer = ic(0xC9, data);
                    break;
                case 3220504: // IOCTL_BYPASS_COMMAND: a whole reader frame
                    answer = frame(data);
                    break;
                default:
                    throw new CardException("control code not supported: " + code);
            }
            byte[] out = new byte[answer.length + 2];
            out[0] = (byte) (answer.length >> 8);
            out[1] = (byte) answer.length;
            System.arraycopy(answer, 0, out, 2, answer.length);
            return out;
        }

        @Override
        public void disconnect(boolean reset) {
            // The reset argument is ignored here; javax.smartcardio resets the card when it is
            // true.
            connected = false;
        }
    }

    private static final class Channel extends CardChannel {
        private final Connected card;

        Channel(Connected card) {
            this.card = card;
        }

        @Override
        public Card getCard() {
            return card;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) {
            // MANAGE CHANNEL is not rejected here, unlike javax.smartcardio.
            if (!card.connected) {
                throw new IllegalStateException("Card has been disconnected");
            }
            return new ResponseAPDU(frame(command.getBytes()));
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) {
            // Always throws here; javax.smartcardio sends the command and fills response.
            throw new UnsupportedOperationException("not in this stand-in");
        }

        @Override
        public void close() {
            throw new IllegalStateException("Cannot close basic channel");
        }
    }

    private static boolean present() {
        return memory() != null || ContactCard.atr() != null;
    }

    /** The MIFARE card's memory, read again when stubs.input names another folder; null: no card. */
    private static synchronized byte[] memory() {
        String dir = System.getProperty("stubs.input", "stubs/input");
        if (!dir.equals(folder) || mifare == null) {
            folder = dir;
            File file = new File(dir, "card.mifare");
            try {
                byte[] m = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                mifare = m == null ? null : Arrays.copyOf(m, Math.min(m.length, 4096) / 16 * 16);
            } catch (Exception e) {
                mifare = null;
            }
        }
        return mifare;
    }

    /** Answers a reader frame (CLA INS P1 P2 Lc data) as the reader does. */
    private static synchronized byte[] frame(byte[] c) {
        int ins = c[1] & 0xff;
        if ((c[0] & 0xff) == 0xFE) {
            return ic(ins, Arrays.copyOfRange(c, 5, c.length));
        }
        if ((c[0] & 0xff) != 0xFD) {
            return new byte[]{0x6E, 0x00};
        }
        int keyNo = c[3] & 0xff;
        if (ins == 0x2F) {
            keys[keyNo] = Arrays.copyOfRange(c, 5, 11);
            return answer(0, new byte[0]);
        }
        if (ins != 0x35 && ins != 0x37) {
            return answer(23, new byte[0]); // DE_UNKNOWN_COMMAND_ERROR
        }
        byte[] m = memory();
        if (m == null) {
            return answer(2, new byte[0]); // DE_NO_TAG_ERROR
        }
        int block = c[5] & 0xff;
        int trailer = block < 128 ? block / 4 * 4 + 3 : block / 16 * 16 + 15;
        if ((trailer + 1) * 16 > m.length) {
            return answer(32, new byte[0]); // DE_INVAILD_BLOCK_ERROR
        }
        int key = trailer * 16 + (c[2] == 0x61 ? 10 : 0);
        if (keys[keyNo] == null || !Arrays.equals(keys[keyNo], 0, 6, m, key, key + 6)) {
            return answer(5, new byte[0]); // DE_AUTHENTICATION_ERROR
        }
        if (ins == 0x35) {
            byte[] data = Arrays.copyOfRange(m, block * 16, block * 16 + 16);
            if (block == trailer) {
                Arrays.fill(data, 0, 6, (byte) 0); // key A never reads back
            }
            return answer(0, data);
        }
        if (block == 0) {
            return answer(15, new byte[0]); // DE_WRITE_ERROR: the maker's block
        }
        System.arraycopy(c, 6, m, block * 16, 16);
        return answer(0, new byte[0]);
    }

    /** The ISO 7816 card's commands: 61 APDU in the field, C0 power on, C9 APDU in the slot, 82 power off. */
    private static synchronized byte[] ic(int ins, byte[] data) {
        byte[] atr = ContactCard.atr();
        switch (ins) {
            case 0x61:
                return atr == null ? answer(2, new byte[0]) : answer(0, ContactCard.answer(data, data.length));
            case 0xC0:
                powered = atr != null;
                return atr == null ? answer(2, new byte[0]) : answer(0, atr);
            case 0xC9:
                if (atr == null || !powered) {
                    return answer(5, new byte[0]); // DE_NO_POWER
                }
                return answer(0, ContactCard.answer(Arrays.copyOfRange(data, 1, data.length), data.length - 1));
            case 0x82:
                powered = false;
                return answer(0, new byte[0]);
            default:
                return answer(23, new byte[0]); // DE_UNKNOWN_COMMAND_ERROR
        }
    }

    private static byte[] answer(int status, byte[] data) {
        byte[] out = new byte[data.length + 3];
        out[0] = (byte) status;
        System.arraycopy(data, 0, out, 1, data.length);
        out[out.length - 2] = (byte) 0x90;
        return out;
    }
}
