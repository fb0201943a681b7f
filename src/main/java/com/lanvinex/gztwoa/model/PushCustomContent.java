/*
 * Serializable holder for two string fields, fuserid and userid, with no declared
 * serialVersionUID.
 */
package com.lanvinex.gztwoa.model;

import java.io.Serializable;

public class PushCustomContent implements Serializable {

	public String fuserid, userid;
}
