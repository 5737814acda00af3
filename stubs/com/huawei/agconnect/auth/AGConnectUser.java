// Stand-in for Huawei AGConnect's user (see AGConnectAuth): the uid is stable for a phone number,
// and no display name is set here.
package com.huawei.agconnect.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AGConnectUser {
    private final String phone;

    AGConnectUser(String phone) {
        this.phone = phone;
    }

    public String getUid() {
        return UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getPhone() {
        return phone;
    }

    public String getDisplayName() {
        return null;
    }
}
