/*
 * Stand-in for the push SDK's XGPushRegisterResult: the app's receiver only names this type.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
