/*
 * Sorts groups with a null or empty resource id ahead of those that have one, then by name within
 * each kind.
 */
package com.mitenia.nexturn.comparators;

import android.text.TextUtils;

import com.mitenia.nexturn.server.AylaGroup;

import java.util.Comparator;

public class GroupComparator implements Comparator<AylaGroup>
{
    @Override
    public int compare(AylaGroup lhs, AylaGroup rhs) {
        if (TextUtils.isEmpty(lhs.getResId())) {
            if (!TextUtils.isEmpty(rhs.getResId())) {
                return -1;
            }
        } else if (TextUtils.isEmpty(rhs.getResId())) {
            return 1;
        }
        // Reached when both ids are empty or both are set; the name comparison is case-sensitive.
        return lhs.getName().compareTo(rhs.getName());
    }
}
