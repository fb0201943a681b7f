/*
 * Mutable profile record built either empty or from a Data reply object, then read and edited
 * through getters, setters or its public fields directly. Unlike the model classes around it, it
 * is not Serializable. The Data constructor copies only profile fields, so session values such as
 * tokens and salt never reach an instance, and strDegreecn, strAreacn and strLeagueName are not
 * copied either.
 */
package com.lanvinex.gztwoa.model;

public class UserInfo {
	public String strRealName;
	public String strNickName;
	/**
	 * nGender and strGender are stored independently; neither setter updates the other, so a
	 * caller changing one should change both.
	 */
	public int nGender;
	public String strGender;
	/**
	 * Copied as the plain int from Data; this class applies no date conversion to it.
	 */
	public int nBirthday;
	public String strIDCard;
	public String strMobile;
	public int nNationalityID;
	public String strNationality;
	public int nHomeTownID;
	public String strHomeTown;
	/**
	 * Each ID field has a matching text field (nationality, home town, degree, area), and this
	 * class keeps no link between the two.
	 */
	public int nDegreeID;
	public String strDegree;
	public String strWorkUnit;
	public String strAddress;
	public int nAreaID;
	public String strArea;
	public String strPosition;
	public String strEmail;
	public String strAvatar;

	/**
	 * Leaves every string field null and every int field zero until set.
	 */
	public UserInfo() {

	}

	/**
	 * Copies each profile field from data one by one. Strings are shared references, which is
	 * harmless since String is immutable. A null data throws NullPointerException at the first
	 * read.
	 */
	public UserInfo(Data data) {
		strRealName = data.strRealName;
		strNickName = data.strNickName;
		nGender = data.nGender;
		strGender = data.strGender;
		nBirthday = data.nBirthday;
		strIDCard = data.strIDCard;
		strMobile = data.strMobile;
		nNationalityID = data.nNationalityID;
		strNationality = data.strNationality;
		nHomeTownID = data.nHomeTownID;
		strHomeTown = data.strHomeTown;
		nDegreeID = data.nDegreeID;
		strDegree = data.strDegree;
		strWorkUnit = data.strWorkUnit;
		strAddress = data.strAddress;
		nAreaID = data.nAreaID;
		strArea = data.strArea;
		strPosition = data.strPosition;
		strEmail = data.strEmail;
		strAvatar = data.strAvatar;
	}

	/**
	 * The getters and setters mirror the public fields one to one and add no checks, so field
	 * access and accessor access are interchangeable.
	 */
	public String getStrRealName() {
		return strRealName;
	}

	public void setStrRealName(String strRealName) {
		this.strRealName = strRealName;
	}

	public String getStrNickName() {
		return strNickName;
	}

	public void setStrNickName(String strNickName) {
		this.strNickName = strNickName;
	}

	public int getnGender() {
		return nGender;
	}

	public void setnGender(int nGender) {
		this.nGender = nGender;
	}

	public String getStrGender() {
		return strGender;
	}

	public void setStrGender(String strGender) {
		this.strGender = strGender;
	}

	public int getnBirthday() {
		return nBirthday;
	}

	public void setnBirthday(int nBirthday) {
		this.nBirthday = nBirthday;
	}

	public String getStrIDCard() {
		return strIDCard;
	}

	public void setStrIDCard(String strIDCard) {
		this.strIDCard = strIDCard;
	}

	public String getStrMobile() {
		return strMobile;
	}

	public void setStrMobile(String strMobile) {
		this.strMobile = strMobile;
	}

	public int getnNationalityID() {
		return nNationalityID;
	}

	public void setnNationalityID(int nNationalityID) {
		this.nNationalityID = nNationalityID;
	}

	public String getStrNationality() {
		return strNationality;
	}

	public void setStrNationality(String strNationality) {
		this.strNationality = strNationality;
	}

	public int getnHomeTownID() {
		return nHomeTownID;
	}

	public void setnHomeTownID(int nHomeTownID) {
		this.nHomeTownID = nHomeTownID;
	}

	public String getStrHomeTown() {
		return strHomeTown;
	}

	public void setStrHomeTown(String strHomeTown) {
		this.strHomeTown = strHomeTown;
	}

	public int getnDegreeID() {
		return nDegreeID;
	}

	public void setnDegreeID(int nDegreeID) {
		this.nDegreeID = nDegreeID;
	}

	public String getStrDegree() {
		return strDegree;
	}

	public void setStrDegree(String strDegree) {
		this.strDegree = strDegree;
	}

	public String getStrWorkUnit() {
		return strWorkUnit;
	}

	public void setStrWorkUnit(String strWorkUnit) {
		this.strWorkUnit = strWorkUnit;
	}

	public String getStrAddress() {
		return strAddress;
	}

	public void setStrAddress(String strAddress) {
		this.strAddress = strAddress;
	}

	public int getnAreaID() {
		return nAreaID;
	}

	public void setnAreaID(int nAreaID) {
		this.nAreaID = nAreaID;
	}

	public String getStrArea() {
		return strArea;
	}

	public void setStrArea(String strArea) {
		this.strArea = strArea;
	}

	public String getStrPosition() {
		return strPosition;
	}

	public void setStrPosition(String strPosition) {
		this.strPosition = strPosition;
	}

	public String getStrEmail() {
		return strEmail;
	}

	public void setStrEmail(String strEmail) {
		this.strEmail = strEmail;
	}

	public String getStrAvatar() {
		return strAvatar;
	}

	public void setStrAvatar(String strAvatar) {
		this.strAvatar = strAvatar;
	}
}
