package com.ixrovik.virtuoso.models;

import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.manager.UserSessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One friendship of the user: the friend, whether the friend is blocked, the user's devices
 * shared with the friend (m_OwnDevices) and the friend's devices shared with the user
 * (m_FriendDevices). A separator entry instead heads a section of the friends list: header 0 for
 * friends the user shares with, 1 for friends who share with the user, 2 for the others.
 */
public class PPFriendsInfoModel {
    private int nFriendshipId                   = 0;
    private int nUserId                         = 0;
    private String sFirstName                   = null;
    private String sLastName                    = null;
    private String sEmail                       = null;
    private boolean bBlocked                    = false;
    /**
     * Set only on a user found by email: whether that user's email address is verified.
     */
    private boolean bEmailVerified              = false;

    public List<PPSharedDeviceModel> m_OwnDevices       = new ArrayList<PPSharedDeviceModel>();
    public List<PPSharedDeviceModel> m_FriendDevices    = new ArrayList<PPSharedDeviceModel>();

    private boolean bSeparator                  = false;
    private int nSeparatorHeader                = 0;
    /**
     * The list position just after the section's last row; -1 once the section is dropped.
     */
    private int nSeparatorEnd                   = 0;

    public PPFriendsInfoModel() {
    }

    /**
     * A separator heading section 0, 1 or 2. Its name and email are empty, not null.
     */
    public PPFriendsInfoModel(int nSeparatorHeader) {
        this.bSeparator = true;
        this.nSeparatorHeader = nSeparatorHeader;
        this.sFirstName = "";
        this.sLastName = "";
        this.sEmail = "";
    }

    public int getFriendshipID() {
        return  nFriendshipId;
    }

    public int getUserID() {
        return  nUserId;
    }

    public String getEmail() {
        return  sEmail;
    }

    /**
     * First and last name separated by a space; the email when the friend has no name.
     */
    public String getFullName() {
        StringBuilder name = new StringBuilder();
        if (sFirstName != null) {
            name.append(sFirstName.trim());
        }
        if (sLastName != null && sLastName.trim().length() > 0) {
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(sLastName.trim());
        }
        if (name.length() == 0 && sEmail != null) {
            return  sEmail;
        }
        return  name.toString();
    }

    public boolean isBlocked() {
        return  bBlocked;
    }

    public boolean isEmailVerified() {
        return  bEmailVerified;
    }

    public void setFriendshipID(int nFriendshipId) {
        this.nFriendshipId = nFriendshipId;
    }

    public void setUserID(int nUserId) {
        this.nUserId = nUserId;
    }

    public void setFirstName(String sFirstName) {
        this.sFirstName = sFirstName;
    }

    public void setLastName(String sLastName) {
        this.sLastName = sLastName;
    }

    public void setEmail(String sEmail) {
        this.sEmail = sEmail;
    }

    public void setBlocked(boolean bBlocked) {
        this.bBlocked = bBlocked;
    }

    /**
     * True while the user shares at least one device with this friend.
     */
    public boolean isCurrentlySharedTo() {
        return  getOwnDevicesCount() > 0;
    }

    /**
     * True while this friend shares at least one device with the user.
     */
    public boolean isCurrentlySharing() {
        return  getFriendDevicesCount() > 0;
    }

    public int getOwnDevicesCount() {
        return  m_OwnDevices == null ? 0 : m_OwnDevices.size();
    }

    public int getFriendDevicesCount() {
        return  m_FriendDevices == null ? 0 : m_FriendDevices.size();
    }

    /**
     * The descriptions of the user's devices shared with this friend, comma separated.
     */
    public String getOwnDevicesStatus() {
        return  joinDescriptions(m_OwnDevices);
    }

    /**
     * The descriptions of this friend's devices shared with the user, comma separated.
     */
    public String getFriendDevicesStatus() {
        return  joinDescriptions(m_FriendDevices);
    }

    /**
     * True when the user's device with this id is shared with this friend.
     */
    public boolean canAccessDevice(String deviceId) {
        return  findOwnDevice(deviceId) != null;
    }

    /**
     * True when the user's device with this id is shared with this friend in the given mode
     * (HOME, AWAY, SLEEP, VACATION, STAY).
     */
    public boolean containsScene(String scene, String deviceId) {
        PPSharedDeviceModel device = findOwnDevice(deviceId);
        if (device == null || device.getEvents() == null || scene == null) {
            return  false;
        }
        for (String event : device.getEvents().split(",")) {
            if (event.trim().equalsIgnoreCase(scene)) {
                return  true;
            }
        }
        return  false;
    }

    /**
     * The modes in which the given device of the user is shared with this friend, as readable
     * names separated by commas (e.g. "Home, Away"); empty when it is not shared.
     */
    public String getSharedDevicesStatus(PPDeviceInfoModel device) {
        PPSharedDeviceModel shared = device == null ? null : findOwnDevice(device.sDeviceId);
        if (shared == null || shared.getEvents() == null) {
            return  "";
        }
        StringBuilder status = new StringBuilder();
        for (String event : shared.getEvents().split(",")) {
            String mode = readableMode(event.trim());
            if (mode.length() == 0) {
                continue;
            }
            if (status.length() > 0) {
                status.append(", ");
            }
            status.append(mode);
        }
        return  status.toString();
    }

    public boolean isSeparator() {
        return  bSeparator;
    }

    public int getSeparatorHeader() {
        return  nSeparatorHeader;
    }

    /**
     * The heading text of a separator: 0 "Sharing these devices", 1 "is sharing with you", 2 "Not
     * sharing these devices".
     */
    public int getSeparatorHeaderResourceID() {
        switch (nSeparatorHeader) {
            case 0:
                return  R.string.sharing_these_devices;
            case 1:
                return  R.string.sharing_with_you;
            default:
                return  R.string.not_sharing_these_devices;
        }
    }

    public int getSeparatorEnd() {
        return  nSeparatorEnd;
    }

    public void setSeparatorEnd(int nSeparatorEnd) {
        this.nSeparatorEnd = nSeparatorEnd;
    }

    /**
     * Moves the section's end one row down, after a row was inserted before it.
     */
    public void updateSeparatorEnd() {
        nSeparatorEnd++;
    }

    private PPSharedDeviceModel findOwnDevice(String deviceId) {
        if (m_OwnDevices == null || deviceId == null) {
            return  null;
        }
        for (PPSharedDeviceModel device : m_OwnDevices) {
            if (deviceId.equals(device.getDeviceID())) {
                return  device;
            }
        }
        return  null;
    }

    private static String joinDescriptions(List<PPSharedDeviceModel> devices) {
        StringBuilder text = new StringBuilder();
        if (devices != null) {
            for (PPSharedDeviceModel device : devices) {
                if (device.getDescription() == null) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(device.getDescription());
            }
        }
        return  text.toString();
    }

    private static String readableMode(String event) {
        if (event.equalsIgnoreCase("HOME")) {
            return  UserSessionManager.modeHomeReadable;
        } else if (event.equalsIgnoreCase("AWAY")) {
            return  UserSessionManager.modeAwayReadable;
        } else if (event.equalsIgnoreCase("SLEEP")) {
            return  UserSessionManager.modeSleepReadable;
        } else if (event.equalsIgnoreCase("VACATION")) {
            return  UserSessionManager.modeVacationReadable;
        } else if (event.equalsIgnoreCase("STAY")) {
            return  UserSessionManager.modeStayReadable;
        }
        return  event;
    }
}
