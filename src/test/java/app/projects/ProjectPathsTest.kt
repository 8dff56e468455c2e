/*
 * Checks the order in which ProjectPaths picks a project's folder: first the location stored in
 * projects.json, then a noted folder, then <content>/<id>. It also checks that the project's files
 * sit at fixed relative paths under that folder.
 */
package app.projects

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class ProjectPathsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `resolve takes the record's location, else the noted folder, else the default folder`() {
        val data = File(dir, "data")
        val content = File(dir, "content")
        val located = File(dir, "located")
        // Only "r" has a stored location. That folder is never created, so resolving it must not
        // require it to exist.
        ProjectLocations.projectsStore(data).save(ProjectList(listOf(Project("r", "R", 0, 0, located.path))))
        val noted = File(dir, "noted").apply { mkdirs() }
        ProjectLocations.saveProjectLocation("n", noted, content)

        val paths = ProjectPaths.resolve("r", data, content)
        assertEquals(
            listOf("profiles/apps.json", "profiles/params.json", "profiles/param-sources.json", "profiles/devices.json", "translations.json")
                .map { File(located, it) },
            listOf(paths.appsFile, paths.paramsFile, paths.paramSourcesFile, paths.devicesFile, paths.translationsFile),
        )
        assertEquals(noted.absoluteFile, ProjectPaths.resolve("n", data, content).contentDir)
        assertEquals(File(content, "x"), ProjectPaths.resolve("x", data, content).contentDir)
    }
}
