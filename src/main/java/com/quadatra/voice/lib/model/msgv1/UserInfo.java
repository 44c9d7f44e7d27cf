package com.quadatra.voice.lib.model.msgv1;

/**
 * The member a notify is about: the user info the member logged in with (see UserMicInfo).
 */
public class UserInfo extends UserMicInfo {
}
