/*
 * Orders devices for display by testing rules in a fixed sequence, so an earlier rule always wins
 * over a later one. Group-switch containers come first and the add-group container last.
 * Special-icon devices go after ordinary ones, offline devices go before online ones, and the rest
 * sort by name.
 */
package com.mitenia.nexturn.comparators;

import com.mitenia.nexturn.fragments.GroupInfoFragment;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.Comparator;

public class DeviceComparator implements Comparator<AylaClientDevice>
{
    @Override
    public int compare(AylaClientDevice lhs, AylaClientDevice rhs) {
        if (lhs instanceof GroupInfoFragment.AddGroupContainer) {
            return 1;
        } else if (rhs instanceof GroupInfoFragment.AddGroupContainer) {
            return -1;
        } else if (lhs instanceof GroupInfoFragment.GroupSwitchContainer) {
            return -1;
        } else if (rhs instanceof GroupInfoFragment.GroupSwitchContainer) {
            return 1;
        } else if (lhs.isSpecialIcon()) {
            return 1;
        } else if (rhs.isSpecialIcon()) {
            return -1;
        } else if (lhs.isStatusOffline() && !rhs.isStatusOffline()) {
            return -1;
        } else if (rhs.isStatusOffline() && !lhs.isStatusOffline()) {
            return 1;
        } else {
            // String.compareTo is case-sensitive, so "Zone" sorts before "attic".
            return lhs.getName().compareTo(rhs.getName());
        }
    }
}
