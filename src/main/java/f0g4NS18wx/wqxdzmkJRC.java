package f0g4NS18wx;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.io.File;

public class wqxdzmkJRC {

	// PackageManager.getPackageInfo
	public static PackageInfo KiM6yKik1T1G2(PackageManager pm, String packageName, int flags) throws NameNotFoundException {
		return PackageUtil.getPackageInfo(pm, packageName, flags);
	}
	
	// The file's length
	public static long ovuBKfIrXUU5(File f) {
		return f.length();
	}
	
	// The file's last-modified time
	public static long Sm5bveb9BG5W(File f) {
		return f.lastModified();
	}
}
