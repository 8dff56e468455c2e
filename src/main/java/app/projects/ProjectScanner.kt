package app.projects

import java.io.File

/**
 * Locates project folders on disk.
 *
 * [findProjectDirs] finds the projects beneath a folder, [findProjectRoot] finds the
 * project a path sits inside, and [findFreeScenarioDir] picks the folder a new
 * scenario of a project is written to.
 */
object ProjectScanner {

    /**
     * Finds project folders under [root], searching at most [maxDepth] levels deep.
     *
     * A folder is not searched once it is recognised as a project, so folders
     * inside a project are not reported as projects of their own.
     */
    fun findProjectDirs(root: File, maxDepth: Int = 3): List<File> {
        // The folder itself is a project. Search no further, since a
        // sub-folder of a project is not a project of its own.
        if (ProjectLocations.isProjectRoot(root)) return listOf(root)

        // Depth 1 is the root's own sub-folders, so the default of 3 checks folders up to three
        // levels below the root. A maxDepth below 1 finds nothing.
        val found = mutableListOf<File>()
        collect(root, depth = 1, maxDepth = maxDepth, into = found)
        return found
    }

    /**
     * The nearest folder above [directory] that is a project root, or `null` when
     * none of its parents is one.
     */
    fun findProjectRoot(directory: File): File? =
        generateSequence(directory.canonicalFile.parentFile) { it.parentFile }
            .firstOrNull { ProjectLocations.isProjectRoot(it) }

    /**
     * The folder a new scenario of [root] belongs in: the `e2e` folder when it is
     * free, otherwise the `devscenario` folder.
     *
     * @return The first of the two folders that is free, or `null` when neither is.
     */
    fun findFreeScenarioDir(root: File): File? =
        SCENARIO_DIR_NAMES.map { File(root, it) }
            .firstOrNull { ProjectLocations.folderState(it) == ProjectLocations.FolderState.Free }

    // Visits sub-folders in name order, ignoring case; hidden folders and
    // build output folders are skipped.
    private fun collect(directory: File, depth: Int, maxDepth: Int, into: MutableList<File>) {
        if (depth > maxDepth) return

        // A null listing means the path is not a folder or cannot be read. That branch adds
        // nothing and is not an error.
        val children = directory.listFiles { file ->
            file.isDirectory && !file.name.startsWith(".") && file.name !in IGNORED_DIR_NAMES
        } ?: return

        // Listing order is not fixed, so sorting keeps the result stable between runs.
        for (child in children.sortedBy { it.name.lowercase() }) {
            if (ProjectLocations.isProjectRoot(child)) {
                into.add(child)
            } else {
                // Only non-project folders are entered, so nothing inside a found project is
                // reported.
                collect(child, depth + 1, maxDepth, into)
            }
        }
    }

    /**
     * These names are matched exactly, case included.
     */
    private val IGNORED_DIR_NAMES = setOf("build", "node_modules", "Pods", "DerivedData")

    /** The two folders a scenario is allowed to own, in the order they are tried. */
    private val SCENARIO_DIR_NAMES = listOf("e2e", "devscenario")
}
