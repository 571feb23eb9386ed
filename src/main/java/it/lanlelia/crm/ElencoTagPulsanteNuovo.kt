package it.lanlelia.crm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Button item that creates a tag. It is enabled only while elenco is non-null, and a click calls
 * modello.nuovoTag.
 */
internal class ElencoTagPulsanteNuovo(

    private val modello: Modello,

    private val elenco: ElencoTag?,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(

        scope: LazyItemScope,
        composer: Composer,

        changed: Int,
    ) {
        // The body runs unless changed masked with 17 equals 16 and the composer is skipping. In
        // that case skipToGroupEnd keeps the earlier output.
        if (((changed and 17) != 16 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(-37670422, changed, -1, "it.lanlelia.crm.ElencoTag.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SchermateTag.kt:96)")
            }
            // Attivo solo quando l'elenco è disponibile
            Button(onClick = modello::nuovoTag, enabled = (((elenco) != null)), shape =
                RoundedCornerShape(18.dp), modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp), content =
                `ComposableSingletons$SchermateTagKt`.`getLambda$_1211301894$app_release`(), `$composer` =
                composer, `$changed` = 805306416 , `$default` = 496)
            // Closes the trace event only when tracing is active, matching the start above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
