package app.projects

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import java.io.File
import java.io.IOException
import java.nio.file.Files

/**
 * Where the projects file is and where each project lives on disk.
 */
object ProjectLocations {

    /**
     * The store every known project is kept in.
     */
    fun projectsStore(dataDir: File = AppPaths.dataDir): ConfigStore<ProjectList> = ConfigStore(
        name = "projects.json",
        serializer = ProjectList.serializer(),
        default = ProjectList(),
        dir = dataDir,
    )

    /**
     * The whole triple is replaced at once, so a reader never pairs a file with another file's
     * fingerprint or list.
     */
    @Volatile
    internal var cachedProjects: Triple<File, FileFingerprint, ProjectList>? = null

    /**
     * Every known project, read from the projects file in [dataDir].
     *
     * The result is kept while the file's fingerprint stays the same; an empty
     * list is not kept.
     */
    fun loadProjects(dataDir: File): ProjectList {
        val file = File(dataDir, "projects.json")
        // The fingerprint is taken before loading. A write during the load then leaves an older
        // fingerprint cached, and the next call reloads.
        val fingerprint = FileFingerprint.of(file)
        // The field is read once, so the check and the return use the same triple.
        val cached = cachedProjects
        if (cached != null) {
            val (cachedFile, cachedFingerprint, cachedList) = cached
            // The file is compared too, so a call with another dataDir never gets this list.
            if (cachedFile == file && cachedFingerprint == fingerprint) return cachedList
        }
        val fresh = projectsStore(dataDir).load()
        // With no fingerprint or no projects, the cache is cleared and every call reads the file
        // again.
        cachedProjects = if (fingerprint != null && fresh.projects.isNotEmpty()) {
            Triple(file, fingerprint, fresh)
        } else {
            null
        }
        return fresh
    }

    // The note holding the path of a project's folder.
    private fun locationNoteFile(projectId: String, contentDir: File) =
        File(contentDir, "$projectId/location.txt")

    fun saveProjectLocation(projectId: String, location: File, contentDir: File) {
        // Failures are only logged. The caller still records the new location.
        runCatching {
            val file = locationNoteFile(projectId, contentDir)
            file.parentFile.mkdirs()
            file.writeText(location.absolutePath)
        }.onFailure { error ->
            AppLogger.e(TAG, "Could not note the folder of project $projectId", error)
        }
    }

    /**
     * The folder noted for [projectId] by [saveProjectLocation], or `null` when no
     * folder is noted or the noted path is not a folder.
     */
    fun readProjectLocation(projectId: String, contentDir: File = AppPaths.appContentDir()): File? =
        runCatching {
            // Trailing line breaks are dropped, so a note edited by hand still resolves.
            locationNoteFile(projectId, contentDir).takeIf { it.isFile }
                ?.let { File(it.readText().trimEnd('\r', '\n')) }
        }.getOrNull()
            ?.takeIf { it.isDirectory }

    /**
     * A folder under [projectsDir] named after [name] that does not exist yet.
     *
     * The name is put into folder form first; when that folder exists, a number
     * from 2 upwards is added until the name is free.
     */
    fun nextAvailableDir(projectsDir: File, name: String): File {
        // For example, when "Demo" exists, "Demo (2)" is tried next, then "Demo (3)".
        val stem = ProjectFolders.safeName(name)
        var candidate = File(projectsDir, stem)
        var suffix = 2
        while (candidate.exists()) {
            candidate = File(projectsDir, "$stem ($suffix)")
            suffix++
        }
        return candidate
    }

    /**
     * Gives every project without a location a folder, moving its files there.
     *
     * A project whose folder was already noted gets that folder. A project whose
     * move fails is left as it was.
     *
     * @param projectsDir Where a project without a folder of its own gets one.
     * @param appContentDir Where the notes of project folders are kept.
     * @param pathOf Where a project's files are now, by project id.
     */
    fun relocateProjects(
        projects: ProjectList,
        projectsDir: File,
        appContentDir: File = AppPaths.appContentDir(),
        pathOf: (String) -> File = AppPaths::projectContentDir,
    ): ProjectList {
        // The same instance comes back, so the equality check in migrateProjects sees no change.
        if (projects.projects.all { it.location != null }) return projects

        val updated = projects.projects.map { project ->
            if (project.location != null) return@map project

            // A noted folder is used as it is. A project already moved whose list was not saved is
            // not moved a second time.
            val notedFolder = readProjectLocation(project.id, appContentDir)
            if (notedFolder != null) {
                return@map project.copy(location = notedFolder.absolutePath)
            }

            try {
                val target = nextAvailableDir(projectsDir, project.name)
                val source = pathOf(project.id)
                target.parentFile.mkdirs()
                // A project with no files yet gets an empty folder.
                if (source.isDirectory) moveFolder(source, target) else target.mkdirs()
                // Throwing here sends the project to the catch below, so its location stays null.
                check(target.isDirectory) { "Could not create ${target.absolutePath}" }
                // The note is written before the list is saved. It lets a later run find the
                // folder without moving again.
                saveProjectLocation(project.id, target, appContentDir)
                AppLogger.i(TAG, "Moved project \"${project.name}\" to ${target.absolutePath}")
                project.copy(location = target.absolutePath)
            } catch (error: Throwable) {
                AppLogger.e(TAG, "Could not move project \"${project.name}\"; it stays in the app's data folder", error)
                project
            }
        }
        return projects.copy(projects = updated)
    }

    /**
     * Relocates the stored projects and saves them when anything changed.
     */
    fun migrateProjects() {
        val store = projectsStore()
        val projects = store.load()
        val relocated = relocateProjects(
            projects = projects,
            projectsDir = AppPaths.projectsDir,
            appContentDir = AppPaths.appContentDir(),
            pathOf = AppPaths::projectContentDir,
        )
        // The list is saved only when some project gained a location.
        if (relocated != projects) {
            store.save(relocated)
        }
    }

    // Falls back to copying and then deleting the source when the folder
    // cannot be moved directly.
    private fun moveFolder(source: File, target: File) {
        try {
            // Without options this fails when the target exists. The target was picked as not
            // existing.
            Files.move(source.toPath(), target.toPath())
        } catch (e: IOException) {
            AppLogger.w(TAG, "Rename failed (${e.message}); copying ${source.name} instead")
            // The source is deleted only after the copy succeeded. A failed copy ends in the
            // caller's catch.
            check(source.copyRecursively(target)) { "Copy to ${target.absolutePath} failed" }
            source.deleteRecursively()
        }
    }

    /**
     * What sits at a path where a project may be written.
     */
    sealed interface FolderState {
        data object Free : FolderState
        data object ExistingProject : FolderState
        data object NotAFolder : FolderState
        data object NotEmpty : FolderState
    }

    fun isProjectRoot(directory: File): Boolean =
        ProjectFolders.isProject(directory)

    // A folder holding only hidden entries counts as free.
    fun folderState(folder: File): FolderState = when {
        // The order matters. A project folder reports ExistingProject rather than NotEmpty.
        !folder.exists() -> FolderState.Free
        !folder.isDirectory -> FolderState.NotAFolder
        isProjectRoot(folder) -> FolderState.ExistingProject
        // A listing that returns null counts as empty.
        folder.list().orEmpty().any { !it.startsWith(".") } -> FolderState.NotEmpty
        else -> FolderState.Free
    }

    private const val TAG = "ProjectLocations"
}
