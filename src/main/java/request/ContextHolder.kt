package request

import android.content.Context

/** The context that a request is made in. */
class ContextHolder(val context: Context)
