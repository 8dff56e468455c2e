/*
 * Derives every folder from the user.home property each time it is read. Nothing is cached, so a
 * changed property shows up at once.
 */
package ge.devtool.app.storage

import java.io.File

/**
 * The app's folders, all in one folder in the user's home.
 */
object AppPaths {
    val dataDir: File
        get() = File(System.getProperty("user.home"), ".devtool")

    /** Where each project keeps its id-named folder; the same folder as [appContentDir]. */
    val projectsDir: File
        get() = appContentDir()

    /** Where an imported archive gets its folder by default. */
    val importsDir: File
        get() = File(dataDir, "imports")

    fun appContentDir(): File = File(dataDir, "projects")

    /**
     * Goes through projectContentDirUnder so both forms agree; id "p1" gives .devtool/projects/p1
     * under the home folder.
     */
    fun projectContentDir(projectId: String): File = projectContentDirUnder(projectId, appContentDir())

    /** The id-named folder of a project under [appContentDir]. */
    fun projectContentDirUnder(projectId: String, appContentDir: File): File = File(appContentDir, projectId)
}
