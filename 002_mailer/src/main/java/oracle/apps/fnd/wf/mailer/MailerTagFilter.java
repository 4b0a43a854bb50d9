/*
 * Implements HTMLTagFilter by accepting an HTML tag when its tag type equals any of the integer
 * tag types held in an array.
 */
package oracle.apps.fnd.wf.mailer;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.common.HTMLTag;
import oracle.apps.fnd.wf.common.HTMLTagFilter;

public final class MailerTagFilter implements HTMLTagFilter {

    public static final String  RCS_ID =
      "$Header: MailerTagFilter.java 26.1 2002/12/04 09:26:42 devuser1 ship $";
    public static final boolean RCS_ID_RECORDED =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

    private static final String CLASS_PREFIX =
      HTMLTagFilter.class.getName() + ".";

    private int[] mTags;

    public MailerTagFilter (final int[] filterTags) {
        setTags(filterTags);
    }

    /**
     * Linear scan; an empty array matches nothing.
     */
    public boolean match(final HTMLTag tag) {
        for (int i = 0; i < mTags.length; i++) {
            if (tag.getTagType() == mTags[i]) {
                return true;
            }
        }
        return false;
    }

    public void setTags(final int[] filterTags) {
        // Stores the caller's array itself, so later changes to that array alter what match
        // accepts.
        mTags = filterTags;
    }

    public int[] getTags() {
        return mTags;
    }
}   // class MailerTagFilter
