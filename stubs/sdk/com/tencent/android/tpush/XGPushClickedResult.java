// Stand-in for the Xinge push SDK's XGPushClickedResult: only used as a
// parameter type.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
