/*
 * Holds the optional present() arguments; fields omitted from JavaScript keep these default
 * strings.
 */
package expo.modules.nativeswiftscreen

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class NativeSwiftScreenOptions : Record {
  @Field
  var title: String = "Native Android Page"

  @Field
  var message: String =
    "This full-screen page is rendered by Android native UI and presented from a local Expo module."
}
