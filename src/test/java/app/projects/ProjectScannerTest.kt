/*
 * Makes project folders by writing the marker file, then checks three scanner searches: down from
 * a root, up from a path, and for a free scenario folder.
 */
package app.projects

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class ProjectScannerTest {
    @TempDir
    lateinit var dir: File

    private fun project(path: String) =
        File(dir, path).apply { mkdirs(); resolve("devscenario-project.json").writeText("{}") }

    @Test
    fun `findProjectDirs finds projects in name order, skipping project insides, hidden and build folders`() {
        val beta = project("Beta")
        project("Beta/inner")
        val alpha = project("alpha")
        project(".hidden/p")
        project("build/p")
        val gamma = project("group/gamma")
        val deep = project("deep/a/b/p")
        // The default depth stops short of deep/a/b/p. Beta/inner is skipped because it lies
        // inside a project, and so are .hidden and build. alpha sorts before Beta, so the order
        // ignores case.
        assertEquals(listOf(alpha, beta, gamma), ProjectScanner.findProjectDirs(dir))
        assertEquals(listOf(alpha, beta, deep, gamma), ProjectScanner.findProjectDirs(dir, maxDepth = 4))
        // Scanning from a project folder returns just that folder.
        assertEquals(listOf(beta), ProjectScanner.findProjectDirs(beta))
    }

    @Test
    fun `findProjectRoot finds the nearest project above a path`() {
        val app = project("app")
        assertEquals(app.canonicalFile, ProjectScanner.findProjectRoot(File(app, "src/main").apply { mkdirs() }))
        assertNull(ProjectScanner.findProjectRoot(File(dir, "other")))
    }

    @Test
    fun `findFreeScenarioDir takes e2e, then devscenario, then nothing`() {
        File(dir, "e2e").mkdirs()
        // An empty e2e counts as free. Once it holds a file, devscenario comes next, and a plain
        // file named devscenario gives null.
        assertEquals(File(dir, "e2e"), ProjectScanner.findFreeScenarioDir(dir))
        File(dir, "e2e/flow.json").writeText("{}")
        assertEquals(File(dir, "devscenario"), ProjectScanner.findFreeScenarioDir(dir))
        File(dir, "devscenario").writeText("x")
        assertNull(ProjectScanner.findFreeScenarioDir(dir))
    }
}
