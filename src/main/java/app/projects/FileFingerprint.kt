/*
 * Reads a file's size and last-modified time into one comparable value, so a caller can tell
 * whether the file changed since it last looked.
 */
package app.projects

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime

/**
 * What tells a file's versions apart: it stays equal while the file is unchanged.
 */
data class FileFingerprint(val length: Long, val modified: FileTime) {
    companion object {
        /** The fingerprint of [file], or `null` when there is no file. */
        fun of(file: File): FileFingerprint? = runCatching {
            // Any exception while reading attributes is caught and turned into null.
            val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
            FileFingerprint(attributes.size(), attributes.lastModifiedTime())
        }.getOrNull()
    }
}
