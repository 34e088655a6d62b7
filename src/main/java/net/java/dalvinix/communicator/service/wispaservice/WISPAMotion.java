package net.java.dalvinix.communicator.service.wispaservice;

/**
 * A motion of a given type, with the data that goes with it.
 */
public class WISPAMotion
{
    private final WISPAMotionType mType;

    private final Object mData;

    public WISPAMotion(WISPAMotionType type)
    {
        // A motion built without data carries null, so readers of getData must allow for it.
        this(type, null);
    }

    public WISPAMotion(WISPAMotionType type, Object data)
    {
        mType = type;
        mData = data;
    }

    public WISPAMotionType getType()
    {
        return mType;
    }

    public Object getData()
    {
        return mData;
    }
}
