/*
 * Wraps a unit of background work with a lifecycle state, timestamps, an optional error and a
 * creation sequence number. Callers move it through states by calling setInqueue, then setRunning,
 * then one of setFinished, setInterrupted or setException; setInqueueFailed is used instead when
 * queuing fails. Its natural ordering puts foreground tasks ahead of background ones and, within
 * each kind, older tasks ahead of newer ones. interrupt only changes the recorded state and does
 * not touch any thread.
 */
package com.mitenia.nexturn.common;

import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.server.AylaClientThread;

import java.util.concurrent.atomic.AtomicInteger;

// Wrapper for Runnables in background thread pool
public class BackgroundRunnable implements Runnable, Comparable<BackgroundRunnable>
{
    /**
     * Shared by every instance; each new object takes the next value, which gives the creation
     * order used as the tie-breaker in compareTo.
     */
    static AtomicInteger sequencing     = new AtomicInteger(0);

    /**
     * Set once at construction, so the first object created gets 0, the next 1, and so on.
     */
    public int mSequence                = sequencing.getAndIncrement();
    public Throwable mException         = null;
    public AylaClientThread mController  = null;

    /**
     * Stays FLOATING until setInqueue or setInqueueFailed is called.
     */
    public BackgroundRunnableState mState = BackgroundRunnableState.FLOATING;

    public enum BackgroundRunnableState
    {
        FLOATING,
        INQUEUE,
        FAILED_INQUEUE,
        RUNNING,
        FINISH,
        CANCEL,
        EXCEPTION,
        INTERRUPTED,
        FINISHED,
    }

    public boolean mMaster = false;
    public boolean mGoing = false;
    public boolean mBusy = false;

    public long mAddTime = 0L;
    public long mStartTime = 0L;
    public long mEndTime = 0L;

    public String mDescription;
    public boolean mIsForeground;
    public Object mTag;
    public AylaClientThreadListener mListener;

    /**
     * Only this constructor sets mMaster and mGoing; it leaves mIsForeground false and
     * mDescription null, so these tasks sort after foreground ones.
     */
    public BackgroundRunnable() {
        mMaster = true;
        mGoing = true;
    }

    public BackgroundRunnable(String description) {
        mDescription = description;
        mIsForeground = true;
    }

    public BackgroundRunnable(String description, Object tag, AylaClientThreadListener listener) {
        mDescription = description;
        mTag = tag;
        mListener = listener;
        mIsForeground = true;
    }

    public BackgroundRunnable(String description, boolean isForeground) {
        mDescription = description;
        mIsForeground = isForeground;
    }

    // Overridden by sub-classes to do actual work in a background thread
    public void run() {}

    // Overridden by sub-classes to describe task in a background thread
    public String getDescription() {
        return mDescription;
    }

    public void setInqueue() {
        mState = BackgroundRunnableState.INQUEUE;
        mAddTime = System.currentTimeMillis();
    }

    public void setInqueueFailed(Exception ex) {
        mException = ex;
        mState = BackgroundRunnableState.FAILED_INQUEUE;
        mEndTime = System.currentTimeMillis();
    }

    public void setRunning(AylaClientThread controller) {
        mController = controller;
        mStartTime = System.currentTimeMillis();
        // Clears any earlier end time so a task that is started again does not carry a stale
        // finish time while it runs.
        mEndTime = 0L;
        mState = BackgroundRunnableState.RUNNING;
    }

    public void setFinished() {
        mEndTime = System.currentTimeMillis();
        mState = BackgroundRunnableState.FINISHED;
    }

    public void setInterrupted() {
        mEndTime = System.currentTimeMillis();
        mState = BackgroundRunnableState.INTERRUPTED;
    }

    public void setException(Exception ex) {
        mException = ex;
        mEndTime = System.currentTimeMillis();
        // An InterruptedException is recorded as INTERRUPTED rather than EXCEPTION, but the
        // exception is still kept in mException.
        if (ex instanceof InterruptedException) {
            mState = BackgroundRunnableState.INTERRUPTED;
        } else {
            mState = BackgroundRunnableState.EXCEPTION;
        }
    }

    public long getRunningTime() {
        long retval = 0;
        // Returns 0 unless the task is running now with a start time set; once it ends, elapsed
        // time must be taken from mEndTime minus mStartTime.
        if ((mState == BackgroundRunnableState.RUNNING) && (mStartTime > 0)) {
            retval = System.currentTimeMillis() - mStartTime;
        }
        return retval;
    }

    public boolean isRunning() {
        return (mState == BackgroundRunnableState.RUNNING);
    }

    public void interrupt(int cmd) {
        // 1 marks FINISH and 2 marks CANCEL; any other value leaves the state unchanged.
        if (cmd == 1) {
            mState = BackgroundRunnableState.FINISH;
        } else if (cmd == 2) {
            mState = BackgroundRunnableState.CANCEL;
        }
    }

    public int compareTo(BackgroundRunnable another) {
        // Example: a background task with sequence 3 against a foreground task with sequence 7
        // returns 1, so the foreground task comes first; two foreground tasks 3 and 7 give -4, so
        // 3 comes first.
        if (another.mIsForeground && !mIsForeground) {
            return 1;
        } else if (!another.mIsForeground && mIsForeground) {
            return -1;
        } else {
            return mSequence - another.mSequence;
        }
    }
}
