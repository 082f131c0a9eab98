/*
 * Each failing case breaks one rule: a different package name, a build other than the target, or
 * no build above the installed one.
 */
package expo.modules.eazoappupdate

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApkMetadataTest {
  @Test
  fun acceptsOnlyTheSamePackageAtTheTargetBuildNewerThanInstalled() {
    assertTrue(validateMetadata("a.b", 10, 11, "a.b", 11))
    assertFalse(validateMetadata("a.b", 10, 11, "a.c", 11))
    assertFalse(validateMetadata("a.b", 10, 11, "a.b", 12))
    assertFalse(validateMetadata("a.b", 11, 11, "a.b", 11))
  }
}
