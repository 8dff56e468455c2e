/*
 * Keeps one serializable value mirrored between a JSON file and an observable state flow. load
 * replaces the state with the file's content or the default. save writes the file before it
 * updates the state, so a failed write leaves the state unchanged.
 */
package ge.devtool.app.storage

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * A value kept as the JSON file [name] in [dir].
 *
 * [value] and [state] hold what was last loaded or saved.
 */
class ConfigStore<T>(
    private val name: String,
    private val serializer: KSerializer<T>,
    private val default: T,
    private val dir: File,
) {
    /**
     * Starts at default, so state and value give the default before any load.
     */
    private val mutableState = MutableStateFlow(default)
    val state: StateFlow<T> = mutableState.asStateFlow()
    val value: T get() = mutableState.value

    /** Reads the file, or gives [default] when there is no file or it can't be read. */
    fun load(): T {
        val loaded = runCatching { Json.decodeFromString(serializer, File(dir, name).readText()) }.getOrDefault(default)
        mutableState.value = loaded
        return loaded
    }

    fun save(value: T) {
        dir.mkdirs()
        File(dir, name).writeText(Json.encodeToString(serializer, value))
        mutableState.value = value
    }
}
