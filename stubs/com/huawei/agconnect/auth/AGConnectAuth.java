// Stand-in for Huawei AGConnect's sign-in service, which no registry here serves: any phone number
// and password sign in, and the signed-in user is kept in memory until signOut.
package com.huawei.agconnect.auth;

public class AGConnectAuth {
    private static final AGConnectAuth INSTANCE = new AGConnectAuth();
    private AGConnectUser currentUser;

    public static AGConnectAuth getInstance() {
        return INSTANCE;
    }

    /** null until signed in */
    public AGConnectUser getCurrentUser() {
        return currentUser;
    }

    public void signIn(String phone, String password) {
        currentUser = new AGConnectUser(phone);
    }

    public void signOut() {
        currentUser = null;
    }
}
