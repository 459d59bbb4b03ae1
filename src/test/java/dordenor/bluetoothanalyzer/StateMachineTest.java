/*
 * Tests StateMachine's message routing, transitions and deferral with a parent state and two
 * children. The log records every enter, exit and handled message in order. Messages the current
 * state leaves unhandled go to its parent. A transition exits up to the common ancestor and enters
 * down from it. A deferred message is handled after the next transition.
 */
package dordenor.bluetoothanalyzer;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest
{
    private final List<String> log = new ArrayList<String>();
    /**
     * The machine runs on the main looper, so AppHost.idle() is what makes it process queued
     * messages.
     */
    private final StateMachine machine = new StateMachine("test", Looper.getMainLooper());

    // Logs what happens to it; handles the messages in 'handles', deferring 'defer' and moving to 'to' on 'moveOn'
    private class Logged extends State
    {
        /**
         * The -1 defaults for defer and moveOn match no message used here. to is read only when
         * moveOn matches.
         */
        final String name;
        List<Integer> handles = new ArrayList<Integer>();
        int defer = -1;
        int moveOn = -1;
        State to;

        Logged(String name)
        {
            this.name = name;
        }

        public void enter()
        {
            log.add("enter " + name);
        }

        public void exit()
        {
            log.add("exit " + name);
        }

        /**
         * defer is checked before moveOn and before handles, so a deferred or transition message
         * is logged as handled even when handles is empty.
         */
        public boolean processMessage(Message msg)
        {
            if (msg.what == defer)
                machine.deferMessage(msg);
            else if (msg.what == moveOn)
                machine.transitionTo(to);
            else if (!handles.contains(msg.what))
                return NOT_HANDLED;
            // A deferred message is logged with " deferred", so its later handling can be told
            // apart from its deferral.
            log.add(name + " " + msg.what + (msg.what == defer ? " deferred" : ""));
            return HANDLED;
        }
    }

    private final Logged parent = new Logged("parent");
    private final Logged child = new Logged("child");
    private final Logged other = new Logged("other");

    private void start(State initial)
    {
        // parent is the root, with child and other both under it, so moving between them never
        // exits parent.
        machine.addState(parent);
        machine.addState(child, parent);
        machine.addState(other, parent);
        machine.setInitialState(initial);
        machine.start();
        AppHost.idle();
    }

    @Test
    public void messageTheChildLeavesGoesToItsParent()
    {
        // 1 is handled only by parent and 2 by child. 3 is handled by neither, so it logs nothing
        // and the state stays child.
        parent.handles.add(1);
        child.handles.add(2);
        start(child);
        log.clear();
        machine.sendMessage(1);
        machine.sendMessage(2);
        machine.sendMessage(3);
        AppHost.idle();
        assertEquals(Arrays.asList("parent 1", "child 2"), log);
        assertEquals(child, machine.getCurrentState());
    }

    @Test
    public void exitsAndEntersInOrderATransitionToAParentIncluded()
    {
        child.moveOn = 1;
        child.to = other;
        other.moveOn = 2;
        other.to = parent;
        // Sent before start, the message waits in the queue and is handled after the initial
        // states are entered.
        machine.sendMessage(1);
        start(child);
        assertEquals(Arrays.asList("enter parent", "enter child", "child 1", "exit child", "enter other"), log);
        log.clear();
        machine.sendMessage(2);
        AppHost.idle();
        // Moving to the ancestor parent exits other and then parent itself, and re-enters parent.
        assertEquals(Arrays.asList("other 2", "exit other", "exit parent", "enter parent"), log);
        assertEquals(parent, machine.getCurrentState());
    }

    @Test
    public void deferredMessageIsHandledAfterTheNextTransition()
    {
        child.defer = 1;
        child.moveOn = 2;
        child.to = other;
        other.handles.addAll(Arrays.asList(1, 3));
        start(child);
        log.clear();
        machine.sendMessage(1);
        machine.sendMessage(2);
        machine.sendMessage(3);
        AppHost.idle();
        // The deferred 1 is handled in other before 3, although 3 was queued before the transition
        // took place.
        assertEquals(Arrays.asList("child 1 deferred", "child 2", "exit child", "enter other", "other 1", "other 3"), log);
    }
}
