package oracle.apps.fnd.wf.mailer;

import oracle.apps.fnd.common.VersionInfo;

/**
 * Represents the message UID of a message in an inbound mail store.
 */
public final class MessageUid {

    public static final String  RCS_ID =
        "$Header: MessageUid.java 26.2 2004/05/25 13:50:20 devuser1 ship $";
    public static final boolean RCS_ID_RECORD =
        VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

    private String mUid;

    /**
     * MessageUid constructor.
     * Creates the MessageUid around the message value.
     * @param uid The MessageUid for this object.
     */
    public MessageUid (final String uid) {
        setUid(uid);
    }

    /**
     * Set the UID of this Message.
     * A null string will be replaced by an empty string.
     *
     * @param uid UID to use.  Will become empty string if null.
     */
    public void setUid (final String uid) {
        // Null is stored as an empty string so equals() and hashCode() never meet null; a null UID
        // and an empty one are therefore equal.
        if (uid==null)
            mUid = new String();
        else
            mUid = uid;
    }

    /**
     * Get the UID of this Message.
     *
     * @return The UID of this Message.
     */
    public String getUid() {
        return mUid;
    }

    /**
     * Overridden from Object.
     *
     * @param obj The other MessageUid to compare.
     * @see Object#equals
     */
    public boolean equals(final Object obj) {
        // Equal only to another MessageUid with the same UID text, compared case-sensitively;
        // hashCode() uses the same string so the two stay consistent.
        if (obj==null || obj.getClass()!=this.getClass())
            return false;

        final MessageUid uid = (MessageUid)obj;

        return mUid.equals(uid.getUid());
    }

    /**
     * Overridden from Object.
     *
     * @see Object#hashCode
     */
    public int hashCode() {
        return mUid.hashCode();
    }
}
