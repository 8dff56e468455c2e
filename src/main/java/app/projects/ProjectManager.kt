/*
 * Keeps a list of projects saved to projects.json through ConfigStore, plus a separate in-memory
 * selected id. Creating, importing a folder, importing a zip and registering a folder all end in
 * addProject, which gives the project a random UUID and timestamps, makes a directory named by
 * that id under projectsDir, records the location and appends the project to the store. The stored
 * selectedId and the in-memory selectedIdState are separate: createProject sets both, touchProject
 * sets only the stored one, and clearSelection clears only the in-memory one. Events go to onEvent
 * only after an operation succeeds.
 */
package app.projects

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Керує списком проєктів (id/name/createdAt/updatedAt/location) у `projects.json`
 * і вибраним проєктом. Події — через [onEvent].
 */
class ProjectManager(
    private val onEvent: (name: String, props: Map<String, Any?>) -> Unit,
    dataDir: File = AppPaths.dataDir,
    private val projectsDir: File = AppPaths.projectsDir,
) {
    /**
     * Loaded eagerly, so state reflects the file before any call; every change below saves a copy
     * of store.value.
     */
    private val store = ConfigStore("projects.json", ProjectList.serializer(), ProjectList(), dataDir).apply { load() }
    val state: StateFlow<ProjectList> = store.state
    /**
     * Not persisted and independent of ProjectList.selectedId.
     */
    private val selectedIdState = MutableStateFlow<String?>(null)
    val selectedId: StateFlow<String?> = selectedIdState.asStateFlow()

    /** Створює новий проєкт у вільній теці [folder] і обирає його. */
    fun createProject(name: String, folder: File): Project {
        // Both checks run before mkdirs, so a blank name or an occupied folder leaves the disk
        // untouched.
        require(name.trim().isNotEmpty()) { "Project name must not be blank" }
        require(ProjectLocations.folderState(folder) == ProjectLocations.FolderState.Free) {
            "Folder isn't free: ${folder.absolutePath}"
        }
        folder.mkdirs()
        // The template is written before the project is registered, so its recorded location
        // already holds devscenario-project.json.
        writeTemplate(folder)
        val project = addProject(name.trim(), folder)
        selectedIdState.value = project.id
        onEvent("project_created", emptyMap())
        return project
    }

    /**
     * Імпортує вже готову теку Dev Scenario без копіювання.
     * Ідемпотентно: той самий канонічний шлях не множить проєкти.
     */
    fun importFolder(folder: File): Result<Project> = runCatching {
        require(ProjectLocations.isProjectRoot(folder)) { "No Dev Scenario project in ${folder.absolutePath}" }
        // Comparing canonical paths lets a relative or symlinked path match an existing entry;
        // entries with a null location never match, and a match is only touched (updatedAt bumped
        // and selected) with no event.
        val canonical = folder.canonicalFile
        store.value.projects.firstOrNull { it.location?.let(::File)?.canonicalFile == canonical }
            ?.also { touchProject(it.id) }
            ?: run {
                // A taken folder name gets a suffix, e.g. "demo" becomes "demo (2)".
                val name = uniqueName(canonical.name)
                addProject(name, canonical).also { onEvent("project_imported", mapOf("source" to "folder")) }
            }
    }

    /** Імпортує zip Dev Scenario. */
    fun importArchive(file: File, destDir: File = AppPaths.importsDir): Result<Project> = runCatching {
        require(file.exists() && file.isFile) { "File not found: ${file.absolutePath}" }
        // Only flows_data.json is read, fully into memory as UTF-8; a missing entry throws, which
        // runCatching turns into a failed Result.
        val content = ZipFile(file).use { zip ->
            val entry = zip.getEntry("flows_data.json")
                ?: error("Archive does not contain flows_data.json")
            zip.getInputStream(entry).use { it.readBytes().toString(Charsets.UTF_8) }
        }
        val baseName = file.nameWithoutExtension.ifBlank { "Imported project" }
        val name = uniqueName(baseName)
        val target = ProjectLocations.nextAvailableDir(destDir, name).apply { mkdirs() }
        // Added without changing the stored selection, but touchProject below then selects it and
        // bumps updatedAt after the file is written.
        val project = addProject(name, target, makeSelected = false)
        File(target, "flows_data.json").writeText(content)
        touchProject(project.id)
        onEvent("project_imported", mapOf("source" to "zip"))
        project
    }

    /**
     * Реєструє теку зі сценаріями: знаходить у ній вільну теку проєкту
     * (`e2e` або `devscenario`) і делегує [createProject] з унікальним
     * ім’ям за назвою теки.
     */
    fun registerFolder(folder: File): Result<Project> = runCatching {
        val canonical = folder.canonicalFile
        val scenarioDir = ProjectScanner.findFreeScenarioDir(canonical)
            ?: throw IllegalArgumentException(
                "No project in ${canonical.absolutePath}, and its e2e and " +
                    "devscenario names are taken.",
            )
        // A root folder has an empty name, so its path is used instead.
        val name = canonical.name.ifBlank { canonical.path }
        createProject(uniqueName(name), scenarioDir)
    }

    private fun addProject(name: String, folder: File, makeSelected: Boolean = true): Project {
        val now = System.currentTimeMillis()
        val project = Project(id = UUID.randomUUID().toString(), name = name, createdAt = now, updatedAt = now, location = folder.absolutePath)
        // removeProject deletes this directory, not the user's folder at location.
        File(projectsDir, project.id).mkdirs() // тека проєкту, названа за його id
        ProjectLocations.saveProjectLocation(project.id, folder, projectsDir)
        // When not selecting, the current stored selection is kept.
        val selected = if (makeSelected) project.id else store.value.selectedId
        store.save(store.value.copy(projects = store.value.projects + project, selectedId = selected))
        return project
    }

    private fun writeTemplate(folder: File) {
        // getValue throws if the template has no such file.
        val content = ProjectFolders.fromTemplate(TemplateOptions()).files.getValue("devscenario-project.json")
        File(folder, "devscenario-project.json").writeText(content)
    }

    /** Знімає вибір, якщо обрано саме проєкт [id]. */
    fun clearSelection(id: String) {
        // Leaves the stored selectedId unchanged.
        if (selectedIdState.value == id) selectedIdState.value = null
    }

    /** Оновлює `updatedAt` проєкту й робить його вибраним у списку. */
    fun touchProject(id: String) {
        // For an unknown id no project changes, yet selectedId is still set to that id.
        val now = System.currentTimeMillis()
        store.save(
            store.value.copy(
                selectedId = id,
                projects = store.value.projects.map { if (it.id == id) it.copy(updatedAt = now) else it },
            ),
        )
    }

    fun removeProject(id: String) {
        store.save(
            ProjectList(
                projects = store.value.projects.filterNot { it.id == id },
                selectedId = if (store.value.selectedId == id) null else store.value.selectedId,
            ),
        )
        // ProjectIndex is cleared after the list is saved.
        ProjectIndex.clear()
        // A failed delete is swallowed, so removal from the list still stands.
        runCatching { File(projectsDir, id).deleteRecursively() }
    }

    fun renameProject(id: String, newName: String): Result<Project> = runCatching {
        val trimmed = newName.trim()
        require(trimmed.isNotEmpty()) { "Project name must not be blank" }
        // The check is case-insensitive and skips the project itself, so "Demo" can be renamed to
        // "demo"; it runs before the id lookup, so an unknown id with a taken name fails with the
        // name message.
        require(store.value.projects.none { it.id != id && it.name.equals(trimmed, ignoreCase = true) }) {
            "A project named $trimmed already exists"
        }
        val project = store.value.projects.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("No project $id")
        val renamed = project.copy(name = trimmed, updatedAt = System.currentTimeMillis())
        store.save(store.value.copy(projects = store.value.projects.map { if (it.id == id) renamed else it }))
        renamed
    }

    fun resetState() {
        // Clears only the stored selection; the list stays.
        store.save(store.value.copy(selectedId = null))
    }

    /**
     * Only the argument is trimmed; stored names are compared as they are.
     */
    fun hasProjectNamed(name: String): Boolean =
        store.value.projects.any { it.name.equals(name.trim(), ignoreCase = true) }

    private fun uniqueName(name: String): String {
        if (!hasProjectNamed(name)) return name
        var i = 2
        // Numbering starts at 2: with "a" and "a (2)" taken, the result is "a (3)".
        while (hasProjectNamed("$name ($i)")) i++
        return "$name ($i)"
    }
}
