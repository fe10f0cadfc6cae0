// Stand-in for the Xinge push SDK's XGPushShowedResult: only used as a
// parameter type.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
