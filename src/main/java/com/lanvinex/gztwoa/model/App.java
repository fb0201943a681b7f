/*
 * Serializable record of one app entry, filled field by field by Gson when a reply's AppList is
 * parsed into ResultObj.
 */
package com.lanvinex.gztwoa.model;

import java.io.Serializable;

public class App implements Serializable {
	private static final long serialVersionUID = 5780804612873528168L;
	public int nAppID;
	public String strName;
	public String strImgUrl;
	public String strDesc;
	public String strAppUrl;
	public String strPrivilege;
	public String strMyPrivilege;
	public String strOptionalPrivilege;
}
