package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

public class SubscriptionFactory {

    public static final String RCS_ID = "$Header: SubscriptionFactory.java 26.0 2004/03/23 01:44:13 wfdev1 noship $";
    public static final boolean RCS_ID_RECORDED =
                                VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");
    private final static String JAVA_TYPE = "java://";


    public static SubscriptionInterface instantiateSubscription(String subName)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        SubscriptionInterface subInstance = null;


        if (subName.startsWith(JAVA_TYPE)) {
           // Class.forName need canonical path
            Class subscriptionObject = Class.forName(subName.substring(JAVA_TYPE.length()));
            subInstance = (SubscriptionInterface) subscriptionObject.newInstance();
            return subInstance;
        }
        else {

            // Default to PL/SQL
            subInstance = new PLSQLSubscription();
            return subInstance;

        }

    }


}
