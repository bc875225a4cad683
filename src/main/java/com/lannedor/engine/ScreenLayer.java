/*
 * A queue of Task objects behind a synchronized list, so post and remove may come from any thread
 * while runTasks drains the queue on the GL thread. Task.create stores a payload and returns the
 * same task, so a task can be filled and posted in one expression. getActiveScreen reads the game,
 * so it needs a layer built with a game.
 */
package com.lannedor.engine;

import com.lannedor.screen.BaseScreen;
import com.lannedor.screen.TransitionGame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands work to the GL thread: any thread posts tasks, and the GL thread runs them at its next
 * frame (runTasks). A layer made for a game also tells which screen the game shows.
 */
public class ScreenLayer {
    /** Work for the GL thread; payload carries its data. */
    public abstract static class Task implements Runnable {
        public Object payload;

        public Task create(Object payload) {
            this.payload = payload;
            return this;
        }
    }

    public final List<Task> pendingTasks = Collections.synchronizedList(new ArrayList<Task>());

    private TransitionGame game;

    public ScreenLayer() {
    }

    public ScreenLayer(TransitionGame game) {
        this.game = game;
    }

    public void post(Task task) {
        this.pendingTasks.add(task);
    }

    public void remove(Task task) {
        this.pendingTasks.remove(task);
    }

    /** Runs the tasks posted so far, in order; tasks posted meanwhile wait for the next call. */
    public void runTasks() {
        Task[] tasks;
        // Copying and clearing happen under the list's own lock, so a post from another thread
        // lands in either this batch or the next and is never dropped.
        synchronized (this.pendingTasks) {
            tasks = this.pendingTasks.toArray(new Task[0]);
            this.pendingTasks.clear();
        }
        // Tasks run outside the lock, so a task may post more tasks without blocking on it.
        for (Task task : tasks) task.run();
    }

    public BaseScreen getActiveScreen() {
        return this.game.getScreen();
    }
}
