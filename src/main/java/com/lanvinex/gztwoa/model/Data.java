/*
 * Serializable record that Gson fills from the Data object of a server reply, mixing session
 * values such as tokens and salt with profile fields. UserInfo's constructor copies only the
 * profile subset, so tokens, salt, league name and the friend, request and time fields stay here.
 */
package com.lanvinex.gztwoa.model;

import java.io.Serializable;

public class Data implements Serializable {
	private static final long serialVersionUID = 1186335326136599374L;
	public int nUserID;
	public int nTokenID;
	public String strToken;
	public String strCoreToken;
	public String strIDCard;
	public String strRealName;
	public String strNickName;
	public int nGender;
	public String strGender;
	public int nBirthday;
	public String strMobile;
	public int nNationalityID;
	public String strNationality;
	public int nHomeTownID;
	public String strHomeTown;
	public int nDegreeID;
	public String strDegree;
	public String strDegreecn;
	public String strWorkUnit;
	public String strAddress;
	public int nAreaID;
	public String strArea;
	public String strAreacn;
	public String strPosition;
	public String strEmail;
	public String strAvatar;
	public String strLeagueName;
	public String strSalt;
	public int nFriendID;
	public int nRequestID;
	public int nTime;

}
