// Stand-in for expo-modules-core's Promise: how a call answers the host.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
