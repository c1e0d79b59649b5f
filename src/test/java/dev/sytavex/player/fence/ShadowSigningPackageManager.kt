/*
 * Makes checkSignatures by uid compare the signatures of each uid's first package, answering
 * SIGNATURE_UNKNOWN_PACKAGE when either uid has no package.
 */
package dev.sytavex.player.fence

import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/** Robolectric answers SIGNATURE_MATCH for any two uids; this compares their packages' signatures. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowSigningPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun checkSignatures(uid1: Int, uid2: Int): Int {
        val first = getPackagesForUid(uid1)?.firstOrNull() ?: return PackageManager.SIGNATURE_UNKNOWN_PACKAGE
        val second = getPackagesForUid(uid2)?.firstOrNull() ?: return PackageManager.SIGNATURE_UNKNOWN_PACKAGE
        // The comparison is done by package name; only the first package of a shared uid counts.
        return checkSignatures(first, second)
    }
}
