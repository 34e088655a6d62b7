// Stands in for the host: thrown when a protocol provider does not support an operation.
package net.java.dalvinix.communicator.service.protocol;

public class OperationNotSupportedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OperationNotSupportedException()
    {
        super();
    }

    public OperationNotSupportedException(String message)
    {
        super(message);
    }
}
