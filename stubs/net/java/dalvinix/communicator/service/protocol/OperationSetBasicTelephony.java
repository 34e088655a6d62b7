// Stands in for the host: the calls of a protocol provider.
package net.java.dalvinix.communicator.service.protocol;

public interface OperationSetBasicTelephony<T extends ProtocolProviderService> extends OperationSet
{
    /**
     * @return the active call with the id, or null
     */
    Call getCall(String callID);
}
