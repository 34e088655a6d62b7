// Stands in for the host: the calls of a protocol provider.
package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.event.CallListener;

public interface OperationSetBasicTelephony<T extends ProtocolProviderService> extends OperationSet
{
    /**
     * @return the active call with the id, or null
     */
    Call getCall(String callID);

    /**
     * The listener hears of each call created, received and ended.
     */
    void addCallListener(CallListener listener);

    void removeCallListener(CallListener listener);
}
