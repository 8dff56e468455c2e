/*
 * Runs the project calls end to end in the folder given as the first argument. Every call shares
 * one data folder and one projects folder, so later calls see what earlier ones saved. It creates,
 * registers, imports and renames projects, then prints the saved list, one project's resolved
 * paths and the project folders found under the root.
 */
import app.projects.ProjectLocations
import app.projects.ProjectManager
import app.projects.ProjectPaths
import app.projects.ProjectScanner
import java.io.File

/** Creates, registers, imports and renames projects in the folder given as the argument. */
fun main(args: Array<String>) {
    val root = File(requireNotNull(args.firstOrNull()) { "Give a folder to work in" }).absoluteFile
    val dataDir = File(root, "data")
    val projectsDir = File(dataDir, "projects")
    val manager = ProjectManager({ name, props -> println("event $name $props") }, dataDir, projectsDir)

    val created = manager.createProject("Demo", ProjectLocations.nextAvailableDir(root, "Demo"))
    val repo = ProjectLocations.nextAvailableDir(root, "repo").apply { mkdirs() }
    val registered = manager.registerFolder(repo).getOrThrow()
    // Imports the created folder through a "." path, so the printed comparison shows whether that
    // still maps to the created project's id.
    val imported = manager.importFolder(File(created.location, ".")).getOrThrow()
    manager.renameProject(registered.id, "Repo scenarios").getOrThrow()
    println("imported ${imported.location}, the same project as created: ${imported.id == created.id}")

    ProjectLocations.loadProjects(dataDir).projects.forEach { println("project ${it.name} at ${it.location}") }
    println(ProjectPaths.resolve(created.id, dataDir, projectsDir))
    println("found ${ProjectScanner.findProjectDirs(root)}")
}
