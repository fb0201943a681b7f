/*
 * Stand-in for the push SDK's operation callback: how registerPush and unregisterPush answer.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {

	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
