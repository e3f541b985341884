/*
 * Looks up the UnifiedStore activity class by its fixed name. It returns null unless the package
 * manager resolves exactly one matching activity and the class loads.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

class StoreImplUtil {
	static Class<?> getUnifiedStoreClass(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, "kr.co.sysavan.ssiap.UnifiedStore");

		List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Zero matches, or more than one, both count as absent.
		if(infos.size() != 1)
			return null;

		try {
			return Class.forName("kr.co.sysavan.ssiap.UnifiedStore");
		}
		catch(Exception e) {
		}

		return null;

	}
}
