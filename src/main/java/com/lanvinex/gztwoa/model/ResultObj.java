/*
 * Common reply shape that JsonUtil.getSimple parses into. Fields absent from a given reply stay
 * null or zero, so readers check nFlag before trusting the rest.
 */
package com.lanvinex.gztwoa.model;

import java.io.Serializable;
import java.util.List;

public class ResultObj implements Serializable {

	private static final long serialVersionUID = -6705224382895211859L;
	public int nFlag;//1代表正确0代表出错
	public String strError;
	public String strCode;
	public Data Data;
	public String strIDCard;
	public String strRealName;
	public List<App> AppList;
	public List<Friend> FriendList;
	public int nLoginId;
	public String strToken;
	public int nTotal;
	public int nID;
	public int nCurPage;
	public int nMaxPage;
	//版本
	public  String strVersion;
	public int  nForcedUpdate;//强制升级1  部强制升级0
	public  String strUpdateInfo;
	public  String strDownUrl;

}
