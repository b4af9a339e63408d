/*
 * Passes a package lookup straight to PackageManager.getPackageInfo; an unknown package name
 * reaches the caller as NameNotFoundException.
 */
package f0g4NS18wx;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class PackageUtil {

	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) throws NameNotFoundException {
		return pm.getPackageInfo(packageName, flags);
	}
}
