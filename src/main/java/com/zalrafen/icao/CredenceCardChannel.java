package com.zalrafen.icao;

import android.util.Log;

import com.zalrafen.biometrics.ApduCommand;
import com.zalrafen.service.CredenceService;

import java.nio.ByteBuffer;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * The basic channel of a CredenceCard: every APDU goes through the card controller's
 * sendAndReceive, which answers with the response data followed by SW1 SW2.
 */
public class CredenceCardChannel extends CardChannel {
    private static final String TAG = CredenceCardChannel.class.getName();

    private final CredenceCard card;
    private final CredenceService.CardController cardController;

    CredenceCardChannel(CredenceCard card, CredenceService.CardController cardController) {
        this.card = card;
        this.cardController = cardController;
    }

    @Override
    public Card getCard() {
        return card;
    }

    @Override
    public int getChannelNumber() {
        // This is always the basic channel, number 0.
        return 0;
    }

    /**
     * Sends the APDU to the card; a missing or short answer is a CardException.
     */
    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
        byte[] answer = cardController.sendAndReceive(new ApduCommand(command.getBytes()));
        // ResponseAPDU needs at least SW1 SW2. Checking here turns a null or short answer into a
        // CardException instead of an IllegalArgumentException.
        if (answer == null || answer.length < 2) {
            throw new CardException("no answer from the card");
        }
        Log.d(TAG, "transmit - answer of " + answer.length + " bytes");
        return new ResponseAPDU(answer);
    }

    /**
     * Sends the command's remaining bytes; puts the answer into response and returns its length.
     */
    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
        // Reading the remaining bytes moves the command buffer's position to its limit.
        byte[] c = new byte[command.remaining()];
        command.get(c);
        byte[] answer = transmit(new CommandAPDU(c)).getBytes();
        // The response buffer must have room for the whole answer, or ByteBuffer.put throws
        // BufferOverflowException after the card has already run the command.
        response.put(answer);
        return answer.length;
    }

    /**
     * The basic channel cannot be closed.
     */
    @Override
    public void close() throws CardException {
        // This follows the CardChannel rule that closing the basic channel throws
        // IllegalStateException.
        throw new IllegalStateException("the basic channel cannot be closed");
    }
}
