// Stands in for the host: an operation of a protocol provider that failed or is not supported.
package net.java.dalvinix.communicator.service.protocol;

public class OperationNotSupportedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OperationNotSupportedException(String message)
    {
        super(message);
    }
}
