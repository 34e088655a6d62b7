// Stands in for the host: its analytics library's kinds of instant message.
package com.metaswitch.maxanalytics.event;

public enum ImType
{
    CHAT("Chat"),
    SMS("SMS"),
    GROUP_CHAT("Group chat");

    private final String mValue;

    ImType(String value)
    {
        mValue = value;
    }

    /**
     * @return the value reported to analytics (named as the library's compiler names it)
     */
    public String getValue$maxanalytics()
    {
        return mValue;
    }
}
