/*
 * Declares a Koin module of singletons, each built once when first requested; FileRepository and
 * Settings are resolved from the same container, so they must be registered there.
 */
package mg.dot.pelvoro.di

import com.russhwolf.settings.Settings
import mg.dot.pelvoro.DisplayConfigManager
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.musicXML.MusicXML
import mg.dot.pelvoro.solfa.Solfa
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import unnamed.SharedScreenModel

val commonModule = module {

    singleOf(::MusicXML)
    single { DisplayConfigManager(get<FileRepository>(), get<Settings>()) }
    single { SharedScreenModel(get<FileRepository>()) }
    // Solfa receives the one shared SharedScreenModel instance declared above.
    single { Solfa(get<SharedScreenModel>(), get<FileRepository>()) }
    single { SolfaScreenModel(get<FileRepository>(), get<Solfa>()) }
}
