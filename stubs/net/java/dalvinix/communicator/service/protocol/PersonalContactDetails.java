// Stands in for the host: the details of a personal (address book) contact.
package net.java.dalvinix.communicator.service.protocol;

public class PersonalContactDetails
{
    public static class HomePhoneDetail extends ServerStoredDetails.PhoneNumberDetail
    {
        public HomePhoneDetail(String number)
        {
            super(number);
        }
    }

    public static class OtherPhoneDetail extends ServerStoredDetails.PhoneNumberDetail
    {
        public OtherPhoneDetail(String number)
        {
            super(number);
        }
    }
}
