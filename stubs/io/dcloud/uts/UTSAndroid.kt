/* Stand-in for the UTS runtime's Android entry: the host sets the application context at start. */
package io.dcloud.uts

import android.content.Context

object UTSAndroid {
    var appContext: Context? = null
}
