// Stands in for the host: a set of operations a protocol provider supports.
package net.java.dalvinix.communicator.service.protocol;

public interface OperationSet
{
}
