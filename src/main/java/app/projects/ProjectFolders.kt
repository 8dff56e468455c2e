/*
 * Decides what a project folder is by one marker file, cleans names for use as folder names (for
 * example "a/b" becomes "a_b") and builds a new project's starting files, which are only that
 * marker file.
 */
package app.projects

import java.io.File

/** The options a new project's files are made from. */
data class TemplateOptions(val version: Int = 1)

/** The files of a new project, by name. */
data class ProjectTemplate(val files: Map<String, String>)

/**
 * What makes a folder a project, and the files a new project starts with.
 */
object ProjectFolders {
    private const val PROJECT_FILE = "devscenario-project.json"

    // Characters a file name can't hold on some system.
    private val UNSAFE_CHARS = Regex("[\\\\/:*?\"<>|\\x00-\\x1f]")

    /**
     * Only a regular file counts; a folder with the marker's name does not.
     */
    fun isProject(dir: File): Boolean = File(dir, PROJECT_FILE).isFile

    /** [name] in a form a folder can take; "Demo (2)" stays as it is. */
    fun safeName(name: String): String =
        name.replace(UNSAFE_CHARS, "_").trim().trimEnd('.').ifEmpty { "_" }

    /**
     * Version 1 gives the JSON {"version": 1} followed by a newline.
     */
    fun fromTemplate(options: TemplateOptions): ProjectTemplate =
        ProjectTemplate(mapOf(PROJECT_FILE to "{\"version\": ${options.version}}\n"))
}
