// Stand-in for the radio's channel knob service, a part of the handset that is not available
// here. The device side keeps the knob position (1 to 16) in the system setting "knob_position";
// 0 means none is set.
package com.concox.knobservice

import android.content.Context
import android.provider.Settings

object knobService {
    fun readKnobPosition(context: Context): Int =
        Settings.System.getInt(context.contentResolver, "knob_position", 0)
}
