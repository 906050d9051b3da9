// Stand-in for the system's screen-capture consent screen: the result Intent it returns when
// the user agrees, whose token MediaProjectionManager turns into a working MediaProjection.
package com.bravolin.app.stubs

import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle

object Consent {
    fun granted(): Intent {
        val projection = object : IMediaProjection.Default() {
            override fun isValid() = true
            override fun applyVirtualDisplayFlags(flags: Int) = flags
        }
        val token = object : Binder() {
            override fun queryLocalInterface(descriptor: String) = projection
        }
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    }
}
