// Stand-in for the QQ share SDK, which no registry serves: the SDK's helper activity, which the
// application closes whenever it resumes.
package com.tencent.connect.common;

import android.app.Activity;

public class AssistActivity extends Activity {
}
