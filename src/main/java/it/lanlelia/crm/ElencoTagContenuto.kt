package it.lanlelia.crm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ElencoTagContenuto(

    private val items: List<TagRegistrato>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(

        scope: LazyItemScope,

        index: Int,
        composer: Composer,

        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The composer is asked about scope and index only when changed leaves their bits clear.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // With changed 0, scope unchanged and index changed, dirty is 2 or 32 = 34. Then 34 and
        // 147 is 2, not 146, so the card is drawn.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val item = items[index]
            // The start and end of the replace group must stay paired around CartaTag.
            composer.startReplaceGroup(-1235748168)
            CartaTag(tag = item, `$composer` = composer, `$changed` = 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
