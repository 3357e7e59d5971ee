package com.obrovio.e2player.library;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import receiver.Receiver;

/** Runs the stand-in receiver on 127.0.0.1, on a free port, around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReceiverTestCase {
    protected Receiver mReceiver;

    @Before
    public void startReceiver() throws Exception {
        mReceiver = Receiver.start("127.0.0.1", 0, null, null);
    }

    @After
    public void stopReceiver() {
        mReceiver.stop();
    }
}
