/*
 * Parses player version names of the form major.minor_build-N and compares them with the running
 * build 2.92_build-2587. The constructor flattens every digit after the first dot into one decimal
 * fraction. Both static checks build one Version for the running build and one for the input.
 */
package com.pririvex.anysign.anysignjs.update;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Version {
    private final short buildNum;
    private final float versionNum;
    private final boolean valid;

    Version(String versionName) {
        Matcher matcher = null;
        if (versionName == null || versionName.isEmpty()) {
            valid = false;
        } else {
            // Example: 2.9.3_build-2600 gives group 1 "2.", group 2 "9.3" and group 3 "2600";
            // removing the dots from group 2 yields versionNum 2.93 and buildNum 2600.
            Pattern bp = Pattern.compile("([0-9]+\\.)([0-9\\.]+)_build-(\\d+)");
            matcher = bp.matcher(versionName);
            valid = matcher.matches();
        }
        if (!valid) {
            buildNum = 0;
            versionNum = 0f;
        } else {
            buildNum = Short.parseShort(matcher.group(3));
            String versionNumGroup = matcher.group(2);
            versionNumGroup = versionNumGroup.replaceAll("\\.", "");
            String versionNumStr = matcher.group(1) + versionNumGroup;
            versionNum = Float.parseFloat(versionNumStr);
        }
    }

    private boolean equals(Version that) {
        return
                that.buildNum == buildNum && that.versionNum == versionNum;
    }

    /**
     * Returns null for an unparsable name; otherwise it says whether both the build and version
     * numbers match the running build.
     */
    static Boolean isEqualsTobuild(String version) {
        Version v1 = new Version("2.92_build-2587");
        Version v2 = new Version(version);
        if (!v2.valid) {
            return null;
        }
        return v1.equals(v2);
    }

    /**
     * Only versionNum decides. An invalid or null name means no update, and a higher build number
     * with the same version is not enough; for example, 2.93_build-2600 gives 2.92 < 2.93, which
     * is true.
     */
    static boolean isNeedApkUpdate(String version) {
        Version v1 = new Version("2.92_build-2587");
        Version v2 = new Version(version);
        if (!v2.valid) {
            return false;
        }
        return v1.versionNum < v2.versionNum;
    }
}
