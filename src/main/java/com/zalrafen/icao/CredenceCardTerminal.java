package com.zalrafen.icao;

import android.util.Log;

import com.zalrafen.service.CredenceService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Terminal over the service card controller; presence is tracked through the cardPresent flag and
 * two latches.
 */
public class CredenceCardTerminal extends CardTerminal {
    private String TAG = CredenceCardTerminal.class.getName();
    /* Native Credence card controller from service. */
    private CredenceService.CardController cardController;

    /**
     * Both latches start at one, so a wait blocks until something counts them down or the timeout
     * passes.
     */
    CountDownLatch cardPresentWaiter = new CountDownLatch(1);
    CountDownLatch cardAbsentWaiter = new CountDownLatch(1);
    /**
     * Volatile so a presence change made on another thread is seen by the waiting thread.
     */
    volatile boolean cardPresent = false;

    public CredenceCardTerminal(CredenceService.CardController cardController) throws CardException{
        this.cardController = cardController;
    }


    public void close() {
        Log.d(TAG, "on Close()");
        
    }

    @Override
    public String getName() {
        return "Credence Card Reader";
    }

    @Override
    public Card connect(String s) throws CardException {
        // Every connect makes a new card object, so channels are not shared between connections.
        return new CredenceCard(cardController);
    }

    @Override
    public boolean isCardPresent() throws CardException {
        return cardPresent;
    }

    @Override
    public boolean waitForCardPresent(long timeoutMilli) throws CardException {
        Log.d(TAG, "waitForCardPresent()");
        // A latch that has already reached zero cannot be reset, so a fresh one replaces it before
        // waiting.
        if(cardPresentWaiter.getCount()==0){
            Log.d(TAG, "creating new latch.");
            cardPresentWaiter = new CountDownLatch(1);
        }
        try {
            // The result of await is ignored; the returned value comes from the presence flag, so
            // a timeout and a release look the same. A timeout of 0 waits without limit.
            if (timeoutMilli == 0) {
                cardPresentWaiter.await();
            } else {
                cardPresentWaiter.await(timeoutMilli, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "waitForCardPresent got interrupted.",e);
            Thread.currentThread().interrupt();
        }
        return isCardPresent();
    }

    @Override
    public boolean waitForCardAbsent(long timeoutMilli) throws CardException {
        if(cardAbsentWaiter.getCount()==0){
            cardAbsentWaiter = new CountDownLatch(1);
        }
        try {
            cardAbsentWaiter.await(timeoutMilli, TimeUnit.MILLISECONDS);
            
        } catch (InterruptedException e) {
            Log.d(TAG, "waitForCardAbsent got interrupted.",e);
            Thread.currentThread().interrupt();
        }
        // Returns the inverted presence flag, so true here means the card is absent after the wait.
        return !isCardPresent();
    }
}
