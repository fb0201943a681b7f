/*
 * Serializable record of one entry in a reply's FriendList, populated by Gson through its public
 * fields.
 */
package com.lanvinex.gztwoa.model;

import java.io.Serializable;

public class Friend implements Serializable {

	private static final long serialVersionUID = 111410526197884470L;
	public int nUserID;
	public String strNickName;
	public int nGender;
	public int nRelationship;
	public String strRealName;
	public String strAvatar;
}
