// Stands in for the host: the details a server keeps for a contact.
package net.java.dalvinix.communicator.service.protocol;

public class ServerStoredDetails
{
    /**
     * A detail: its name and value.
     */
    public static class GenericDetail
    {
        private final Object mValue;

        public GenericDetail(String detailDisplayName, Object value)
        {
            mValue = value;
        }

        public Object getDetailValue()
        {
            return mValue;
        }
    }

    public static class PhoneNumberDetail extends GenericDetail
    {
        public PhoneNumberDetail(String number)
        {
            super("Phone", number);
        }

        public String getNumber()
        {
            return (String) getDetailValue();
        }
    }

    public static class WorkPhoneDetail extends PhoneNumberDetail
    {
        public WorkPhoneDetail(String number)
        {
            super(number);
        }
    }

    public static class MobilePhoneDetail extends PhoneNumberDetail
    {
        public MobilePhoneDetail(String number)
        {
            super(number);
        }
    }

    public static class FaxDetail extends PhoneNumberDetail
    {
        public FaxDetail(String number)
        {
            super(number);
        }
    }
}
