// Stands in for the host: a listener to changes of the contact list.
package net.java.dalvinix.communicator.service.contactlist.event;

public interface MetaContactListListener
{
    void metaContactAdded(MetaContactEvent evt);

    void metaContactRemoved(MetaContactEvent evt);

    void metaContactModified(MetaContactModifiedEvent evt);

    void metaContactRenamed(MetaContactRenamedEvent evt);

    void metaContactMoved(MetaContactMovedEvent evt);

    void metaContactAvatarUpdated(MetaContactAvatarUpdateEvent evt);

    void protoContactAdded(ProtoContactEvent evt);

    void protoContactRemoved(ProtoContactEvent evt);

    void protoContactMoved(ProtoContactEvent evt);

    void protoContactModified(ProtoContactEvent evt);
}
