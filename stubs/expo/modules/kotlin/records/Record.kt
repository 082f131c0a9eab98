/* Stand-in for Expo's module host: an argument built from a map; fields it omits keep their defaults. */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
