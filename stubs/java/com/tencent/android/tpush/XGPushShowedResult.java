/*
 * Stand-in for the push SDK's XGPushShowedResult: the app's receiver only names this type.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
