package com.garbenia.verbox.core.face.chat.users.struct;

import com.garbenia.verbox.core.db.UICollection;

import java.util.List;

/**
 * The two lists of the users screen: sites with their users in the last chats and in all
 * visitors.
 */
public class StructGetContacts
{
    public List<UICollection.Site> lGroupsLast;
    public List<List<UICollection.User>> lUsersLast;
    public List<UICollection.Site> lGroupsAll;
    public List<List<UICollection.User>> lUsersAll;

    public StructGetContacts(List<UICollection.Site> lGroupsLast, List<List<UICollection.User>> lUsersLast, List<UICollection.Site> lGroupsAll, List<List<UICollection.User>> lUsersAll)
    {
        this.lGroupsLast = lGroupsLast;
        this.lUsersLast = lUsersLast;
        this.lGroupsAll = lGroupsAll;
        this.lUsersAll = lUsersAll;
    }
}
