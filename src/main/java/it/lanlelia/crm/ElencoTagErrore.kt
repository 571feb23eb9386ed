package it.lanlelia.crm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Shows messaggio in RiquadroErrore. The text is fixed when the instance is built, so a new
 * message needs a new instance.
 */
internal class ElencoTagErrore(

    private val messaggio: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(

        scope: LazyItemScope,
        composer: Composer,

        changed: Int,
    ) {
        // Runs again unless changed masked with 17 equals 16 and the composer is skipping.
        if (((changed and 17) != 16 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(-1772575990, changed, -1, "it.lanlelia.crm.ElencoTag.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SchermateTag.kt:109)")
            }
            RiquadroErrore(messaggio = messaggio,
                `$composer` = composer,
                `$changed` = 0,
                `$default` = 14)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
