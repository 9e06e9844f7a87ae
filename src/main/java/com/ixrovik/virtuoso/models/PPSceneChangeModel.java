package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A device whose sharing changed with a mode change, and the friends it concerns.
 */
public class PPSceneChangeModel {
    private List<PPFriendsInfoModel> friends    = new ArrayList<PPFriendsInfoModel>();

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<PPFriendsInfoModel> getFriends() {
        return  friends;
    }
}
