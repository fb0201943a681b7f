/*
 * Stand-in for the push SDK's text message: the custom content a pushed message carries.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {

	private final String customContent;

	public XGPushTextMessage(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}
}
