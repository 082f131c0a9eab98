/*
 * Accepts an archive only if its package matches, its build equals the target and exceeds the
 * current build.
 */
package expo.modules.eazoappupdate

public fun validateMetadata(
  expectedPackage: String,
  currentBuild: Long,
  targetBuild: Long,
  archivePackage: String,
  archiveBuild: Long,
): Boolean =
  expectedPackage == archivePackage &&
    archiveBuild == targetBuild &&
    archiveBuild > currentBuild
