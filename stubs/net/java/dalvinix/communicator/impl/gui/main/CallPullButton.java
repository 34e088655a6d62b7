// Stands in for the host: its call pull button, whose dialog shows nothing here.
package net.java.dalvinix.communicator.impl.gui.main;

import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.util.Logger;

public class CallPullButton
{
    private static final Logger sLog = Logger.getLogger(CallPullButton.class);

    /**
     * Would open the call pull dialog for the call; no window is shown here.
     */
    public void openDialog(CallData callData)
    {
        sLog.info("Call pull dialog for call ", callData.getCallID());
    }
}
