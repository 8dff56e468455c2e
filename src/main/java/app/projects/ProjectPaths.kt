package app.projects

import ge.devtool.app.storage.AppPaths
import java.io.File

/**
 * The files a project is read from and the folder it lives in, named in one
 * place.
 *
 * @property contentDir The folder the project's files live in.
 */
class ProjectPaths(
    private val projectId: String,
    val contentDir: File,
) {

    val appsFile: File
        get() = contentDir.resolve("profiles/apps.json")

    val paramsFile: File
        get() = contentDir.resolve("profiles/params.json")

    val paramSourcesFile: File
        get() = contentDir.resolve("profiles/param-sources.json")

    val devicesFile: File
        get() = contentDir.resolve("profiles/devices.json")

    val translationsFile: File
        get() = contentDir.resolve("translations.json")

    /**
     * Lookup order is the record's location, then the noted folder, then the default content
     * folder.
     */
    companion object {
        /** Paths for a project of this record, wherever it lives. */
        fun fromEntry(project: Project) = ProjectPaths(
            projectId = project.id,
            contentDir = project.location?.let(::File)
                ?: ProjectLocations.readProjectLocation(project.id)
                ?: AppPaths.projectContentDir(project.id),
        )

        /**
         * Paths for a project named by its id alone, looked up in the app's
         * data folder and content folder.
         */
        fun forProjectId(projectId: String): ProjectPaths =
            resolve(projectId, AppPaths.dataDir, AppPaths.appContentDir())

        /**
         * Paths for [projectId], taken from its record in the projects file of
         * [dataDir] when there is one, otherwise from the folder noted in
         * [appContentDir], otherwise the project's default folder there.
         */
        fun resolve(projectId: String, dataDir: File, appContentDir: File): ProjectPaths {
            // This goes through the fingerprint cache, so repeated calls do not re-read an
            // unchanged file.
            val project = ProjectLocations.loadProjects(dataDir)
                .projects.firstOrNull { it.id == projectId }
            // For a recorded project, the note and the default folder are looked up in the app's
            // own content folder, not in appContentDir.
            if (project != null) return fromEntry(project)

            val contentDir = ProjectLocations.readProjectLocation(projectId, appContentDir)
                ?: AppPaths.projectContentDirUnder(projectId, appContentDir)
            return ProjectPaths(projectId, contentDir)
        }
    }

    /**
     * Paths for the same id in different folders are not equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ProjectPaths && projectId == other.projectId && contentDir == other.contentDir

    /**
     * This uses the same two fields as equals, so equal paths hash alike.
     */
    override fun hashCode(): Int = 31 * projectId.hashCode() + contentDir.hashCode()

    override fun toString(): String = "ProjectPaths(id=$projectId, contentDir=$contentDir)"
}
