package com.aldator.weharley.common;

/**
 * The Facebook friends list without the link from a row to that user's profile (FriendAdapter
 * leaves it out under this screen).
 */
public class FriendsActivity extends FacebookFriendsActivity {
}
