/*
 * Orders users alphabetically by full name, lowercasing both names first so that "anna" sorts
 * before "Bob"; each user needs a non-null full name.
 */
package com.jalmevex.android.util;

import com.jalmevex.android.ta.beans.User;

import java.util.Comparator;

/**
 * Sorts the {@link User}s list ascending and case insensitive
 */
public class UserComparator implements Comparator<User> {

    /**
     * Sorts the {@link User}s list ascending and case insensitive
     */
    @Override
    public int compare(User _someUser, User _anotherUser) {
        return _someUser.getFullName().toLowerCase().compareTo(_anotherUser.getFullName().toLowerCase());
    }

}
