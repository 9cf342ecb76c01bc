// Stand-in for the Android support library's ContextCompat: hands on to the framework's own calls.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Process;

public class ContextCompat {

	public static Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
