/*
 * Drives ProjectManager against temporary data and content folders and records every event it
 * reports through the callback. Tests check the returned project, the saved list read back through
 * ProjectLocations, the in-memory state and selection flows, and files on disk. The failure tests
 * also check that a refused call leaves nothing behind.
 */
package app.projects

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ProjectManagerTest {
    @TempDir
    lateinit var dir: File

    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val dataDir get() = File(dir, "data")
    private val projectsDir get() = File(dir, "content")

    /**
     * The callback appends (name, properties) pairs to events, which tests compare as a whole
     * list.
     */
    private fun manager() = ProjectManager({ name, props -> events += name to props }, dataDir, projectsDir)

    private fun saved() = ProjectLocations.loadProjects(dataDir)

    /**
     * Writes a one-entry zip whose entry holds "[1]", so the tests can build archives with or
     * without flows_data.json.
     */
    private fun zip(name: String, entry: String) = File(dir, name).also { file ->
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry(entry)); it.write("[1]".toByteArray()) }
    }

    @Test
    fun `createProject writes the template, saves and selects the project`() {
        val manager = manager()
        val folder = File(dir, "demo")
        // The spaces around " Demo " must be trimmed, and the folder is stored as an absolute
        // path.
        val project = manager.createProject(" Demo ", folder)
        assertEquals("Demo" to folder.absolutePath, project.name to project.location)
        assertTrue(File(folder, "devscenario-project.json").isFile)
        assertEquals(ProjectList(listOf(project), project.id), saved())
        assertEquals(project.id, manager.selectedId.value)
        assertEquals(listOf("project_created" to emptyMap<String, Any?>()), events)
    }

    @Test
    fun `createProject refuses a blank name or a folder that isn't free before writing`() {
        val manager = manager()
        val taken = File(dir, "taken").apply { mkdirs(); resolve("notes.txt").writeText("x") }
        assertFailsWith<IllegalArgumentException> { manager.createProject(" ", File(dir, "blank")) }
        assertFailsWith<IllegalArgumentException> { manager.createProject("Demo", taken) }
        // These checks show that validation runs first: a refused call writes no folder, no
        // marker, no data folder and no event.
        assertFalse(File(dir, "blank").exists())
        assertFalse(File(taken, "devscenario-project.json").exists())
        assertFalse(dataDir.exists())
        assertTrue(events.isEmpty())
    }

    @Test
    fun `registerFolder takes e2e, then devscenario, with unique names, then fails`() {
        val manager = manager()
        // Canonical form, so the expected e2e and devscenario paths compare as plain strings with
        // the stored locations.
        val repo = File(dir, "repo").apply { mkdirs() }.canonicalFile
        val first = manager.registerFolder(repo).getOrThrow()
        val second = manager.registerFolder(repo).getOrThrow()
        // A different folder also named repo still clashes by name, which gives "repo (3)".
        val third = manager.registerFolder(File(dir, "other/repo").apply { mkdirs() }).getOrThrow()
        assertEquals(listOf("repo", "repo (2)", "repo (3)"), listOf(first, second, third).map { it.name })
        assertEquals(listOf(File(repo, "e2e").path, File(repo, "devscenario").path), listOf(first.location, second.location))
        // With both e2e and devscenario taken in repo, a further registration fails and saves
        // nothing.
        assertTrue(manager.registerFolder(repo).isFailure)
        assertEquals(3, saved().projects.size)
    }

    @Test
    fun `importFolder adds a folder once and touches it when imported through another path`() {
        val manager = manager()
        val folder = File(dir, "app").apply { mkdirs(); resolve("devscenario-project.json").writeText("{}") }
        val project = manager.importFolder(folder).getOrThrow()
        manager.resetState()
        // "app/../app" must give the first import's id, so paths are compared in a normalised form
        // rather than as written.
        assertEquals(project.id, manager.importFolder(File(folder, "../app")).getOrThrow().id)
        val stored = saved()
        assertEquals(listOf(project.id) to project.id, stored.projects.map { it.id } to stored.selectedId)
        // Only one event is expected, so the repeat import adds none.
        assertEquals(listOf("project_imported" to mapOf<String, Any?>("source" to "folder")), events)
        // A folder without the marker file can't be imported.
        assertTrue(manager.importFolder(File(dir, "plain").apply { mkdirs() }).isFailure)
    }

    @Test
    fun `importArchive writes flows_data into the project's folder and selects it`() {
        val manager = manager()
        val zip = zip("Flows.zip", "flows_data.json")
        val dest = File(dir, "imports")
        val project = manager.importArchive(zip, dest).getOrThrow()
        // The project takes the archive's name without .zip and gets its folder under dest.
        assertEquals("Flows" to File(dest, "Flows").absolutePath, project.name to project.location)
        assertTrue(File(dest, "Flows").isDirectory)
        assertEquals("[1]", File(project.location, "flows_data.json").readText())
        assertEquals(project.id, saved().selectedId)
        assertEquals(listOf("project_imported" to mapOf<String, Any?>("source" to "zip")), events)
        // Importing the same archive again finds Flows taken and numbers the new project.
        assertEquals("Flows (2)", manager.importArchive(zip, dest).getOrThrow().name)
    }

    @Test
    fun `importArchive fails on a missing file or an archive without flows_data`() {
        val manager = manager()
        assertTrue(manager.importArchive(File(dir, "gone.zip"), dir).isFailure)
        // An archive holding only other.json must fail just as a missing file does, and neither
        // adds a project.
        assertTrue(manager.importArchive(zip("other.zip", "other.json"), dir).isFailure)
        assertTrue(manager.state.value.projects.isEmpty())
    }

    @Test
    fun `renameProject saves the trimmed name and refuses a blank, taken or unknown one`() {
        val manager = manager()
        val demo = manager.createProject("Demo", File(dir, "demo"))
        manager.createProject("Other", File(dir, "other"))
        assertTrue(manager.renameProject(demo.id, " ").isFailure)
        // Name clashes ignore case: "OTHER" is refused because "Other" exists, while "DEMO" is
        // allowed because the only match is demo itself.
        assertTrue(manager.renameProject(demo.id, "OTHER").isFailure)
        assertTrue(manager.renameProject("unknown", "Fresh").isFailure)
        assertEquals("DEMO", manager.renameProject(demo.id, " DEMO ").getOrThrow().name)
        assertEquals(listOf("DEMO", "Other"), saved().projects.map { it.name })
    }

    @Test
    fun `removeProject drops the project, its selection, its folder and the index`() {
        val manager = manager()
        val project = manager.createProject("Demo", File(dir, "demo"))
        assertEquals(listOf(project), saved().projects)
        manager.removeProject(project.id)
        // Removal must also clear the shared cache.
        assertNull(ProjectLocations.cachedProjects)
        assertEquals(ProjectList(), saved())
        assertFalse(File(projectsDir, project.id).exists())
    }

    @Test
    fun `selection calls change the stored and in-memory selections`() {
        val manager = manager()
        val a = manager.createProject("A", File(dir, "a"))
        val b = manager.createProject("B", File(dir, "b"))
        // touchProject moves the saved selection to a, while the in-memory selectedId stays on b,
        // the last project created.
        manager.touchProject(a.id)
        assertEquals(a.id to b.id, manager.state.value.selectedId to manager.selectedId.value)
        manager.resetState()
        // Clearing a, which isn't the in-memory selection, leaves b selected. Clearing b empties
        // both selections.
        manager.clearSelection(a.id)
        assertEquals(b.id, manager.selectedId.value)
        manager.clearSelection(b.id)
        assertNull(manager.selectedId.value)
        assertNull(saved().selectedId)
        // Name lookup trims and ignores case, so " a " finds A.
        assertTrue(manager.hasProjectNamed(" a "))
    }
}
