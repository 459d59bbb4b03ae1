/*
 * Contract for one state of a message-driven state machine: entered, exited, and asked to handle
 * messages.
 */
package dordenor.bluetoothanalyzer;

import android.os.Message;

public interface IState
{
    public static final boolean HANDLED = true;
    public static final boolean NOT_HANDLED = false;

    public void enter();

    public void exit();

    public boolean processMessage(Message msg);

    public String getName();
}
