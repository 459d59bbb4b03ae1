package dordenor.bluetoothanalyzer;

import android.os.Message;

/**
 * A state of a StateMachine: each method does nothing until a state overrides it.
 */
public class State implements IState
{
    public void enter()
    {
    }

    public void exit()
    {
    }

    public boolean processMessage(Message msg)
    {
        return NOT_HANDLED;
    }

    public String getName()
    {
        return getClass().getSimpleName();
    }
}
