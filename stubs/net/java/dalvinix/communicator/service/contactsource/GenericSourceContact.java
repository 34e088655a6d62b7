// Stands in for the host: a source contact made of the details it is given.
package net.java.dalvinix.communicator.service.contactsource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericSourceContact implements SourceContact
{
    private final ContactSourceService mContactSource;

    private final List<ContactDetail> mContactDetails;

    private final Map<Object, Object> mData = new HashMap<>();

    private String mDisplayName;

    public GenericSourceContact(ContactSourceService contactSource,
                                String displayName,
                                List<ContactDetail> contactDetails)
    {
        mContactSource = contactSource;
        mDisplayName = displayName;
        mContactDetails = contactDetails;
    }

    public ContactSourceService getContactSource()
    {
        return mContactSource;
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
    public Object getData(Object key)
    {
        return mData.get(key);
    }

    public void setData(Object key, Object value)
    {
        mData.put(key, value);
    }
}
