/*
 * Checks ProjectLocations against real files in a temporary folder: the cached project list for
 * each data folder, noted project folders, numbered folder names, moving projects to a new root,
 * and sorting paths into kinds. Each test builds its files first, then asserts on both the results
 * and the disk.
 */
package app.projects

import app.projects.ProjectLocations.FolderState
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ProjectLocationsTest {
    @TempDir
    lateinit var dir: File

    private fun project(id: String, name: String, location: String? = null) = Project(id, name, 0, 0, location)

    @Test
    fun `loadProjects keeps a list while its file is unchanged, for its own data folder only`() {
        val a = File(dir, "a")
        val b = File(dir, "b")
        val alpha = ProjectList(listOf(project("1", "Alpha")), "1")
        ProjectLocations.projectsStore(a).save(alpha)
        ProjectLocations.projectsStore(b).save(ProjectList(listOf(project("1", "Bravo")), "1"))
        // Both files now have the same fingerprint.
        listOf(a, b).forEach { File(it, "projects.json").setLastModified(1_000_000) }
        // Loading b first fills the cache. a must still read its own file, so a matching
        // fingerprint alone can't hand back b's list.
        assertEquals("Bravo", ProjectLocations.loadProjects(b).projects.single().name)
        val first = ProjectLocations.loadProjects(a)
        assertEquals(alpha, first)
        // assertSame demands the very same object on a repeat load, not an equal copy.
        assertSame(first, ProjectLocations.loadProjects(a))
        val changed = alpha.copy(selectedId = null)
        // Saving rewrites the file whose time was set far back, so its fingerprint changes and the
        // next load must return the new list.
        ProjectLocations.projectsStore(a).save(changed)
        assertEquals(changed, ProjectLocations.loadProjects(a))
    }

    @Test
    fun `a noted folder reads back, ignoring trailing line breaks, and is null when gone`() {
        val folder = File(dir, "app").apply { mkdirs() }
        ProjectLocations.saveProjectLocation("p", folder, dir)
        // Appending CRLF checks that trailing line breaks are stripped when p/location.txt is read
        // back.
        File(dir, "p/location.txt").appendText("\r\n")
        assertEquals(folder.absoluteFile, ProjectLocations.readProjectLocation("p", dir))
        assertNull(ProjectLocations.readProjectLocation("none", dir))
        folder.delete()
        assertNull(ProjectLocations.readProjectLocation("p", dir))
    }

    @Test
    fun `nextAvailableDir numbers a safe name while it is taken`() {
        // Each folder is made before the next call, so the later calls find the name taken.
        val names = List(3) { ProjectLocations.nextAvailableDir(dir, "a/b").apply { mkdirs() }.name }
        assertEquals(listOf("a_b", "a_b (2)", "a_b (3)"), names)
    }

    @Test
    fun `relocateProjects takes a noted folder, else moves the files into a new folder`() {
        val content = File(dir, "content")
        val target = File(dir, "projects")
        val noted = File(dir, "noted").apply { mkdirs() }
        ProjectLocations.saveProjectLocation("n", noted, content)
        val old = File(dir, "old/m").apply { mkdirs(); resolve("flows.json").writeText("[]") }
        val list = ProjectList(listOf(project("l", "Kept", "/somewhere"), project("n", "Noted"), project("m", "Moved")))
        // Gives old/<id> as each project's former folder. "l" keeps its stored location, "n" takes
        // its noted folder, and "m" has its files moved to target/Moved.
        val relocated = ProjectLocations.relocateProjects(list, target, content) { File(dir, "old/$it") }
        val moved = File(target, "Moved")
        assertEquals(listOf("/somewhere", noted.absolutePath, moved.absolutePath), relocated.projects.map { it.location })
        assertEquals("[]", File(moved, "flows.json").readText())
        assertFalse(old.exists())
        assertFalse(File(target, "Noted").exists())
        assertEquals(moved.absoluteFile, ProjectLocations.readProjectLocation("m", content))
        // When every project already has a location, the same list instance must come back.
        assertSame(relocated, ProjectLocations.relocateProjects(relocated, target, content))
    }

    @Test
    fun `relocateProjects leaves a project whose move fails as it was`() {
        val blocked = File(dir, "blocked").apply { writeText("not a folder") }
        val source = File(dir, "old").apply { mkdirs(); resolve("flows.json").writeText("[]") }
        // "m" fails to move its files, "e" has none and fails to get a folder.
        val list = ProjectList(listOf(project("m", "Moved"), project("e", "Empty")))
        // blocked is a plain file, so no folder can be made under it for either project.
        val relocated = ProjectLocations.relocateProjects(list, blocked, File(dir, "content")) { if (it == "m") source else File(dir, it) }
        // A failed move must lose neither the record nor the source files.
        assertEquals(list, relocated)
        assertTrue(File(source, "flows.json").isFile)
    }

    @Test
    fun `folderState tells free, project, file and non-empty paths apart`() {
        val hidden = File(dir, "hidden").apply { mkdirs(); resolve(".git").mkdirs() }
        val project = File(dir, "p").apply { mkdirs(); resolve("devscenario-project.json").writeText("{}") }
        val file = File(dir, "file").apply { writeText("x") }
        val full = File(dir, "full").apply { mkdirs(); resolve("notes.txt").writeText("x") }
        // A missing path and a folder holding only .git both count as free.
        assertEquals(
            listOf(FolderState.Free, FolderState.Free, FolderState.ExistingProject, FolderState.NotAFolder, FolderState.NotEmpty),
            listOf(File(dir, "missing"), hidden, project, file, full).map(ProjectLocations::folderState),
        )
        assertTrue(ProjectLocations.isProjectRoot(project))
    }
}
