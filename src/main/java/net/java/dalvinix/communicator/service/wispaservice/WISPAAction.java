package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The actions of WISPA; each is the name of a socket.io event.
 */
public enum WISPAAction
{
    REGISTER("register"),
    GET("get"),
    LIST("list"),
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    ACTION("action"),
    DATA("data"),
    DATA_LIST("data_list"),
    DELETED("deleted"),
    MOTION("motion"),
    NOTION("notion"),
    DUMMY_ACTION("dummy");

    private final String mEventName;

    WISPAAction(String eventName)
    {
        mEventName = eventName;
    }

    @Override
    public String toString()
    {
        // The event name is sent, not the constant's name(). For example, DUMMY_ACTION goes out as
        // "dummy" and DATA_LIST as "data_list".
        return mEventName;
    }
}
