// Stands in for the host: a source contact holding the details it is given.
package net.java.dalvinix.communicator.service.contactsource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GenericSourceContact implements SourceContact
{
    // The source is not read by the plug-in, so it is not kept.

    private final List<ContactDetail> mContactDetails;

    private final Map<String, Object> mData = new ConcurrentHashMap<>();

    private String mDisplayName;

    public GenericSourceContact(ContactSourceService contactSource,
                                String displayName,
                                List<ContactDetail> contactDetails)
    {
        mDisplayName = displayName;
        mContactDetails = contactDetails;
    }

    @Override
    public String getDisplayName()
    {
        return mDisplayName;
    }

    public void setDisplayName(String displayName)
    {
        mDisplayName = displayName;
    }

    @Override
    public List<ContactDetail> getContactDetails(ContactDetail.Category category)
    {
        List<ContactDetail> details = new ArrayList<>();
        for (ContactDetail detail : mContactDetails)
        {
            if (detail.getCategory() == category)
            {
                details.add(detail);
            }
        }
        return details;
    }

    @Override
    public Object getData(String key)
    {
        return mData.get(key);
    }

    public void setData(String key, Object data)
    {
        mData.put(key, data);
    }
}
