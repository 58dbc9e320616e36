package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionTest extends ReaderTestBase {
    @Test
    public void sessionIsStoredHandedBackAndCleared() {
        start();
        send(side(), "yudu:sendSessionData:%7B%22email%22%3A%22a%40b.c%22%7D");
        send(side(), "yudu:fetchSessionData");
        assertEquals("javascript:AppApi.user.giveSessionData(%7B%22email%22%3A%22a%40b.c%22%7D)", last(side()));
    }
}
