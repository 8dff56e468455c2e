package app.projects

import kotlinx.serialization.Serializable

/**
 * A known project; [location] is its folder.
 */
@Serializable
data class Project(
    val id: String,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    val location: String? = null,
)

/** What `projects.json` holds: every known project and the selected one. */
@Serializable
data class ProjectList(
    val projects: List<Project> = emptyList(),
    val selectedId: String? = null,
)
