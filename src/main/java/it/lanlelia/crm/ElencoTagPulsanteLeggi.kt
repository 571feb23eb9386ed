package it.lanlelia.crm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Outlined button item that always stays enabled and calls modello.leggiUnTag. Its minimum height
 * is 56 dp, while the new-tag button's is 60 dp.
 */
internal class ElencoTagPulsanteLeggi(

    private val modello: Modello,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(

        scope: LazyItemScope,
        composer: Composer,

        changed: Int,
    ) {
        // The button is rebuilt unless changed masked with 17 equals 16 and the composer is
        // skipping.
        if (((changed and 17) != 16 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(1946474579, changed, -1, "it.lanlelia.crm.ElencoTag.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SchermateTag.kt:104)")
            }
            OutlinedButton(onClick = modello::leggiUnTag, shape = RoundedCornerShape(18.dp),
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), content =
                `ComposableSingletons$SchermateTagKt`.`getLambda$404889761$app_release`(), `$composer` =
                composer, `$changed` = 805306416 , `$default` = 500)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
