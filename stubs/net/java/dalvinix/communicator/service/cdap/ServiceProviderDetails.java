// Stands in for the host: a service provider as the directory lists it.
package net.java.dalvinix.communicator.service.cdap;

public class ServiceProviderDetails
{
    private final String mId;

    private final String mName;

    public ServiceProviderDetails(String id, String name)
    {
        mId = id;
        mName = name;
    }

    public String getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }
}
