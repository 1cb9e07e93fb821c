package com.mitenia.nexturn.models;

import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayDeque;

/**
 * DequeModel serializes queued work, running one ready entry at a time.
 */
public class DequeModel
{
  ArrayDeque<DequeEntry> mDeque = new ArrayDeque<DequeEntry>();
  boolean mLoggedIn;
  DequeState mState;
  DequeRunState mDequeRunState;

  public DequeModel()
  {
  }

  public enum DequeState
  {
    NotStarted,
    Connecting,
    Failure,
    Success,
  }

  public enum DequeRunState
  {
    NotRunning,
    RunningDeque,
  }

  public class DequeEntry
  {
    public AylaClientThreadListener mListener;
    public DequeState mState;

    public DequeEntry(AylaClientThreadListener l)
    {
      // Each entry starts NotStarted and becomes Success or Failure only through runComplete.
      mState = DequeState.NotStarted;
      mListener = l;
    }

    public boolean isReady() { return true; }
    public String getName() { return null; }
    public void run() {}
    synchronized public void runComplete(int status)
    {
      // Status 0 counts as success; any other value is failure.
      mState = (status == 0) ? DequeState.Success : DequeState.Failure;
    }
  }

  // Deque

  public void initializeDeque()
  {
    mLoggedIn = false;
    mState = DequeState.NotStarted;
    mDequeRunState = DequeRunState.NotRunning;
  }

  public void addRunEntry(DequeEntry entry)
  {
    // Queuing work marks the session logged in, so runComplete keeps draining instead of clearing.
    mLoggedIn = true;
    mDeque.addLast(entry);
  }

  public void setLoggedIn(boolean value)
  {
    mLoggedIn = value;
  }

  public void runIfNeeded()
  {
    // Avoids starting a second entry while one is running; the state is cleared when the deque
    // runs empty or no entry is ready.
    if (mDequeRunState != DequeRunState.RunningDeque ) { run(); }
  }

  public void run()
  {
    synchronized (mDeque)
    {
      // Remembered so the rotation below can tell it has gone all the way round.
      DequeEntry firstEntry = mDeque.peekFirst();
      int loopCount = 0;
      for (DequeEntry entry = mDeque.peekFirst(); entry != null; entry = mDeque.peekFirst())
      {
        if (entry.isReady())
        {
          mDequeRunState = DequeRunState.RunningDeque;
          // Only one entry runs at a time; it stays queued until runComplete removes it.
          entry.run();
          return;
        }
        else
        {
          // Every entry was rotated once and none is ready; nothing is running now
          if ((loopCount > 0) && (entry == firstEntry)) { mDequeRunState = DequeRunState.NotRunning; return; }

          // A not-ready entry moves to the back so later entries get a chance.
          mDeque.remove(entry);
          mDeque.addLast(entry);
          loopCount++;
        }
      }
      mDequeRunState = DequeRunState.NotRunning;
    }
  }

  public void runComplete(DequeEntry entry, AylaClientDevice device, AylaGroupZigbee group, int status)
  {
    synchronized (mDeque)
    {
      if (entry != null)
      {
        entry.runComplete(status);
        mDeque.remove(entry);
      }
      if (mLoggedIn)
      {
        run();
      }
      else
      {
        // After logout, pending work is discarded instead of run.
        mDeque.clear();
      }
    }
  }

  public void clearDeque()
  {
    synchronized (mDeque)
    {
      // Leaves an entry that is running in place, since its runComplete still expects to remove
      // it.
      if (mDequeRunState == DequeRunState.NotRunning)
      {
        mDeque.clear();
      }
    }
  }
}
