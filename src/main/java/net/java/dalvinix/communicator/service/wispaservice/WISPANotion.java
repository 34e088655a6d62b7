package net.java.dalvinix.communicator.service.wispaservice;

/**
 * A notion of a given type, with the data that goes with it.
 */
public class WISPANotion
{
    private final WISPANotionType mType;

    private final Object mData;

    public WISPANotion(WISPANotionType type, Object data)
    {
        // Neither argument is checked, so a null type or null data is kept as given.
        mType = type;
        mData = data;
    }

    public WISPANotionType getType()
    {
        return mType;
    }

    public Object getData()
    {
        return mData;
    }
}
