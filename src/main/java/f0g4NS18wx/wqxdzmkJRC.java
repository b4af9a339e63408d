/*
 * KiM6yKik1T1G2 forwards the lookup unchanged to PackageUtil, which calls
 * PackageManager.getPackageInfo; NameNotFoundException reaches the caller.
 */
package f0g4NS18wx;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class wqxdzmkJRC {

	// PackageManager.getPackageInfo
	public static PackageInfo KiM6yKik1T1G2(PackageManager pm, String packageName, int flags) throws NameNotFoundException {
		return PackageUtil.getPackageInfo(pm, packageName, flags);
	}
}
