// Stands in for the host: one detail of a source contact (a phone number, an address...).
package net.java.dalvinix.communicator.service.contactsource;

import java.util.Arrays;
import java.util.List;

public class ContactDetail
{
    /**
     * What kind of detail it is.
     */
    public enum Category
    {
        Phone,
        Email,
        InstantMessaging
    }

    /**
     * Which of its kind it is, e.g. a work phone.
     */
    public enum SubCategory
    {
        Work,
        Home,
        Mobile,
        Other
    }

    private final String mDetail;

    private final Category mCategory;

    private final List<SubCategory> mSubCategories;

    public ContactDetail(String detail, Category category)
    {
        this(detail, category, new SubCategory[0]);
    }

    public ContactDetail(String detail, Category category, SubCategory[] subCategories)
    {
        mDetail = detail;
        mCategory = category;
        mSubCategories = Arrays.asList(subCategories);
    }

    public String getDetail()
    {
        return mDetail;
    }

    public Category getCategory()
    {
        return mCategory;
    }

    public boolean containsSubCategory(SubCategory subCategory)
    {
        return mSubCategories.contains(subCategory);
    }
}
