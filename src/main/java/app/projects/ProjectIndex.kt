/*
 * Lets callers drop the project list cached on ProjectLocations by nulling that one shared field.
 */
package app.projects

/**
 * The index of known projects that [ProjectLocations.loadProjects] keeps while
 * `projects.json` is unchanged.
 */
object ProjectIndex {
    /** Drops the index, so the next lookup reads `projects.json` again. */
    fun clear() {
        ProjectLocations.cachedProjects = null
    }
}
