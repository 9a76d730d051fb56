// Stand-in for expo-modules-core's records: a JS object (a Map) fills the record's @Field properties by name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
