package io.branch.search.internal.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable rule for where an entity's text comes from.
 */
@Serializable
internal sealed class StringResolver {

    /** A fixed text. */
    @Serializable
    @SerialName("Constant")
    data class Constant(val value: String) : StringResolver()

    /** A format string filled with the text of another resolver. */
    @Serializable
    @SerialName("Template")
    data class Template(val format: String, val argument: StringResolver) : StringResolver()

    /** The name of the app. */
    @Serializable
    @SerialName("AppName")
    object AppName : StringResolver()

    /** The title of the link. */
    @Serializable
    @SerialName("LinkTitle")
    object LinkTitle : StringResolver()

    /** The description of the link. */
    @Serializable
    @SerialName("LinkDescription")
    object LinkDescription : StringResolver()
}
