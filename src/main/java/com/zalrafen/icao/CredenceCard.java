/*
 * Presents a service card controller as a javax.smartcardio Card: it reports protocol "t1", builds
 * its ATR from the bytes of the atr string, and hands out one basic channel wrapping this card and
 * the controller. Logical channels are refused; exclusive access, control commands and disconnect
 * do nothing.
 */
package com.zalrafen.icao;

import android.util.Log;

import com.zalrafen.service.CredenceService;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredenceCard extends Card {
    private final Logger log = LoggerFactory.getLogger(CredenceCard.class);
    String TAG = CredenceCard.class.getName();

    /* Native Credence card controller from service. */
    CredenceService.CardController cardController;
    /**
     * Created on the first getBasicChannel call and returned on every later call, so all callers
     * share one channel.
     */
    CredenceCardChannel channel = null;
    /* Device ATR. */
    String atr;

    CredenceCard(CredenceService.CardController cardController) {
        this.cardController = cardController;
    }


    @Override
    public ATR getATR() {
        return new ATR(atr.getBytes());
    }

    @Override
    public String getProtocol() {
        return "t1";
    }

    @Override
    public CardChannel getBasicChannel() {
        if(channel==null){
            Log.d(TAG, "creating card channel");
            channel = new CredenceCardChannel(this, cardController);
        }
        return channel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        // Only the basic channel exists; callers must use getBasicChannel.
        throw new CardException("not supported.");
    }

    @Override
    public void beginExclusive() throws CardException {
        
    }

    @Override
    public void endExclusive() throws CardException {
        
    }

    @Override
    public byte[] transmitControlCommand(int i, byte[] bytes) throws CardException {
        return new byte[0];
    }

    @Override
    public void disconnect(boolean b) throws CardException {
        
    }
}
