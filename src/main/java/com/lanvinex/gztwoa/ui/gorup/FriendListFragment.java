package com.lanvinex.gztwoa.ui.gorup;

/**
 * 好友列表: only its name is used, as the tag of the app list requests.
 */
public class FriendListFragment {
}
