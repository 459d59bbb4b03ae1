/*
 * Runs a hierarchical state machine on a Handler's looper. Messages sent before start() wait in a
 * list and are queued once start() has entered the initial state. Each message goes to the current
 * state and climbs the parent chain until a state returns true. Afterwards, any transitionTo()
 * requested during handling is applied by exiting and entering states, and deferred copies are put
 * back at the front of the queue.
 */
package dordenor.bluetoothanalyzer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A hierarchical state machine: messages are handled one at a time on a looper by the
 * current state, or by its parents when it leaves them unhandled.
 */
public class StateMachine
{
    /**
     * Each state maps to its parent, or to null for a root; an unregistered state also yields
     * null, which ends the upward walks.
     */
    private final HashMap<State, State> mParents = new HashMap<State, State>();
    private final ArrayList<Message> mDeferred = new ArrayList<Message>();
    private final ArrayList<Message> mWaiting = new ArrayList<Message>();
    private final Handler mHandler;
    private State mInitialState;
    private State mCurrentState;
    private State mDestState;
    private boolean mStarted;

    public StateMachine(String name, Looper looper)
    {
        mHandler = new Handler(looper)
        {
            @Override
            public void handleMessage(Message msg)
            {
                State state = mCurrentState;
                // A message that no state in the chain handles is dropped.
                while (state != null && !state.processMessage(msg))
                    state = mParents.get(state);
                performTransitions();
            }
        };
    }

    public void addState(State state)
    {
        addState(state, null);
    }

    public void addState(State state, State parent)
    {
        mParents.put(state, parent);
    }

    public void setInitialState(State state)
    {
        mInitialState = state;
    }

    public void start()
    {
        mStarted = true;
        mDestState = mInitialState;
        performTransitions();
        for (Message msg : mWaiting)
            mHandler.sendMessage(msg);
        mWaiting.clear();
    }

    public void sendMessage(int what)
    {
        sendMessage(what, null);
    }

    public void sendMessage(int what, Object obj)
    {
        Message msg = mHandler.obtainMessage(what, obj);
        if (mStarted)
            mHandler.sendMessage(msg);
        else
            mWaiting.add(msg);
    }

    public void transitionTo(IState state)
    {
        mDestState = (State) state;
    }

    public void deferMessage(Message msg)
    {
        // A copy is kept, since the looper may recycle the original once dispatch returns.
        mDeferred.add(Message.obtain(msg));
    }

    public IState getCurrentState()
    {
        return mCurrentState;
    }

    private boolean isActive(State state)
    {
        for (State s = mCurrentState; s != null; s = mParents.get(s))
            if (s == state)
                return true;
        return false;
    }

    // Exits from the current state up to the first active parent of the destination,
    // then enters down to the destination, which is entered again when it was active
    private void performTransitions()
    {
        boolean moved = false;
        // Loops because enter() may itself call transitionTo, chaining another transition.
        while (mDestState != null)
        {
            State dest = mDestState;
            mDestState = null;
            ArrayList<State> toEnter = new ArrayList<State>();
            State common = dest;
            // Collects the destination and its inactive ancestors root-first. For example, if C
            // and B are both children of A and C is current, the list is [B] with A as the common
            // parent, so C exits and B enters.
            do
            {
                toEnter.add(0, common);
                common = mParents.get(common);
            } while (common != null && !isActive(common));
            for (State s = mCurrentState; s != common; s = mParents.get(s))
                s.exit();
            mCurrentState = dest;
            for (State s : toEnter)
                s.enter();
            moved = true;
        }
        if (moved)
        {
            // Walking backwards with front-of-queue sends keeps the deferred messages in their
            // original order, ahead of all pending messages.
            for (int i = mDeferred.size() - 1; i >= 0; i--)
                mHandler.sendMessageAtFrontOfQueue(mDeferred.get(i));
            mDeferred.clear();
        }
    }
}
