/*
 * Maps launch arguments and activates with an optional token; notification defaults to false.
 */
package pl.aldemex.desktop

internal interface LinkPlatform {
    fun launchArguments(arguments: Array<String>): Array<String>

    fun activate(token: String?)

    fun notification(uri: String): Boolean = false
}
