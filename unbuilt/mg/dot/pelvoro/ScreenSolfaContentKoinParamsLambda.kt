package mg.dot.pelvoro

import androidx.compose.runtime.State
import cafe.adriel.voyager.koin._access_koinScreenModel_lambda_0
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.emptyParametersHolder

/**
 * Supplies Koin parameters lazily, reading the provider from State on each call.
 */
class ScreenSolfaContentKoinParamsLambda(
        private val currentParametersDelegate: State<(() -> ParametersHolder?)?>, ) : () -> ParametersHolder {
    // Falls back to empty parameters when no provider is set or it yields null
    override fun invoke(): ParametersHolder =
        _access_koinScreenModel_lambda_0(currentParametersDelegate)?.invoke() ?:
                (emptyParametersHolder())
}
