package com.dalnolix.blecomm;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    @Test
    public void bindAndListen() {
        Peer peer = new Peer();
        assertEquals(Arrays.asList("onServiceOpen"), peer.events);
        assertEquals(6, peer.method.bleGetOperator());
    }
}
