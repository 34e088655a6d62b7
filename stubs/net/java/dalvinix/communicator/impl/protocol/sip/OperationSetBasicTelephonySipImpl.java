// Stands in for the host: the SIP calls; none are made without a SIP server.
package net.java.dalvinix.communicator.impl.protocol.sip;

import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;

public class OperationSetBasicTelephonySipImpl
    implements OperationSetBasicTelephony<ProtocolProviderServiceSipImpl>
{
    /**
     * @return null: no call is active, as none is made without a SIP server
     */
    @Override
    public Call getCall(String callID)
    {
        return null;
    }
}
