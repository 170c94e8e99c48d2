/* Stand-in for the UTS runtime's console, which writes to the host's log. */
package io.dcloud.uts

object console {
    fun log(vararg args: Any?) {
        android.util.Log.i("console", args.joinToString(" "))
    }
}
