package com.lordezo.song.remixmp3;

import com.lannedor.screen.Message;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Messages for the screen the launcher hosts, sent from any thread and taken on the screen's. */
public class ScreenMessenger {
    final ConcurrentLinkedQueue<Message> pending = new ConcurrentLinkedQueue<>();

    public void send(Message msg) {
        this.pending.add(msg);
    }
}
