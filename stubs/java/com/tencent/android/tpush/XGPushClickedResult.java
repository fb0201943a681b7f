/*
 * Stand-in for the push SDK's XGPushClickedResult: the app's receiver only names this type.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
