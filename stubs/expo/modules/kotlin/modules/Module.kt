// Stand-in for the Expo host's module API and its call of a function by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  private val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()

  init { block() }

  fun Name(name: String) { this.name = name }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) { functions[name] = { _, promise -> body(promise) } }

  /**
   * Arguments are cast to Double unchecked here; Expo checks their count and converts them.
   */
  fun AsyncFunction(name: String, body: (Double, Double, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args[0] as Double, args[1] as Double, promise) }
  }

  fun call(function: String, vararg args: Any?) = Promise().also { functions.getValue(function)(args.toList(), it) }
}
